/*
 * Accepts a server only when the first certificate of its presented chain verifies against the
 * public key of at least one configured certificate. If none match, it throws
 * CertificateException.
 */
package com.qualeno.core.transport.rx

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

class LifxBulbTrustManager(var certificates: Array<X509Certificate>) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {

    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        var isTrusted = false

        for (caCert in certificates) {
            // Kotlin's or does not short-circuit, so every configured certificate is verified even
            // after one has already matched.
            isTrusted = isTrusted or certificatesMatch(chain[0], caCert)
        }

        if (!isTrusted) {
            throw CertificateException()
        }
    }

    private fun certificatesMatch(certificate: X509Certificate, issuer: X509Certificate): Boolean {
        var matches = true

        try {
            // CertificateExpiredException is a subclass of CertificateException, so its catch must
            // come first to keep an expired match from being turned into false.
            certificate.verify(issuer.publicKey)
        } catch (e: CertificateExpiredException) {
            // an expired certificate still counts as a match
        } catch (e: CertificateException) {
            matches = false
        } catch (e: NoSuchAlgorithmException) {
            matches = false
        } catch (e: InvalidKeyException) {
            matches = false
        } catch (e: NoSuchProviderException) {
            matches = false
        } catch (e: SignatureException) {
            matches = false
        }

        return matches
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return null
    }
}
