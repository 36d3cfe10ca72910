/*
 * Pairs an integer status code with an optional result returned by observeResponse.
 */
package com.qualeno.core.transport.rx

class ObservableResult(val status: Int, val result: Any? = null) {
    companion object {
        val statusSuccess = 0
        val statusAcknowledged = 1
        val statusIgnoredError = 2
    }
}
