package com.qualeno.extensions

import android.widget.Adapter
import android.widget.AdapterView

import io.reactivex.Observable

/**
 * Only one subscriber gets clicks at a time. Each subscription replaces the listener, and
 * disposing any subscription clears it.
 */
fun <T : Adapter> AdapterView<T>.itemClickToObservable(): Observable<ItemClickInfo<T>> {
    return Observable.create<ItemClickInfo<T>> { subscriber ->
        // In order to pass our observable's subscriber to our anonymous listener we have to
        // access it lazily. If instead you just call subscriber.onNext in the create lambda
        // scope the call will occur immediately and the listener won't be implemented yet
        onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            subscriber.onNext(ItemClickInfo(parent as AdapterView<T>, view, position, id))
        }
    }.doOnDispose {
        onItemClickListener = null
    }
}
