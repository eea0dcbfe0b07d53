/*
 * Implements X509KeyManager by passing the arguments of each of its six methods to the wrapped
 * manager and returning that manager's result unchanged. KeyManagerSet puts one of these in place
 * of every X509 key manager its factory produces. Alias choice, certificate chains and private
 * keys during the TLS handshake therefore all come from the wrapped manager.
 */
package com.briridor.virtuoso.net.security;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Used for internal implementation - do not use
 *
 */
class X509KeyManagerDelegate implements X509KeyManager {

    private final X509KeyManager x509KeyManager;

    public X509KeyManagerDelegate(X509KeyManager x509KeyManager, KeyStore ks, char[] pwd) throws NoSuchAlgorithmException, CertificateException, IOException {
        super();
        // The wrapped manager is final and set once, so every call reaches the same manager for
        // the life of this object.
        this.x509KeyManager = x509KeyManager;
    }

    @Override
    public String chooseClientAlias(String[] strings, Principal[] principals, Socket socket) {
        return x509KeyManager.chooseClientAlias(strings, principals, socket);
    }

    @Override
    public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
        return x509KeyManager.chooseServerAlias(s, principals, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String s) {
        return x509KeyManager.getCertificateChain(s);
    }

    @Override
    public String[] getClientAliases(String s, Principal[] principals) {
        return x509KeyManager.getClientAliases(s, principals);
    }

    @Override
    public PrivateKey getPrivateKey(String s) {
        return x509KeyManager.getPrivateKey(s);
    }

    @Override
    public String[] getServerAliases(String s, Principal[] principals) {
        return x509KeyManager.getServerAliases(s, principals);
    }
}
