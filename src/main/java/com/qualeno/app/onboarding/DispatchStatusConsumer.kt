package com.qualeno.app.onboarding

import io.reactivex.functions.Consumer

/**
 * Handler that dispatches an onboarding progress value to the given [listener]
 */
class DispatchStatusConsumer(private val listener: OnboardingProcessorListener) : Consumer<Int> {

    override fun accept(t: Int) {
        dispatchStatus(t)
    }

    /**
     * Passes each progress value unchanged to the listener, on the calling thread.
     */
    fun dispatchStatus(integer: Int) {
        listener.onProgress(integer)
    }

}
