// Stand-in for Capacitor's BridgeWebChromeClient (the web app's host runtime, not served as a Maven
// library): the WebView's chrome client, made from the bridge.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
  public BridgeWebChromeClient(Bridge bridge) {}
}
