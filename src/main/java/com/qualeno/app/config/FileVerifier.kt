/*
 * Checks a detached signature over a data stream against the public key taken from an X.509
 * certificate. The constructor parses the certificate once and keeps its key. verify reads the
 * signature and data streams fully into memory and closes both. It then runs a Signature of the
 * requested algorithm from the "BC" provider and returns whether it matches.
 */
package com.qualeno.app.config

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

class FileVerifier(publicKeyStream: InputStream) {
    private var publicKey: PublicKey? = null

    /**
     * Any failure reading or parsing the certificate is printed and swallowed, leaving publicKey
     * null; the constructor never throws for it.
     */
    init {
        try {
            publicKey = loadPublicKey(publicKeyStream)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class, CertificateException::class)
    private fun loadPublicKey(stream: InputStream): PublicKey {
        // use closes the caller's stream even when reading fails.
        val bytes = stream.use {
            it.readBytes()
        }
        val cf = CertificateFactory.getInstance("X509")
        val cert = cf.generateCertificate(ByteArrayInputStream(bytes))
        return cert.publicKey
    }

    @Throws(IOException::class)
    private fun readBytes(stream: InputStream): ByteArray {
        stream.use {
            return it.readBytes()
        }
    }

    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            NoSuchProviderException::class, SignatureException::class)
    fun verify(algorithm: String, data: InputStream, signature: InputStream): Boolean {
        val sigBytes = readBytes(signature)
        // With a fixed provider name, getInstance throws NoSuchProviderException unless a provider
        // is registered as "BC"; algorithm is a name such as "SHA256withRSA".
        val sig = Signature.getInstance(algorithm, "BC")
        sig.initVerify(publicKey)
        // The whole data stream is fed in one update call, so memory use grows with the input
        // size.
        data.use {
            sig.update(it.readBytes())
            return sig.verify(sigBytes)
        }
    }
}
