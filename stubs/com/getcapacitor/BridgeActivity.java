// Stand-in for Capacitor's BridgeActivity (the web app's host runtime, not served as a Maven
// library): an activity whose content is the WebView, with a bridge to the plugins registered
// before onCreate.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    pluginClasses.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    bridge = new Bridge(this, webView, pluginClasses);
  }

  public Bridge getBridge() {
    return bridge;
  }
}
