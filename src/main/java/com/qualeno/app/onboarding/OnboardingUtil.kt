/*
 * Static helpers for onboarding: choosing a firmware file name by SSID, and building key managers
 * from two certificates bundled as raw resources. createKeyManagers calls createTrustStore, which
 * calls loadCertificate once per resource. Each step catches its checked exceptions, logs or
 * prints them, and returns a partial, null or empty result rather than throwing.
 */
package com.qualeno.app.onboarding

import android.content.Context
import com.qualeno.core.util.Log
import com.qualeno.ota.R
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory

class OnboardingUtil {
    companion object {
        fun firmwareFileForSsid(lightSSID: String): String? {
            // Prefixes are tested in order and the first match wins; an SSID starting with none of
            // the four prefixes yields null. The plus-sign prefixes never overlap the plain ones,
            // since the two sets differ at the fifth character.
            var filename: String? = null
            if (lightSSID.startsWith("LIFX+_A19")) {
                filename = "1_29.bin"
            } else if (lightSSID.startsWith("LIFX+_BR30")) {
                filename = "1_30.bin"
            } else if (lightSSID.startsWith("LIFX_A19")) {
                filename = "1_27.bin"
            } else if (lightSSID.startsWith("LIFX_BR30")) {
                filename = "1_28.bin"
            }
            return filename
        }

        fun createKeyManagers(context: Context): Array<KeyManager> {
            var keyManagerFactory: KeyManagerFactory? = null
            try {
                val algorithm = KeyManagerFactory.getDefaultAlgorithm()
                keyManagerFactory = KeyManagerFactory.getInstance(algorithm)

                val trustStore = createTrustStore(context)
                keyManagerFactory!!.init(trustStore, null)
            } catch (error: NoSuchAlgorithmException) {
                Log.e(error.toString())
            } catch (error: KeyStoreException) {
                Log.e(error.toString())
            } catch (error: UnrecoverableKeyException) {
                Log.e(error.toString())
            }

            // If getInstance fails, keyManagerFactory stays null and an empty array is returned.
            return keyManagerFactory?.keyManagers ?: arrayOf()
        }

        fun createTrustStore(context: Context): KeyStore? {
            var keyStore: KeyStore? = null
            try {
                val type: String = KeyStore.getDefaultType()
                keyStore = KeyStore.getInstance(type)
                // Loading with null arguments creates an empty store, and setCertificateEntry
                // requires the store to be loaded first.
                keyStore!!.load(null, null)

                // A caught exception skips the remaining entries, and the store is still returned
                // holding whatever was added before it.
                keyStore.setCertificateEntry("lmb", loadCertificate(context, R.raw.cert_lmb))
                keyStore.setCertificateEntry("lcm", loadCertificate(context, R.raw.cert_lcm))
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: CertificateException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: KeyStoreException) {
                e.printStackTrace()
            }

            return keyStore
        }

        fun loadCertificate(context: Context, resId: Int): X509Certificate? {
            val inputStream: InputStream = context.getResources().openRawResource(resId)

            var x509Certificate: X509Certificate? = null
            try {
                val certificateFactory = CertificateFactory.getInstance("X.509")
                x509Certificate = certificateFactory.generateCertificate(inputStream) as X509Certificate
            } catch (e: CertificateExpiredException) {
                println("CertificateExpiredException")
            } catch (e: CertificateException) {
                e.printStackTrace()
            } finally {
                // The raw resource stream is closed on every path, including parse failures.
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return x509Certificate
        }
    }
}
