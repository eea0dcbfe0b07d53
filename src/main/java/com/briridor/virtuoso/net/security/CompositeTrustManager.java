/*
 * Validates certificate chains by asking a primary X509TrustManager first and turning to a
 * fallback one only when the primary rejects the chain with a CertificateException. The
 * accepted-issuer list puts the fallback's issuers first, followed by the primary's. A null
 * fallback makes every method behave like the primary alone. Both delegates are fixed at
 * construction.
 */
package com.briridor.virtuoso.net.security;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Chains together two instances of X509TrustManager.
 * <p>
 * checkServerTrusted will first call checkServerTrusted on the primary trust
 * manager. If it throws a CertificateException, it will then call
 * checkServerTrusted on the fallback trust manager.
 */
class CompositeTrustManager implements X509TrustManager {
    /**
     * Must be non-null, because every method calls it without a guard.
     */
    private final X509TrustManager primary;
    /**
     * May be null; primary failures are then rethrown unchanged.
     */
    private final X509TrustManager fallback;

    /**
     * The body never throws the declared checked exceptions, but callers still have to handle
     * them.
     */
    public CompositeTrustManager(X509TrustManager primaryTrustManager, X509TrustManager fallbackTrustManager) throws NoSuchAlgorithmException, KeyStoreException {
        primary = primaryTrustManager;
        fallback = fallbackTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            primary.checkClientTrusted(chain, authType);
        } catch (CertificateException primaryException) {
            if (fallback == null) {
                throw primaryException;
            }
            fallback.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            primary.checkServerTrusted(chain, authType);
        } catch (CertificateException primaryException) {
            if (fallback == null) {
                throw primaryException;
            }
            fallback.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] primaryAcceptedIssuers = primary.getAcceptedIssuers();
        if (fallback == null) {
            return primaryAcceptedIssuers;
        }
        // Either array may be null, and a null array counts as zero entries in the total.
        X509Certificate[] fallbackAcceptedIssuers = fallback.getAcceptedIssuers();
        int totalAcceptedIssuers = 0;
        if (fallbackAcceptedIssuers != null) {
            totalAcceptedIssuers += fallbackAcceptedIssuers.length;
        }
        if (primaryAcceptedIssuers != null) {
            totalAcceptedIssuers += primaryAcceptedIssuers.length;
        }
        // When both lists are null or empty, the primary's own value (null or empty) is returned
        // unchanged.
        if (totalAcceptedIssuers > 0) {
            X509Certificate[] acceptedIssuers = new X509Certificate[totalAcceptedIssuers];
            int idx = 0;
            if (fallbackAcceptedIssuers != null) {
                for (int x = 0; x < fallbackAcceptedIssuers.length; x++) {
                    acceptedIssuers[x] = fallbackAcceptedIssuers[x];
                }
                idx = fallbackAcceptedIssuers.length;
            }
            if (primaryAcceptedIssuers != null) {
                for (int x = 0; x < primaryAcceptedIssuers.length; x++) {
                    acceptedIssuers[idx] = primaryAcceptedIssuers[x];
                    idx++;
                }
            }
            return acceptedIssuers;
        }
        return primaryAcceptedIssuers;
    }
}
