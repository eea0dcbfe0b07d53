/*
 * Builds trust managers for an SSL context from the platform's default trust store plus an
 * optional extra store. Each X509 manager from the default factory is paired in a
 * CompositeTrustManager with the first X509 manager found for the supplied store. Other manager
 * kinds pass through unchanged in their original positions.
 */
package com.briridor.virtuoso.net.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the trust managers for the default trust store, combining each X509 trust manager
 * with the X509 trust manager of the supplied trust store.
 */
class TrustManagerSet {

    private final TrustManager[] trustManagers;

    public TrustManagerSet(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {

        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the platform's default trust store.
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager tmpTM = null;

        TrustManager tm[] = trustManagerFactory.getTrustManagers();
        int tmLength = tm.length;

        if (tmLength == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }

        // Without a supplied store, tmpTM stays null and each CompositeTrustManager receives null
        // as its second manager.
        if (trustStore != null) {
            // we have a trust store so we look up its X509 manager
            final TrustManagerFactory storeFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            storeFactory.init(trustStore);
            TrustManager storeTm[] = storeFactory.getTrustManagers();
            for (int i = 0; i < storeTm.length; ++i) {
                if (storeTm[i] instanceof X509TrustManager) {
                    tmpTM = (X509TrustManager) storeTm[i];
                    // Only the first X509 manager of the supplied store is used.
                    break;
                }
            }
        }

        // Sized to the default factory's array, so index i here matches index i there.
        this.trustManagers = new TrustManager[tmLength];

        for (int i = 0; i < tmLength; ++i) {

            TrustManager tmpTrustManager = tm[i];
            if (tmpTrustManager instanceof X509TrustManager) {
                tmpTrustManager = new CompositeTrustManager((X509TrustManager) tmpTrustManager, tmpTM);
            }

            this.trustManagers[i] = tmpTrustManager;
        }
    }

    public final TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
