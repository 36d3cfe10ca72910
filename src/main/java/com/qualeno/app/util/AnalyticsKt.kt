package com.qualeno.app.util

/**
 * Lets Kotlin callers name the value without a label, e.g. sendEvent(s, c, a, value = 1).
 */
fun Analytics.sendEvent(screen: String?, category: String?, action: String?, label: Any? = null, value: Any? = null) =
        sendEvent(screen, category, action, label, value)
