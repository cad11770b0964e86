/*
 * Wraps the private quatator_prefs SharedPreferences. Every typed helper reads and writes strings
 * through getString and setString, and writes use apply, which is asynchronous. Objects are stored
 * as Gson JSON strings, and getJsonMap reads a map of ImageBaseRS.ImageData back, giving null when
 * parsing throws. logout clears the file but keeps first and APP_IMAGE_URLS.
 */
package com.quatator.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quatator.app.ApiResponse.ImageBaseRS;

import java.util.Map;

/** The app's string settings: the user, the subscription and the flags. */
public class PrefManager {

    private static final String PREF_NAME = "quatator_prefs";
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Never null: a missing key gives "". */
    public String getString(String key) {
        return pref.getString(key, "");
    }

    public void setString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        pref.edit().remove(key).apply();
    }

    public String getLoggedStatus() {
        return getString("LOGGED");
    }

    public String getSubscriptionStatus() {
        return getString("subscription_status");
    }

    public void setJson(String key, Object value) {
        setString(key, new Gson().toJson(value));
    }

    public Map<String, ImageBaseRS.ImageData> getJsonMap(String key) {
        try {
            // Gson parses an empty string to null, so an absent key also yields null.
            return new Gson().fromJson(getString(key),
                    new TypeToken<Map<String, ImageBaseRS.ImageData>>() { }.getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Ends the login: the user's keys go, the intro flag and the image bases stay. */
    public void logout() {
        // Both values are read before clear(). An editor applies clear before its puts, so they
        // survive, and a key that was absent comes back as "".
        String first = getString("first");
        String images = getString("APP_IMAGE_URLS");
        pref.edit().clear()
                .putString("first", first)
                .putString("APP_IMAGE_URLS", images)
                .putString("LOGGED", "FALSE")
                .putString("subscription_status", "false")
                .apply();
    }
}
