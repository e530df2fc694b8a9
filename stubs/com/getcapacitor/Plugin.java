// Stand-in for Capacitor's Plugin (the web app's host runtime, not served as a Maven library):
// a native plugin, built by the bridge that it serves.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
  Bridge bridge;

  public Context getContext() {
    return bridge.activity;
  }

  public Activity getActivity() {
    return bridge.activity;
  }
}
