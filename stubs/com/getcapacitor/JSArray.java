// Stand-in for Capacitor's JSArray (the web app's host runtime, not served as a Maven library):
// a JSON array handed to the web page.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
