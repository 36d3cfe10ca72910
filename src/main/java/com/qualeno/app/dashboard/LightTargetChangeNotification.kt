/*
 * Holds one property change on a light: its key, the old and new values, and the change's source.
 */
package com.qualeno.app.dashboard

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.PropertySource

class LightTargetChangeNotification(private val target: Light, private val key: String, private val oldValue: Any?, private val newValue: Any?, private val source: PropertySource)
