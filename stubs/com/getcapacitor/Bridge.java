// Stand-in for the Capacitor hybrid-app host's Bridge: holds one instance of each plug-in and runs
// the @PluginMethod that the page names through the "androidBridge" JavaScript interface.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    /** Plug-ins by their @CapacitorPlugin name. */
    private final Map<String, Plugin> plugins = new HashMap<>();

    /**
     * In this stub the constructor is public and builds the bridge directly, unlike Capacitor,
     * whose Bridge has a private constructor and is created through Bridge.Builder.
     */
    public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create plug-in " + c.getName(), e);
            }
        }
        webView.addJavascriptInterface(this, "androidBridge");
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    /** The plug-in registered under that @CapacitorPlugin name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Takes {"callbackId", "pluginId", "methodName", "options"} and runs the method on the calling
     * thread; the answer reaches the page through the PluginCall.
     */
    @JavascriptInterface
    public void postMessage(String json) {
        String pluginId;
        String methodName;
        PluginCall call;
        try {
            JSONObject msg = new JSONObject(json);
            pluginId = msg.optString("pluginId");
            methodName = msg.optString("methodName");
            JSONObject options = msg.optJSONObject("options");
            call = new PluginCall(this, msg.optString("callbackId"), pluginId, methodName,
                    options == null ? new JSObject() : new JSObject(options.toString()));
        } catch (Exception e) {
            Log.e("Capacitor", "Unreadable bridge message: " + e.getMessage());
            return;
        }
        Plugin plugin = plugins.get(pluginId);
        if (plugin != null) {
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)
                        && m.getParameterCount() == 1 && m.getParameterTypes()[0] == PluginCall.class) {
                    try {
                        m.invoke(plugin, call);
                    } catch (ReflectiveOperationException e) {
                        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                        call.reject(cause.getMessage() != null ? cause.getMessage() : cause.toString());
                    }
                    return;
                }
            }
        }
        call.reject(pluginId + "." + methodName + "() is not implemented on android");
    }
}
