/*
 * Keeps one shared set of selected tile indexes and notifies registered listeners only when that
 * set is reassigned, not when it is edited in place by clear or setAllSelected.
 * bindSelectionChanges wraps those listeners in an RxJava Observable that registers one on
 * subscribe and removes it on dispose.
 */
package com.qualeno.core.model

import io.reactivex.Observable

object TileSelectionModel {

    private val listeners = mutableSetOf<TileSelectionListener>()

    var selectedIndexes = mutableSetOf<Int>()
        set(value) {
            field = value
            listeners.forEach { it.tileSelectionHasChanged() }
        }

    fun clear() {
        selectedIndexes.clear()
        // Also drops every listener, including those added by active bindSelectionChanges
        // subscriptions.
        listeners.clear()
    }

    fun bindSelectionChanges(): Observable<Set<Int>> {
        return Observable.create { emitter ->

            val listener = object : TileSelectionListener {
                override fun tileSelectionHasChanged() {
                    // Emits the model's own mutable set rather than a snapshot.
                    emitter.onNext(selectedIndexes)
                }
            }

            addListener(listener)

            emitter.setCancellable {
                removeListener(listener)
            }
        }
    }

    fun setAllSelected(count: Int){
        // Adds indexes 0 through count-1, so a count of zero or less adds nothing.
        0.until(count).forEach {
            selectedIndexes.add(it)
        }
    }

    fun addListener(listener: TileSelectionListener) = listeners.add(listener)
    fun removeListener(listener: TileSelectionListener) = listeners.remove(listener)

    // Groups the sorted selection into runs of consecutive indexes, each as (first index, run length)
    fun getContiguousIndexes(): List<Pair<Int, Int>> {
        val results = mutableListOf<Pair<Int, Int>>()
        var contiguousIndexes = mutableListOf<Int>()
        val sortedSelectedIndexes = this.selectedIndexes.sortedBy { it }

        for (index in sortedSelectedIndexes) {
            // A gap closes the current run, so sorted 1,2,3,5 yields (1,3) then (5,1).
            if (contiguousIndexes.isNotEmpty() && contiguousIndexes.last() != index - 1) {
                results.add(Pair(contiguousIndexes.first(), contiguousIndexes.size))
                contiguousIndexes = mutableListOf()
            }
            contiguousIndexes.add(index)
        }

        // Records the last open run; an empty selection returns an empty list.
        if (contiguousIndexes.isNotEmpty()) {
            results.add(Pair(contiguousIndexes.first(), contiguousIndexes.size))
        }

        return results
    }

}
