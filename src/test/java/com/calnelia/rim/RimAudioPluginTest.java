/*
 * Calls the RimAudio plugin through the activity's bridge, as the web page does, and checks the
 * AudioManager state it leaves: call mode, volume stream, communication device and speakerphone.
 * devices sets the outputs the shadow AudioManager reports, call sends a method with an optional
 * route and requires it to resolve, and device reads the type of the chosen communication device.
 * Each test starts a fresh MainActivity first, since the plugin is built by that activity's
 * bridge.
 */
package com.calnelia.rim;

import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class RimAudioPluginTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = app.getSystemService(AudioManager.class);
  private MainActivity activity;

  @Before
  public void startApp() {
    activity = Start.open(null).get();
  }

  /** A call from the web page through the bridge: RimAudio.method(data). */
  private JSObject call(String method, String route) {
    JSObject data = new JSObject();
    // A null route leaves the key out entirely, so the plugin sees no route rather than an empty
    // one; the start test passes both forms.
    if (route != null) data.put("route", route);
    JSObject answer = activity.getBridge().call("RimAudio", method, data);
    assertNotNull(method + " resolves", answer);
    return answer;
  }

  /** The phone's outputs: earpiece and speaker, and the given extra device types. */
  private void devices(int... extra) {
    List<AudioDeviceInfo> list = new ArrayList<>();
    list.add(AudioDeviceInfoBuilder.newBuilder().setType(TYPE_BUILTIN_EARPIECE).build());
    list.add(AudioDeviceInfoBuilder.newBuilder().setType(TYPE_BUILTIN_SPEAKER).build());
    for (int type : extra) list.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
    shadowOf(audio).setOutputDevices(list);
    // Both lists get the same devices, so what the plugin reports as present and what it can
    // select agree.
    shadowOf(audio).setAvailableCommunicationDevices(list);
  }

  private int device() {
    // Throws when no communication device is set; tests that expect none check
    // getCommunicationDevice for null instead.
    return audio.getCommunicationDevice().getType();
  }

  @Test
  public void startEntersCallModeOnThePickedRoute() throws JSONException {
    // With a Bluetooth headset and a wired headset both present, start picks Bluetooth and reports
    // both as present.
    devices(TYPE_BLUETOOTH_SCO, TYPE_WIRED_HEADSET);
    JSObject answer = call("start", null);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
    assertEquals("bluetooth", answer.getString("route"));
    assertTrue(answer.getBoolean("bluetooth"));
    assertTrue(answer.getBoolean("wired"));
    assertEquals(TYPE_BLUETOOTH_SCO, device());
  }

  @Test
  public void startFallsBackToHeadsetThenEarpieceAndTakesAGivenRoute() throws JSONException {
    devices(TYPE_WIRED_HEADSET);
    assertEquals("headset", call("start", null).getString("route"));
    assertEquals(TYPE_WIRED_HEADSET, device());

    devices();
    // An empty route behaves like no route: with neither headset present, start lands on the
    // earpiece.
    JSObject answer = call("start", "");
    assertEquals("earpiece", answer.getString("route"));
    assertFalse(answer.getBoolean("bluetooth"));
    assertFalse(answer.getBoolean("wired"));
    assertEquals(TYPE_BUILTIN_EARPIECE, device());

    // A named route overrides the automatic pick.
    assertEquals("speaker", call("start", "speaker").getString("route"));
    assertEquals(TYPE_BUILTIN_SPEAKER, device());
  }

  @Test
  public void setSelectsEachRoutesDevice() throws JSONException {
    devices(TYPE_BLUETOOTH_SCO, TYPE_WIRED_HEADSET);
    String[] routes = {"speaker", "bluetooth", "headset", "earpiece"};
    int[] types = {TYPE_BUILTIN_SPEAKER, TYPE_BLUETOOTH_SCO, TYPE_WIRED_HEADSET, TYPE_BUILTIN_EARPIECE};
    // Each route name maps to one device type; set echoes the name with ok true, and call mode
    // stays on throughout.
    for (int i = 0; i < routes.length; i++) {
      JSObject answer = call("set", routes[i]);
      assertEquals(routes[i], answer.getString("route"));
      assertTrue(routes[i], answer.getBoolean("ok"));
      assertEquals(routes[i], types[i], device());
    }
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
  }

  @Test
  public void setOfAnAbsentDeviceFailsButEarpieceClears() throws JSONException {
    // With no devices to choose from, set still echoes the route but reports ok false.
    shadowOf(audio).setAvailableCommunicationDevices(new ArrayList<>());
    JSObject answer = call("set", "bluetooth");
    assertEquals("bluetooth", answer.getString("route"));
    assertFalse(answer.getBoolean("ok"));

    devices(TYPE_BLUETOOTH_SCO);
    call("set", "bluetooth");
    shadowOf(audio).setAvailableCommunicationDevices(new ArrayList<>());
    // Earpiece is reported ok even when no device is listed, and it leaves no communication device
    // and the speakerphone off.
    assertTrue(call("set", "earpiece").getBoolean("ok"));
    assertNull(audio.getCommunicationDevice());
    assertFalse(audio.isSpeakerphoneOn());
  }

  @Test
  public void routesListsOnlyPresentDevices() throws JSONException {
    devices();
    // Routes come back in a fixed order (earpiece, speaker, headset, bluetooth), not the order
    // devices lists them, and only for types that are present.
    assertEquals("[\"earpiece\",\"speaker\"]", call("routes", null).getJSONArray("routes").toString());
    devices(TYPE_BLUETOOTH_SCO, TYPE_WIRED_HEADSET);
    assertEquals("[\"earpiece\",\"speaker\",\"headset\",\"bluetooth\"]",
        call("routes", null).getJSONArray("routes").toString());
  }

  @Test
  public void stopLeavesCallMode() {
    devices();
    call("start", "speaker");
    // The speakerphone is turned on directly so the test can see stop turn it off as well.
    audio.setSpeakerphoneOn(true);
    call("stop", null);
    assertNull(audio.getCommunicationDevice());
    assertFalse(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.getVolumeControlStream());
  }

  @Test
  public void volumeUpRaisesTheCallStreamOneStep() {
    // Starting at volume 3 means one step up reads back as 4; the flags argument 0 asks for no UI
    // or sound.
    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
    call("volumeUp", null);
    assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
  }
}
