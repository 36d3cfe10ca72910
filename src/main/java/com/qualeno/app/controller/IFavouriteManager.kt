/*
 * Exposes the current favourite names, read with a Context, and an Observable of later changes to
 * them.
 */
package com.qualeno.app.controller

import android.content.Context
import io.reactivex.Observable

/**
 * Favourite ids in their order, and the stream of additions and removals.
 */
interface IFavouriteManager {
    val favouritesChanges: Observable<FavouritesChangedEvent>
    fun getFavouriteNames(context: Context): MutableList<String>
}
