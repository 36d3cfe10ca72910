/*
 * Builds the KeyManager array used for cloud connections from a keystore file whose path comes
 * from the CloudConfigurationStore. When that file is missing, it is first created from
 * certificates bundled as a class resource. The file is then loaded with a fixed password and fed
 * to a KeyManagerFactory. Errors along the way are logged rather than thrown, and the caller gets
 * an empty array when the factory could not be set up.
 */
package com.qualeno.core.cloud;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class CloudCertificateTrustManager
{
    private static final String CERTIFICATE_PATH = "/cert";
    private static final String KEY_STORE_PASSWORD = "cloudy";

    public static KeyManager[] loadKeyManagers(CloudConfigurationStore store)
    {
        Log.d(store.getKeyStorePath());
        // A failure to create the file is only logged; loading is still attempted, and if it fails
        // the result is an empty array.
        if (!fileExists(store.getKeyStorePath()))
        {
            try
            {
                createKeyStoreFile(store.getKeyStorePath());
            }
            catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e)
            {
                Log.e(e, "Exception in Load Key Managers");
            }
        }

        KeyManagerFactory kmf = null;
        KeyStore ks;
        FileInputStream ksfis = null;
        try
        {
            // Both the keystore and the factory use the platform defaults, and the same password
            // opens the store and its keys.
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ksfis = new FileInputStream(store.getKeyStorePath());
            ks.load(ksfis, KEY_STORE_PASSWORD.toCharArray());

            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEY_STORE_PASSWORD.toCharArray());
        }
        catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException | UnrecoverableKeyException e)
        {
            Log.e(e.toString());
        }
        finally
        {
            // The stream is null when the keystore file could not be opened
            if (ksfis != null)
            {
                try
                {
                    ksfis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (kmf != null)
        {
            KeyManager[] keyManagers = kmf.getKeyManagers();
            return keyManagers;
        }
        else
        {
            // An empty array instead of null, so the caller always receives an array.
            return new KeyManager[0];
        }
    }

    private static void createKeyStoreFile(String keyStorePath) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (keyStorePath != null)
        {
            InputStream inputStream = CloudCertificateTrustManager.class.getResourceAsStream(CERTIFICATE_PATH);

            // Generate keyStore first
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream starts an empty keystore, which must happen before any
            // entry is set.
            keyStore.load(null, null);

            Certificate cert = null;

            if (inputStream != null)
            {
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // Reads certificates while bytes remain in the stream; each one goes under the
                // same alias, so it replaces the one before, and only the last one read stays in
                // the store.
                while (bis.available() > 0)
                {
                    cert = cf.generateCertificate(bis);
                    keyStore.setCertificateEntry("SGCert", cert);
                }

                keyStore.setCertificateEntry("SGCert", cert);
            }

            // The file is written even when no certificate resource was found.
            keyStore.store(new FileOutputStream(keyStorePath), KEY_STORE_PASSWORD.toCharArray());

        }

    }

    private static boolean fileExists(String path) {
       File file = new File(path);
        return file.exists();
    }
}
