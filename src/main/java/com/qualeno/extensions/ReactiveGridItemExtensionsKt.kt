/*
 * Turns clicks on a view into an Observable of GridItemInfo built from the parent LiveTile's tag;
 * disposing clears the click listener.
 */
package com.qualeno.extensions

import android.view.View

import com.qualeno.app.list.tiles.LiveTile
import com.qualeno.core.entity.LUID

import io.reactivex.Observable

fun View.gridItemClicks(): Observable<GridItemInfo> {
    return Observable.create<GridItemInfo> { subscriber ->
        setOnClickListener {
            val tile = parent as LiveTile
            val id = LUID(tile.tag as String?).toString()
            val info = GridItemInfo(id, tile)
            subscriber.onNext(info)
        }
    }.doOnDispose {
        setOnClickListener(null)
    }
}
