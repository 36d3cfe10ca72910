/*
 * Subscribes a Completable on the IO scheduler with empty handlers, so both completion and errors
 * are ignored.
 */
package com.qualeno.core.transport.rx

import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Send off a [Completable] fast and forget. Don't propagate any success or error events.
 */
fun Completable.fireAndForget(): Disposable {
    return this.subscribeOn(Schedulers.io()).subscribe({}, {})
}
