package com.elrevia.rider;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import org.json.JSONObject;

/**
 * The app's secure store: the saved auth and the kiosk settings.
 * Opens the same file MainActivity opens, so both see the same values.
 */
public final class RiderPrefs {

    private RiderPrefs() { }

    /** Key of the page's auth object, stored whole as JSON text. */
    static final String KEY_AUTH = "auth";

    /**
     * EncryptedSharedPreferences "elrevia_secure_prefs"; when that cannot be
     * opened, the plain "elrevia_prefs" file, as in MainActivity.
     */
    public static SharedPreferences secure(Context context) {
        try {
            return EncryptedSharedPreferences.create(
                context,
                "elrevia_secure_prefs",
                new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            return context.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE);
        }
    }

    /** The "token" of the saved auth, or null when none is saved. */
    public static String sessionToken(Context context) {
        String auth = secure(context).getString(KEY_AUTH, null);
        if (auth == null) return null;
        try {
            return new JSONObject(auth).optString("token", null);
        } catch (Exception e) {
            return null;
        }
    }
}
