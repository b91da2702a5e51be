/*
 * Wraps one private preferences file named UrStorage, so every instance reads what any other
 * wrote.
 */
package com.unixsystems.android;

import android.content.Context;
import android.content.SharedPreferences;

// The app's store of downloaded feeds, one for the whole app, kept in its SharedPreferences.
public class UrStorage {
    private final SharedPreferences preferences;

    public UrStorage(Context context) {
        preferences = context.getSharedPreferences("UrStorage", Context.MODE_PRIVATE);
    }

    public void putString(String name, String value) {
        // apply() updates memory at once and writes to disk later, so a following getString
        // already sees the value.
        preferences.edit().putString(name, value).apply();
    }

    // Gives the literal "" itself when nothing is stored: the pages compare with != "".
    public String getString(String name) {
        return preferences.getString(name, "");
    }
}
