// Stand-in for the Capacitor hybrid-app host's Plugin base class: gives a plug-in its bridge,
// context and activity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    private Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }
}
