/*
 * Reads, writes and removes boolean and int values in the app's default SharedPreferences, so
 * callers need only a Context and a key.
 */
package com.qualeno.lifx.service

import android.content.Context
import android.preference.PreferenceManager

fun getBooleanPreference(context: Context, key: String, defaultValue: Boolean) : Boolean {
    return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(key, defaultValue)
}

fun setBooleanPreference(context: Context, key: String, value: Boolean) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // Inside this block, the no-argument apply() resolves to Editor.apply. It updates the
    // in-memory preferences at once and writes them to disk asynchronously.
    prefs.edit().apply {
        putBoolean(key, value)
        apply()
    }
}

fun getIntPreference(context: Context, key: String, defaultValue: Int) : Int {
    return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(key, defaultValue)
}

fun setIntPreference(context: Context, key: String, value: Int) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    prefs.edit().apply {
        putInt(key, value)
        apply()
    }
}

fun removePreference(context: Context, key: String) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    prefs.edit().apply {
        // After removal, the getters return their defaultValue for this key.
        remove(key)
        apply()
    }
}
