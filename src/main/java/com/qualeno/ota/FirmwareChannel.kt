/*
 * Integer codes for the alpha, beta and release firmware channels.
 */
package com.qualeno.ota

class FirmwareChannel {
    companion object {

        val ALPHA: Int = 1
        val BETA: Int = 2
        val RELEASE: Int = 3
    }
}
