package com.calnelia.rim;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric the way the launcher opens it, or a notification tap when a
 * rim_url is given, and prints what came up. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    if (args.length > 0) System.setProperty("rim.url", args[0]);
    Result result = new JUnitCore().run(Start.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The launcher's intent for the app, with a notification's rim_url when one is given. */
  static Intent launchIntent(String rimUrl) {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (rimUrl != null) launch.putExtra("rim_url", rimUrl);
    return launch;
  }

  /** MainActivity built from that intent and brought forward, as Android starts it. */
  static ActivityController<MainActivity> open(String rimUrl) {
    return Robolectric.buildActivity(MainActivity.class, launchIntent(rimUrl)).setup();
  }

  @Test
  public void launch() {
    Context context = RuntimeEnvironment.getApplication();
    MainActivity app = open(System.getProperty("rim.url")).get();
    shadowOf(Looper.getMainLooper()).idle();

    for (NotificationChannel c : context.getSystemService(NotificationManager.class).getNotificationChannels()) {
      System.out.println("channel: " + c.getId() + " (" + c.getName() + ")");
    }
    for (String name : app.getBridge().getPluginNames()) System.out.println("plugin: " + name);
    System.out.println("script: " + shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript());
  }
}
