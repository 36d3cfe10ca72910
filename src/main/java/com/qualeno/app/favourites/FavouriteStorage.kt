/*
 * Keeps the ids as one comma-joined string under a single key. Reading splits the string again and
 * drops empty pieces, so an unset key gives an empty list.
 */
package com.qualeno.app.favourites

import android.content.Context
import android.preference.PreferenceManager

/**
 * The favourite ids, newest first, kept in the default preferences.
 */
object FavouriteStorage {
    private const val favouritesKey = "app.favourites"

    fun getOrderedFavourites(context: Context): MutableList<String> =
            PreferenceManager.getDefaultSharedPreferences(context).getString(favouritesKey, "")!!
                    .split(',').filter { it.isNotEmpty() }.toMutableList()

    /**
     * An id containing a comma would read back as two ids.
     */
    fun setFavouriteIds(context: Context, ids: List<String>) =
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(favouritesKey, ids.joinToString(",")).apply()
}
