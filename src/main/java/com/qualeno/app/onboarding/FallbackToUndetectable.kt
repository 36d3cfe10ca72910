/*
 * Replaces a detection step with an immediate failure: whatever timeout value arrives, the
 * returned Single errors with UndetectableLightException, which HandleDetectionError answers by
 * enabling the target.
 */
package com.qualeno.app.onboarding

import com.qualeno.core.Client
import com.qualeno.core.entity.Light
import io.reactivex.Single
import io.reactivex.functions.Function
import kotlin.Pair

object FallbackToUndetectable : Function<Long, Single<Pair<Light, Client>>> {
    override fun apply(t: Long): Single<Pair<Light, Client>> {
        return fallbackToUndetectable(t)
    }

    fun fallbackToUndetectable(timeout: Long): Single<Pair<Light, Client>> {
        return Single.error(UndetectableLightException())
    }
}
