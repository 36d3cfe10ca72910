/*
 * Merges a growing set of sources into one shared stream that subscribers can join at any time.
 */
package com.qualeno.app.controller.groups

import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

class CombinedObservable<T> {
    private var latest: Observable<T> = Observable.empty()

    //replay only the most recent combined observable to new subscribers
    private val subject = ReplaySubject.createWithSize<Observable<T>>(1)

    /**
     * switchOnNext moves to each newer merged stream as add emits it, and publish().refCount()
     * shares one upstream subscription among all subscribers while any remain.
     */
    private val merged = Observable.switchOnNext(subject).publish().refCount()

    fun emit(newSource: Observable<T>) {
        latest = newSource
        subject.onNext(newSource)
    }

    fun add(otherObservable: Observable<T>) {
        // Each add builds on the previous merge, so after adding a and then b the stream in use is
        // empty merged with a, then merged with b.
        val newStream = latest.mergeWith(otherObservable)
        emit(newStream)
    }

    val combined: Observable<T>
        get() = merged
}
