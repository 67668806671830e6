// Stand-in for the bridge runtime (com.getcapacitor), which is not served here; see README.md.
package com.getcapacitor;

/** One call from the web side to a plug-in method: its options, and its answer. */
public class PluginCall {
  /** What the web side receives: the data of resolve, or the message and code of reject. */
  public interface Callback {
    void resolved(JSObject data);

    void rejected(String message, String code);
  }

  private final JSObject data;
  private final Callback callback;

  public PluginCall(JSObject data, Callback callback) {
    this.data = data;
    this.callback = callback;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Number ? ((Number) value).intValue() : defaultValue;
  }

  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    callback.resolved(data);
  }

  public void reject(String message) {
    reject(message, null);
  }

  public void reject(String message, String code) {
    callback.rejected(message, code);
  }
}
