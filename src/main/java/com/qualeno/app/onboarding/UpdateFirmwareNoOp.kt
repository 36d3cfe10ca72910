/*
 * Implements Action with an empty run, so running it has no effect.
 */
package com.qualeno.app.onboarding

import io.reactivex.functions.Action

object UpdateFirmwareNoOp : Action {
    override fun run() {
    }
}
