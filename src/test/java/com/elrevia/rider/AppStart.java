package com.elrevia.rider;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as Android would, with Robolectric as the host, and prints what
 * it shows. Run with `mvn -q test -Dtest=AppStart`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        System.out.println("MainActivity started");
        System.out.println("WebView loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String name : new String[] {"ElreviaRider", "WalletBle"}) {
            System.out.println("Plug-in " + name + ": " + bridge.getPlugin(name).getClass().getName());
        }
    }
}
