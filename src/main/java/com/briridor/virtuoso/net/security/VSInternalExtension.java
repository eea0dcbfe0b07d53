package com.briridor.virtuoso.net.security;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.SocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Gives access to the SSL socket factory and the trust manager factory built from the
 * application's keystores.  See {@link VSClientExtension} for managing the client certificate
 * keystore.
 */
public class VSInternalExtension
{
    /**
     * Created in internal mode. The socket factory and trust manager factory both come from this
     * manager.
     */
    private final KeyStoreManager keyStoreManager;

    /**
     * Constructor.  This constructor will create an object allowing for the management of both trust certificates
     * and the SocketFactory for SSL.
     *
     * @param rootSecurityPath The root directory for the keystore file.  This should be specific to your application
     * @param authority The authority for the application
     * @throws KeyStoreException Thrown if the keystore itself was invalid
     */
    public VSInternalExtension(String rootSecurityPath, String authority) throws KeyStoreException
    {
        // An empty authority throws IllegalArgumentException before any store is loaded.
        keyStoreManager = KeyStoreManager.createInternal(rootSecurityPath, authority);
    }

    /**
     * @return A socket factory that can be used for HTTPS communications.
     * @throws IOException Thrown on I/O problem
     * @throws NoSuchAlgorithmException Thrown if the algorithm for the keystore was unsupported
     * @throws UnrecoverableKeyException Thrown if the keystore key was unrecoverable.  Maybe a bad password.
     * @throws KeyStoreException Thrown if the keystore itself was invalid
     * @throws KeyManagementException Thrown on keystore key problem.
     */
    public SocketFactory getSSLSocketFactory() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, IOException
    {
        // Builds a new factory on each call. If the trust store has no entries, this also replaces
        // the process-wide default SSLContext.
        return keyStoreManager.createSocketFactory();
    }


    /**
     * Returns the {@link TrustManagerFactory} initialised with the default trust store.
     *
     * @return A {@link TrustManagerFactory}.  This can be null.
     */
    public TrustManagerFactory getTrustManagerFactory()
    {
        // Built from the platform default trust anchors only, not from the app trust store. It is
        // cached after the first call.
        return keyStoreManager.getTrustManagerFactory();
    }
}
