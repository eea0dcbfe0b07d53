/*
 * Declares the key store operations client code depends on: importing a PKCS#12 stream unlocked by
 * a key string, and looking up, testing for, dating and deleting entries by alias. Each method
 * reports failures through java.security exceptions, and deletion may also fail with an
 * IOException.
 */
package com.briridor.virtuoso.net.security.client;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;

public interface IKeyStore {

    void importPKCS12(final InputStream stream, final String clientKey)
            throws CertificateException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException;

    KeyStore.Entry getEntry(final String alias)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException;

    boolean containsAlias(final String alias)
            throws KeyStoreException;

    Date getCreationDate(final String alias)
            throws KeyStoreException;

    void deleteEntry(final String alias)
            throws KeyStoreException, IOException;
}
