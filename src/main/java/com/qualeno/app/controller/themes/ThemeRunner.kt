/*
 * Wraps the service start in a Runnable so it can be posted or scheduled. Repeated runs call
 * startService again, which reaches the already running service rather than creating a second one.
 */
package com.qualeno.app.controller.themes

import android.content.Context
import android.content.Intent
import com.qualeno.lifx.effects.ReactiveEffectService

/**
 * Starts the effect service with the app: an applied theme is broadcast (applyTheme), and only the
 * running service hears it and plays it on the light.
 */
class ThemeRunner(private val context: Context) : Runnable {
    override fun run() {
        context.startService(Intent(context, ReactiveEffectService::class.java))
    }
}
