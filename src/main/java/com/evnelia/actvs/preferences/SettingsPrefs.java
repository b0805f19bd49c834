/*
 * Thin wrapper over the private SharedPreferences file "SHARED_DATA". Getters read straight from
 * it, while putInt, putString and putBoolean only stage values in an editor and return this, so
 * calls can be chained into commit(). Each getInstance call builds a new wrapper with its own
 * editor, so staged values reach storage only when commit() is called on the same instance that
 * staged them.
 */
package com.evnelia.actvs.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private SettingsPrefs(Context context) {
        prefs = context.getSharedPreferences("SHARED_DATA", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static SettingsPrefs getInstance(Context context) {
        return new SettingsPrefs(context);
    }

    public int getInt(String key , int defValue) {
        return prefs.getInt(key , defValue);
    }

    public String getString(String key , String defValue) {
        return prefs.getString(key , defValue);
    }

    public void commit() {
        // Writes the staged values synchronously on the calling thread.
        editor.commit();
    }

    public boolean getBoolean(String key , boolean defValue) {
        return prefs.getBoolean(key , defValue);
    }

    public SettingsPrefs putInt(String key , int value) {
        editor.putInt(key , value);
        return this;
    }

    public SettingsPrefs putString(String key , String value) {
        editor.putString(key , value);
        return this;
    }

    public SettingsPrefs putBoolean(String key, boolean value) {
        editor.putBoolean(key , value);
        return this;
    }
}
