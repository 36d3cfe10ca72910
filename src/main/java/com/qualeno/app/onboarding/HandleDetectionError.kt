/*
 * Updates the onboarding target's flags according to the kind of light-detection error received.
 */
package com.qualeno.app.onboarding

import io.reactivex.functions.Consumer
import java.util.concurrent.TimeoutException

class HandleDetectionError(private val target: OnboardingTarget) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        handleDetectionError(t)
    }

    fun handleDetectionError(e: Throwable) {
        // A timeout marks the target ready unless its SSID is exactly "LIFX Bulb", in which case
        // it is enabled instead; any other exception type leaves the target unchanged.
        if (e is TimeoutException) {
            if (target.lightSSID != "LIFX Bulb") {
                target.isReady = true
            } else {
                target.isEnabled = true
            }
        } else if (e is UndetectableLightException) {
            target.isEnabled = true
        }
    }
}
