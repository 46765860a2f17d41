// Stand-in for the Capacitor hybrid-app host's PluginCall: one call from the page, its options,
// and its answer through window.Capacitor.fromNative on the UI thread.
package com.getcapacitor;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    /** Null when the key is missing or null. */
    public String getString(String key) {
        return data.isNull(key) ? null : data.optString(key);
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    /** Null when the key is missing or not a number. */
    public Double getDouble(String key) {
        if (data.isNull(key)) return null;
        double value = data.optDouble(key);
        return Double.isNaN(value) ? null : value;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer(true, "data", result == null ? new JSObject() : result);
    }

    public void reject(String message) {
        answer(false, "error", new JSObject().put("message", message));
    }

    private void answer(boolean success, String key, JSObject value) {
        String json = new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("success", success).put(key, value).toString();
        bridge.getActivity().runOnUiThread(() ->
                bridge.getWebView().evaluateJavascript("window.Capacitor.fromNative(" + json + ")", null));
    }
}
