/*
 * Subclasses build a result stream in create(); execute() starts it and drops every result and
 * error, while executeBlocking() waits for completion and discards results.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

abstract class ReactiveCommand {

    companion object {
        /**
         * Shared by all commands; the trampoline default runs execute() on the calling thread.
         */
        @JvmStatic
        var scheduler: Scheduler = Schedulers.trampoline()
    }

    fun execute() {
        create().subscribeOn(scheduler).observeOn(scheduler).subscribe({}, {})
    }

    fun executeBlocking() {
        create().ignoreElements().blockingAwait()
    }
    abstract fun create(): Flowable<ObservableResult>
}
