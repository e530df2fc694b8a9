/*
 * Exposes call audio routing to the web app as a Capacitor plugin: JavaScript calls start when a
 * call begins, set to switch among earpiece, speaker, wired headset and Bluetooth, routes to list
 * what is usable, and stop to hand audio back. Routing goes through apply, which puts the
 * AudioManager in communication mode and then picks a device with setCommunicationDevice on API 31
 * and above, or toggles speakerphone and Bluetooth SCO on older versions. hasBluetooth and
 * hasWired scan current outputs and feed both the default route and the state object returned to
 * JavaScript.
 */
package com.calnelia.rim;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * RIM sesli/görüntülü aramada ses yönlendirmesini yönetir:
 *  - earpiece  : ahize
 *  - speaker   : hoparlör
 *  - bluetooth : bağlı kulaklık / Bluetooth
 *  - headset   : kablolu kulaklık
 *
 * Android 12+ (API 31): setCommunicationDevice (AudioDeviceInfo). Daha eski: MODE_IN_COMMUNICATION
 * + setSpeakerphoneOn + startBluetoothSco.
 */
@CapacitorPlugin(name = "RimAudio")
public class RimAudioPlugin extends Plugin {

    private AudioManager am() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // İletişim moduna al
        try { am().setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Exception ignored) {}
        // Ses tuşları arama sesini ayarlasın
        try { getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); } catch (Exception ignored) {}
        // With no route given the default prefers Bluetooth, then a wired headset, then the
        // earpiece; the speaker is never picked by default.
        String route = call.getString("route", "");
        if (route.isEmpty()) {
            route = hasBluetooth() ? "bluetooth" : (hasWired() ? "headset" : "earpiece");
        }
        apply(route);
        // The reply echoes the requested route even when apply failed; only set reports success
        // through "ok".
        call.resolve(state(route));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        AudioManager a = am();
        // Each undo step sits in its own try so one failure does not skip the rest, ending in
        // normal mode with default volume keys.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                a.clearCommunicationDevice();
            }
        } catch (Exception ignored) {}
        try { a.stopBluetoothSco(); a.setBluetoothScoOn(false); } catch (Exception ignored) {}
        try { a.setSpeakerphoneOn(false); a.setMode(AudioManager.MODE_NORMAL); } catch (Exception ignored) {}
        // Hands the volume keys back from the call stream.
        try { getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE); } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void set(PluginCall call) {
        // A missing route falls back to earpiece here, unlike start, which detects one from
        // connected outputs.
        String route = call.getString("route", "earpiece");
        // İletişim modunu garanti et
        try { am().setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Exception ignored) {}
        boolean ok = apply(route);
        JSObject r = state(route);
        r.put("ok", ok);
        call.resolve(r);
    }

    /** Mevcut yönlendirmeler. */
    @PluginMethod
    public void routes(PluginCall call) {
        JSObject out = new JSObject();
        JSArray arr = new JSArray();
        // Earpiece and speaker are always listed; headset and bluetooth appear only when a
        // matching output is connected at the time of the call.
        arr.put("earpiece");
        arr.put("speaker");
        if (hasWired()) arr.put("headset");
        if (hasBluetooth()) arr.put("bluetooth");
        out.put("routes", arr);
        call.resolve(out);
    }

    /** Arama ses seviyesini bir kademe artırır ve ses göstergesini gösterir. */
    @PluginMethod
    public void volumeUp(PluginCall call) {
        try { am().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); } catch (Exception ignored) {}
        call.resolve();
    }

    private boolean apply(String route) {
        AudioManager a = am();
        // Önce iletişim moduna al
        try { if (a.getMode() != AudioManager.MODE_IN_COMMUNICATION) a.setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Exception ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int want;
                // Any unrecognised route string maps to the earpiece type.
                if ("speaker".equals(route)) want = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                else if ("bluetooth".equals(route)) want = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                else if ("headset".equals(route)) want = AudioDeviceInfo.TYPE_WIRED_HEADSET;
                else want = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                // The first available device of the wanted type wins; headset also accepts wired
                // headphones and USB headsets, Bluetooth also accepts BLE headsets from API 33.
                for (AudioDeviceInfo d : a.getAvailableCommunicationDevices()) {
                    int t = d.getType();
                    boolean ok = (t == want)
                        || ("headset".equals(route) && (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_USB_HEADSET))
                        || ("bluetooth".equals(route) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && t == AudioDeviceInfo.TYPE_BLE_HEADSET);
                    if (ok) {
                        // Returns the platform's own success flag for the switch, so a refused
                        // device gives false.
                        boolean r = a.setCommunicationDevice(d);
                        // Ahize seçildiyse hoparlörü de kapat
                        if ("earpiece".equals(route)) { try { a.setSpeakerphoneOn(false); } catch (Exception e) {} }
                        return r;
                    }
                }
                // With no earpiece device found, the route is reset to the system default with
                // speaker off and still counts as success; any other route without a device
                // returns false, e.g. "bluetooth" with no headset connected.
                if ("earpiece".equals(route)) {
                    try {
                        a.clearCommunicationDevice();
                        a.setSpeakerphoneOn(false);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                return false;
            } else {
                // Android 11 ve öncesi
                if ("bluetooth".equals(route)) {
                    a.setSpeakerphoneOn(false);
                    // SCO connects asynchronously, so true here means the switch was requested,
                    // not that audio already flows over Bluetooth.
                    a.startBluetoothSco();
                    a.setBluetoothScoOn(true);
                    return true;
                } else {
                    try { a.stopBluetoothSco(); a.setBluetoothScoOn(false); } catch (Exception ignored) {}
                    // Headset and earpiece both end with speakerphone off; choosing between them
                    // is left to the system's wired routing.
                    a.setSpeakerphoneOn("speaker".equals(route));
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception becomes false instead of rejecting the JavaScript call.
            return false;
        }
    }

    private boolean hasBluetooth() {
        for (AudioDeviceInfo d : am().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            // A2DP media outputs also count, so bluetooth is reported when only a media headset is
            // connected; the BLE constant exists from API 31, hence the version check.
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (t == AudioDeviceInfo.TYPE_BLE_HEADSET))) return true;
        }
        return false;
    }

    private boolean hasWired() {
        for (AudioDeviceInfo d : am().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || t == AudioDeviceInfo.TYPE_USB_HEADSET) return true;
        }
        return false;
    }

    /**
     * Snapshot for JavaScript: the route as asked for plus which optional outputs are connected
     * now.
     */
    private JSObject state(String route) {
        JSObject o = new JSObject();
        o.put("route", route);
        o.put("bluetooth", hasBluetooth());
        o.put("wired", hasWired());
        return o;
    }
}
