/*
 * Drives MainActivity through Start.open, which builds it from the launcher intent with an
 * optional rim_url extra and runs it to resumed. The first tests check how a rim_url, given at
 * start or in a later intent, becomes a location.href script in the WebView, which origins are
 * accepted, and how a ring started by RimCallActivity reacts. The rest hand capture requests to
 * the WebView's chrome client and answer the Android permission prompts by request code: 42 for
 * the prompt asked at start, 43 for the capture prompt.
 */
package com.calnelia.rim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
  private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
  private static final String CHAT = "location.href=\"https:\\/\\/app.example\\/chat\\/5\";";

  private final Application app = RuntimeEnvironment.getApplication();

  private static String script(MainActivity activity) {
    // Idles the main looper first so that scripts the activity posts, rather than runs at once,
    // get evaluated; the result is null when no script ran.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  private boolean ringing() {
    return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
  }

  @Test
  public void notificationTapOpensThePageOnStart() {
    assertEquals(CHAT, script(Start.open("/chat/5").get()));
    // A path with or without its leading slash resolves against the same origin, and a full URL on
    // that origin is kept with its query.
    assertEquals(CHAT, script(Start.open("chat/5").get()));
    assertEquals("location.href=\"https:\\/\\/app.example\\/a?b=1\";",
        script(Start.open("https://app.example/a?b=1").get()));
  }

  @Test
  public void runningAppOpensThePageOnNewIntent() {
    ActivityController<MainActivity> controller = Start.open(null);
    controller.newIntent(Start.launchIntent("/chat/5"));
    assertEquals(CHAT, script(controller.get()));
  }

  @Test
  public void otherOriginsRunNoScriptButSilenceTheRing() {
    // Neither a host that only begins with the app's host nor another host with the same path is
    // loaded, yet opening from either still ends a ring started beforehand.
    for (String url : new String[] {"https://app.example.evil/x", "https://evil.example/chat/5"}) {
      RimCallActivity.startRinging(app);
      assertNull(url, script(Start.open(url).get()));
      assertFalse(url, ringing());
    }
  }

  @Test
  public void emptyOrAbsentUrlDoesNothing() {
    RimCallActivity.startRinging(app);
    // Unlike a foreign origin, an empty url and a later intent without rim_url both run no script
    // and leave the ring going.
    assertNull(script(Start.open("").get()));
    ActivityController<MainActivity> controller = Start.open(null);
    controller.newIntent(Start.launchIntent(null));
    assertNull(script(controller.get()));
    assertTrue(ringing());
    RimCallActivity.stopRinging(app);
  }

  @Test
  public void comingForwardClearsTheMessageSummary() {
    ActivityController<MainActivity> controller = Start.open(null);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // Id 1306 is the one the push test finds the unread-count summary under; pausing and resuming
    // brings the activity forward, after which nothing stays active.
    nm.notify(1306, new Notification.Builder(app, "rim_mesaj_v1")
        .setSmallIcon(R.drawable.ic_stat_rim).build());
    controller.pause().resume();
    assertEquals(0, nm.getActiveNotifications().length);
  }

  /** The page's capture request as the WebView hands it to the chrome client. */
  private static class Capture extends PermissionRequest {
    /**
     * granted holds the array passed to grant and stays null after a denial; answers counts grants
     * and denials together, so any value above one means the request was answered twice.
     */
    final String[] resources;
    String[] granted;
    int answers;

    Capture(String... resources) {
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return Uri.parse("https://app.example/"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] r) { granted = r; answers++; }
    @Override public void deny() { answers++; }
  }

  private static Capture ask(MainActivity activity, String... resources) {
    Capture request = new Capture(resources);
    shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
    return request;
  }

  /** Answers a permission request the way Android's permission screen hands its result back. */
  private static void answer(MainActivity activity, int code, String[] permissions, int... results) {
    // The two extras carry the permission names and their results; dispatching under the
    // @android:requestPermissions: prefix makes Activity route the result to
    // onRequestPermissionsResult with the given code, the same path that the system prompt takes.
    Intent data = new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    shadowOf(activity).internalCallDispatchActivityResult(
        "@android:requestPermissions:", code, Activity.RESULT_OK, data);
  }

  /** The app as it runs once the notification permission asked at start is answered. */
  private MainActivity started() {
    // The app asks for a permission under code 42 as soon as it starts; answering it here means
    // that the next request seen through the shadow is the capture prompt.
    MainActivity activity = Start.open(null).get();
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(42, asked.requestCode);
    answer(activity, 42, asked.requestedPermissions, PackageManager.PERMISSION_GRANTED);
    return activity;
  }

  @Test
  public void captureIsGrantedAtOnceWhenTheAppHoldsThePermissions() {
    // With both permissions already held, the request is granted in full, with no prompt, and is
    // answered exactly once.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    MainActivity activity = started();
    Capture request = ask(activity, AUDIO, VIDEO);
    assertArrayEquals(new String[] {AUDIO, VIDEO}, request.granted);
    assertEquals(1, request.answers);
  }

  @Test
  public void missingPermissionsAreAskedAndGrantedOnlyWhenAllAre() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    MainActivity activity = started();
    Capture request = ask(activity, AUDIO, VIDEO);
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(43, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);

    // A result for the start-up code 42 must not settle the waiting request; only the code 43
    // result grants it, using the page's resource names rather than the Android permission names.
    answer(activity, 42, new String[] {"android.permission.POST_NOTIFICATIONS"},
        PackageManager.PERMISSION_GRANTED);
    assertEquals(0, request.answers);
    answer(activity, 43, asked.requestedPermissions, PackageManager.PERMISSION_GRANTED);
    assertArrayEquals(new String[] {AUDIO, VIDEO}, request.granted);
    // A second result for code 43 leaves the already granted request untouched, so answers stays
    // at one.
    answer(activity, 43, asked.requestedPermissions, PackageManager.PERMISSION_DENIED);
    assertEquals(1, request.answers);
  }

  @Test
  public void oneDenialOrAnEmptyResultDenies() {
    MainActivity activity = started();
    // A grant paired with a denial, and an empty result as Android reports for an interrupted
    // prompt, must each deny; both run on one activity, so each answer must also end the waiting
    // request before the next ask.
    int[][] results = {
      {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, {}
    };
    for (int[] result : results) {
      Capture request = ask(activity, AUDIO, VIDEO);
      String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
      answer(activity, 43, result.length == 0 ? new String[0] : asked, result);
      assertNull(request.granted);
      assertEquals(1, request.answers);
    }
  }

  @Test
  public void aSecondRequestWhileOneIsAskedLeavesTheFirstToItsAnswer() {
    MainActivity activity = started();
    Capture first = ask(activity, AUDIO);
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    // While the audio prompt is open, a video request is denied at once instead of replacing it,
    // and the first request still takes the later code 43 result.
    Capture second = ask(activity, VIDEO);
    assertNull(second.granted);
    assertEquals(1, second.answers);
    answer(activity, 43, asked, PackageManager.PERMISSION_GRANTED);
    assertArrayEquals(new String[] {AUDIO}, first.granted);
  }
}
