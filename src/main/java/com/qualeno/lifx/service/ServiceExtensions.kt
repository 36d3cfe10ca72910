package com.qualeno.lifx.service

import android.content.Context
import android.preference.PreferenceManager

/**
 * The default is returned only when the key is absent.
 */
fun Context.getBooleanPreference(key: String, defaultValue: Boolean) : Boolean {
    return PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(key, defaultValue)
}

fun Context.setBooleanPreference(key: String, value: Boolean) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    // apply() updates the in-memory values at once and writes to disk in the background, so a
    // later read sees the new value immediately.
    prefs.edit().apply {
        putBoolean(key, value)
        apply()
    }
}

/**
 * A key stored with a non-int type makes getInt throw.
 */
fun Context.getIntPreference(key: String, defaultValue: Int) : Int {
    return PreferenceManager.getDefaultSharedPreferences(this)
            .getInt(key, defaultValue)
}

fun Context.setIntPreference(key: String, value: Int) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    prefs.edit().apply {
        putInt(key, value)
        apply()
    }
}

fun Context.removePreference(key: String) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    prefs.edit().apply {
        remove(key)
        apply()
    }
}
