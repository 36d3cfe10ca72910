/*
 * Stores the scheduler's current millisecond time into a shared LongRef when an animation is
 * subscribed, giving elapsed-time computations their start point.
 */
package com.qualeno.core.sim

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

internal class AnimationStartRecorder(private val startedAt: Ref.LongRef,
                                      private val scheduler: Scheduler
) : Consumer<Disposable> {

    override fun accept(t: Disposable) {
        startedAt.element = scheduler.now(TimeUnit.MILLISECONDS)
    }
}
