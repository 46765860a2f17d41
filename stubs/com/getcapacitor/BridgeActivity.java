// Stand-in for the Capacitor hybrid-app host's BridgeActivity: collects plug-in classes, builds
// the WebView and its Bridge, and loads server.url from assets/capacitor.config.json.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    /** Only classes registered before onCreate get an instance in the bridge. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(this, webView, pluginClasses);
        setContentView(webView);
        String url = serverUrl();
        if (url != null) webView.loadUrl(url);
    }

    public Bridge getBridge() {
        return bridge;
    }

    private String serverUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return config.getJSONObject("server").getString("url");
        } catch (Exception e) {
            Log.w("Capacitor", "No server.url in capacitor.config.json: " + e.getMessage());
            return null;
        }
    }
}
