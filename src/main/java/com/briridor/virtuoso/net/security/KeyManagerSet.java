/*
 * Turns a keystore and its password into the key managers for an SSL context, as SslContextHolder
 * does when it builds one. A default-algorithm KeyManagerFactory is initialised with the store.
 * Each X509 manager it returns is wrapped in an X509KeyManagerDelegate, and any other kind is kept
 * as it is, in the same order.
 */
package com.briridor.virtuoso.net.security;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Builds the key managers for a keystore, wrapping each X509 key manager in a
 * {@link X509KeyManagerDelegate}.
 */
class KeyManagerSet {

    private final KeyManager[] keyManagers;

    public KeyManagerSet(KeyStore keyStore, String password) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException {
        // A null password stays null rather than becoming an empty array.
        this(keyStore, (password == null) ? null : password.toCharArray());
    }

    public KeyManagerSet(KeyStore keyStore, char[] pwd) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException {
        // build the key managers
        // initialize factory

        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, pwd);

        KeyManager km[] = keyManagerFactory.getKeyManagers();
        int kmLength = km.length;

        // An empty result is reported as a missing algorithm, so no SSL context is built without
        // key managers.
        if (kmLength == 0){
            throw new NoSuchAlgorithmException("no manager found");
        }

        this.keyManagers = new KeyManager[kmLength];

        for (int i = 0; i < kmLength; ++i) {
            KeyManager tmpKM = km[i];

            if (tmpKM instanceof X509KeyManager) {
                    tmpKM = new X509KeyManagerDelegate((X509KeyManager)tmpKM, keyStore, pwd);
            }

            this.keyManagers[i] = tmpKM;
        }
    }

    /**
     * Return the key managers.
     *
     * @return the key managers
     */
    public final KeyManager[] getKeyManagers() {
        // Returns the held array itself, so changes made by one caller are seen by later callers.
        return keyManagers;
    }
}
