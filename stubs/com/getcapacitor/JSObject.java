// Stand-in for the bridge runtime (com.getcapacitor), which is not served here; see README.md.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put forms throw no checked exception. */
public class JSObject extends JSONObject {
  @Override
  public JSObject put(String name, boolean value) {
    return set(name, value);
  }

  @Override
  public JSObject put(String name, int value) {
    return set(name, value);
  }

  @Override
  public JSObject put(String name, long value) {
    return set(name, value);
  }

  @Override
  public JSObject put(String name, double value) {
    return set(name, value);
  }

  @Override
  public JSObject put(String name, Object value) {
    return set(name, value);
  }

  private JSObject set(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}
