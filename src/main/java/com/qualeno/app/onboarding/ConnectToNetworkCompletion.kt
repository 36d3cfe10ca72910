package com.qualeno.app.onboarding

import io.reactivex.CompletableEmitter
import io.reactivex.functions.Action

/**
 * An Action that completes the given [emitter]
 */
class ConnectToNetworkCompletion(private val emitter: CompletableEmitter) : Action {

    /**
     * Completes the emitter when run. RxJava ignores calls after the emitter has already
     * terminated.
     */
    override fun run() {
        emitter.onComplete()
    }

}
