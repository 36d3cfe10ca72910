/*
 * Sets the target's paired flag on each subscription, then completes at once without any
 * asynchronous work.
 */
package com.qualeno.app.onboarding

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class MarkPairedOnSubscribe(private val target: OnboardingTarget) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        target.isPaired = true
        emitter.onComplete()
    }

}
