/*
 * Implements X509TrustManager with client and server checks that return without throwing for any
 * chain, and reports null accepted issuers.
 */
package com.qualeno.core.transport.rx

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class SimpleTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        // do nothing
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // do nothing
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return null
    }
}
