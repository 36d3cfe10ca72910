/*
 * Turns each tick into animation progress from the scheduler's clock and a start time shared via a
 * LongRef; the tick value itself is unused.
 */
package com.qualeno.core.sim

import io.reactivex.Scheduler
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

internal class DurationProgress(private val scheduler: Scheduler,
                                private val startedAt: Ref.LongRef,
                                private val finishingAtRelative: Long
) : Function<Long, Float> {

    // Fraction of the duration elapsed since startedAt, capped at 1
    override fun apply(t: Long): Float {
        val millis = scheduler.now(TimeUnit.MILLISECONDS)
        // For example, start 1000, now 1500 and duration 2000 give 0.25, while now 3500 is clamped
        // to 1.
        val t = Math.min(
                (millis - startedAt.element).toFloat() / finishingAtRelative,
                1.0f)

        if (t.isNaN())
            throw IllegalStateException()
        return t
    }
}
