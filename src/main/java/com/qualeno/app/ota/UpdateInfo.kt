/*
 * Mutable update state for one light, shown as a row by UpdatingLightsAdapter.
 */
package com.qualeno.app.ota

import com.qualeno.core.entity.Light

class UpdateInfo(var status: Int, val light: Light, var version: String?, var progress: Float)
