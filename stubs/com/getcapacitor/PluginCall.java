// Stand-in for Capacitor's PluginCall (the web app's host runtime, not served as a Maven library):
// one call from the web page, with its data and the answer that it resolves with.
package com.getcapacitor;

public class PluginCall {
  private final JSObject data;
  JSObject answer;

  PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String key, String defaultValue) {
    return data.has(key) ? data.optString(key) : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject answer) {
    this.answer = answer;
  }
}
