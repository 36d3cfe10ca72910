/*
 * An event carrying a light and whether it was added (true) or removed (false).
 */
package com.qualeno.app.dashboard

import com.qualeno.core.entity.Light

class LightAddedRemovedEvent(val light: Light, val isAdded: Boolean)
