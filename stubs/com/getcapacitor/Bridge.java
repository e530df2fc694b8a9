// Stand-in for Capacitor's Bridge (the web app's host runtime, not served as a Maven library): holds
// the WebView and the plugins, and hands a call from the web page to the plugin and method it names.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> type : pluginClasses) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot build plugin " + type.getName(), e);
      }
    }
  }

  public WebView getWebView() {
    return webView;
  }

  /** The names of the plugins that the web page can reach. */
  public Iterable<String> getPluginNames() {
    return plugins.keySet();
  }

  /**
   * Hands a call from the web page to a plugin's {@link PluginMethod}; gives back what the call
   * resolved with, or null when it did not resolve.
   */
  public JSObject call(String pluginName, String methodName, JSObject data) {
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) throw new IllegalArgumentException("no plugin " + pluginName);
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) {
        throw new IllegalArgumentException("not a plugin method: " + methodName);
      }
      PluginCall call = new PluginCall(data);
      method.invoke(plugin, call);
      return call.answer;
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("cannot call " + pluginName + "." + methodName, e);
    }
  }
}
