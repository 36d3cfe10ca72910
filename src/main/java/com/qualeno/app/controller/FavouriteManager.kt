/*
 * Keeps an ordered list of favourite entity ids in FavouriteStorage and emits a
 * FavouritesChangedEvent through a publish subject on each add or remove. Each change reads the
 * whole list, edits it and writes it back; LUID overloads convert to a string first. Bind helpers
 * set a menu item or button icon to the active or inactive drawable, and toggle helpers flip the
 * stored state and show the icon for the new state. Being a publish subject, subscribers see only
 * events emitted after they subscribe.
 */
package com.qualeno.app.controller

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat
import android.view.MenuItem
import android.widget.ImageButton

import com.qualeno.app.favourites.FavouriteStorage
import com.qualeno.core.entity.LUID
import com.qualeno.lifx.R

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object FavouriteManager : IFavouriteManager
{
    private val changesSubject = PublishSubject.create<FavouritesChangedEvent>()
    // Exposed as a plain Observable so callers can listen but not emit.
    override val favouritesChanges: Observable<FavouritesChangedEvent> = changesSubject

    fun addFavourite(context: Context, id: LUID)
    {
        addFavourite(context, id.toString())
    }

    fun isFavourite(context: Context, id: LUID): Boolean
    {
        return isFavourite(context, id.toString())
    }

    fun isFavourite(context: Context, id: String): Boolean
    {
        return id in getFavouriteNames(context)
    }

    fun addFavourite(context: Context, id: String)
    {
        val favourites = getFavouriteNames(context)

        // A duplicate id is ignored with no save and no event; new ids go to index 0, so the
        // newest favourite comes first.
        if (!favourites.contains(id))
        {
            favourites.add(0, id)
            saveFavourites(context, favourites)
            changesSubject.onNext(FavouritesChangedEvent(id, true))
        }
    }

    private fun saveFavourites(context: Context, favourites: List<String>)
    {
        FavouriteStorage.setFavouriteIds(context, favourites)
    }

    override fun getFavouriteNames(context: Context): MutableList<String>
    {
        return FavouriteStorage.getOrderedFavourites(context)
    }

    fun removeFavourite(context: Context, id: LUID)
    {
        removeFavourite(context, id.toString())
    }

    fun removeFavourite(context: Context, id: String)
    {
        val favourites = getFavouriteNames(context)

        // Removing an absent id changes nothing, but the list is still saved and an event with
        // isAdded false is still emitted.
        favourites.remove(id)
        saveFavourites(context, favourites)
        changesSubject.onNext(FavouritesChangedEvent(id, false))
    }

    fun bindMenuItemIcon(context: Context, item: MenuItem?, id: LUID)
    {
        item?.icon = getFavouriteDrawable(context, isFavourite(context, id))
    }

    fun bindButtonIcon(context: Context, button: ImageButton?, id: LUID)
    {
        button?.setImageDrawable(getFavouriteDrawable(context, isFavourite(context, id)))
    }

    fun toggleMenuItemFavourite(context: Context, item: MenuItem?, id: LUID)
    {
        item?.icon = toggleFavourite(context, id)
    }

    fun toggleButtonFavourite(context: Context, button: ImageButton?, id: LUID)
    {
        button?.setImageDrawable(toggleFavourite(context, id))
    }

    private fun getFavouriteDrawable(context: Context, isFavourite: Boolean): Drawable?
    {
        return ResourcesCompat.getDrawable(context.resources,
                if (isFavourite) R.drawable.favourite_active else R.drawable.favourite_inactive,
                null)
    }

    private fun toggleFavourite(context: Context, luid: LUID): Drawable?
    {
        val isFavourite = isFavourite(context, luid)
        // The icon is picked for the state after the toggle, before storage changes: a current
        // favourite gets the inactive icon and is then removed.
        val drawable = getFavouriteDrawable(context, !isFavourite)

        if (isFavourite) removeFavourite(context, luid) else addFavourite(context, luid)
        return drawable
    }
}
