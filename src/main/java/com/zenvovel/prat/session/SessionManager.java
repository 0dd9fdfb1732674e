/*
 * Static helpers with no state of their own: each call reads the application's default
 * preferences, so values are shared with any screen using the same keys. Every value is a string
 * and a missing one reads as "". Writes use commit, which blocks until the value is saved. The
 * club config is the one structured value, stored as Gson JSON.
 */
package com.zenvovel.prat.session;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zenvovel.prat.MyApp;
import com.zenvovel.prat.model.ConfigClub;

/**
 * The member's session and the stored club config, kept in the default SharedPreferences under
 * the keys that the screens also read directly.
 */
public class SessionManager {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance());
    }

    private static String get(String key) {
        return prefs().getString(key, "");
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static String getEmail() {
        return get("Email");
    }

    public static void setEmail(String email) {
        put("Email", email);
    }

    public static String getPassword() {
        return get("Password");
    }

    public static void setPassword(String password) {
        put("Password", password);
    }

    public static void setName(String name) {
        put("Nombre", name);
    }

    public static String getUserId() {
        return get("IdUsuario");
    }

    public static void setUserId(String id) {
        put("IdUsuario", id);
    }

    public static void setValidated(String valido) {
        put("valido", valido);
    }

    // Token de notificaciones guardado por GCMRegistrationIntentService
    public static String getToken() {
        return get("registration_id");
    }

    public static ConfigClub getConfig() {
        String json = get("config");
        // An empty string means no config has been stored yet, so callers get null instead of a
        // parse of "".
        return json.equals("") ? null : new Gson().fromJson(json, ConfigClub.class);
    }

    public static void setConfig(ConfigClub config) {
        put("config", new Gson().toJson(config));
    }

    public static void clearSession() {
        // Keys are set to "" rather than removed, which get reads the same as missing. The stored
        // club config is kept.
        prefs().edit().putString("Email", "").putString("Password", "").putString("Nombre", "")
                .putString("IdUsuario", "").putString("valido", "").putString("registration_id", "").commit();
    }
}
