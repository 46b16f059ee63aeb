/*
 * Typed wrapper around one private SharedPreferences file named caster_settings. Each put method
 * opens a fresh editor and commits with apply, so the new value can be read at once while the disk
 * write runs in the background. JSON arrays are stored as their string form.
 */
package com.brivevio.caster.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsStore {

    // main store
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor = null;

    public SettingsStore(final Context activityIn) {
        preferences = activityIn.getSharedPreferences("caster_settings", Context.MODE_PRIVATE);
    }

    public int getInt(final String preferenceKey, final int defaultInt) {
        return preferences.getInt(preferenceKey, defaultInt);
    }

    public void putInt(final String preferenceKey, final int intValue) {
        editor = preferences.edit();
        editor.putInt(preferenceKey, intValue);
        editor.apply();
    }

    public boolean getBoolean(final String preferenceKey, final boolean defaultBoolean) {
        return preferences.getBoolean(preferenceKey, defaultBoolean);
    }

    public void putBoolean(final String preferenceKey, final boolean boolValue) {
        editor = preferences.edit();
        editor.putBoolean(preferenceKey, boolValue);
        editor.apply();
    }

    public String getString(final String preferenceKey, final String defaultString) {
        String returnValue = preferences.getString(preferenceKey, defaultString);
        // A missing key with a null default gives "" rather than null.
        return (returnValue != null) ? returnValue : "";
    }

    public boolean hasKey(final String preferenceKey) {
        return preferences.contains(preferenceKey);
    }

    public void putString(final String preferenceKey, final String value) {
        editor = preferences.edit();
        editor.putString(preferenceKey, value);
        editor.apply();
    }

    public void putJsonArray(final String preferenceKey, final JSONArray items) {
        editor = preferences.edit();
        // items must not be null; its toString output is what getJsonArray parses back.
        editor.putString(preferenceKey, items.toString());
        editor.apply();
    }

    public JSONArray getJsonArray(final String preferenceKey) {
        try {
            // A missing key parses "[]" into an empty array; stored text that is not a JSON array
            // gives null.
            return new JSONArray(preferences.getString(preferenceKey, "[]"));
        } catch (JSONException e) {
            return null;
        }
    }

    public void remove(final String preferenceKey) {
        editor = preferences.edit();
        editor.remove(preferenceKey);
        editor.apply();
    }
}
