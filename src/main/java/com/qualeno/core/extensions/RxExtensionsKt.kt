/*
 * Combines lists of RxJava sources into one Flowable, either merged so all run at once or
 * concatenated so each starts after the previous ends. Also turns errors into ignored-error
 * results, retries with a delay up to a bound, and adds disposables to a composite.
 */
package com.qualeno.core.extensions

import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Each Single's error becomes an ignored-error result before merging, so one failure does not end
 * the merged stream. An empty list gives an empty Flowable.
 */
fun List<Single<ObservableResult>>.parallelize(): Flowable<ObservableResult> {
    var result = Flowable.empty<ObservableResult>()
    this.forEach {
        result = result.mergeWith(it.ignoreError().toFlowable())
    }
    return result
}

fun List<Flowable<ObservableResult>>.parallelizeFlowable(): Flowable<ObservableResult> {
    var result = Flowable.empty<ObservableResult>()
    this.forEach {
        result = result.mergeWith(it.ignoreError())
    }
    return result
}

/**
 * Errors are not ignored here: the first error ends the stream, and later flowables are never
 * subscribed.
 */
fun List<Flowable<ObservableResult>>.concatFlowable(): Flowable<ObservableResult> {
    var result = Flowable.empty<ObservableResult>()
    this.forEach {
        result = result.concatWith(it)
    }
    return result
}


/**
 * Each Single is subscribed only after the previous one succeeds, so the results keep list order.
 */
fun <T> List<Single<T>>.serialize(): Flowable<T> {
    var result = Flowable.empty<T>()
    this.forEach {
        result = result.concatWith(it.toFlowable())
    }
    return result
}

fun Flowable<ObservableResult>.ignoreError(): Flowable<ObservableResult>
    = this.onErrorReturn { ObservableResult(ObservableResult.statusIgnoredError) }

fun Single<ObservableResult>.ignoreError(): Single<ObservableResult>
        = this.onErrorReturn { ObservableResult(ObservableResult.statusIgnoredError) }


/**
 * Retries the flowable sequence up to maxRetries times on error, waiting the given delay
 * before each retry, then gives up and returns the error
 */
public fun <T> Flowable<T>.retryMaxRetriesWithDelay(maxRetries: Long, delay: Long, unit: TimeUnit, scheduler: Scheduler = Schedulers.computation()): Flowable<T> {
    // The counter is created once per call, so it is shared by every subscription of the returned
    // Flowable. Example: with maxRetries 2, the first two errors each retry after the delay, and
    // the third error is passed on.
    var retries: Long = 0
    return this.retryWhen { errors -> errors.flatMap {
        if (retries++ == maxRetries) Flowable.error<T>(it) else Flowable.timer(delay, unit, scheduler)
    }}
}

public fun <T> Observable<T>.retryMaxRetriesWithDelay(maxRetries: Long, delay: Long, unit: TimeUnit, scheduler: Scheduler = Schedulers.computation()): Observable<T> {
    var retries: Long = 0
    return this.retryWhen { errors -> errors.flatMap {
        if (retries++ == maxRetries) Observable.error<T>(it) else Observable.timer(delay, unit, scheduler)
    }}
}

public fun Completable.retryMaxRetriesWithDelay(maxRetries: Long, delay: Long, unit: TimeUnit, scheduler: Scheduler = Schedulers.computation(), failPrematurelyCheck: ((Throwable) -> Boolean)? = null): Completable {
    var retries: Long = 0
    // If failPrematurelyCheck returns true for an error, that error is passed on at once with no
    // further retries.
    val result = this.retryWhen { errors -> errors.flatMap {
        if (retries++ == maxRetries || failPrematurelyCheck?.invoke(it) == true) Flowable.error<Long>(it) else Flowable.timer(delay, unit, scheduler)
    }}
    return result
}

public fun Disposable.captureIn(compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(this)
}
