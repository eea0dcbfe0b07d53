package com.briridor.virtuoso.net.security;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Builds an SSL context from a client keystore and a trust store.
 */
class SslContextHolder
{
	/**
	 * The ssl context.
	 */
	private SSLContext context = null;

	/**
	 * The key store used to build the ssl context.
	 */
	private KeyStore keyStore = null;

	/**
	 * The password used to read the key store items.
	 */
	private String password = null;

	/**
	 * The trust store used in building the ssl context.
	 */
	private KeyStore trustStore = null;

    /**
     * The keystore and trust store stay null here. Key managers are then built from a null store,
     * and trust comes only from the platform defaults.
     */
    public SslContextHolder()
            throws IOException
    {
        context = createSslContext();
    }

	/**
	 * Class constructor.
	 * 
	 * @param ks The key store.
	 * @param pwd The password.
	 * @param trust The trust store.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws IOException 
	 */
	public SslContextHolder(KeyStore ks, String pwd, KeyStore trust)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, IOException
	{
		this.keyStore = ks;
		this.password = pwd;
		this.trustStore = trust;
		// Must run after the three fields are set, because createSslContext reads them.
		this.context = createSslContext();
	}

	/**
	 * @return The socket factory for the ssl context.
	 */
	SSLSocketFactory getSocketFactory()
	{
		return this.context.getSocketFactory();
	}


	/**
	 * Creates the ssl context.
	 * 
	 * @return The ssl context.
	 * @throws IOException Thrown on IO exception.
	 */
    private SSLContext createSslContext() throws IOException
    {
        SSLContext ctx = null;

        try
        {
            // "TLS" lets the provider choose its protocol set. A null SecureRandom makes init use
            // the provider's default source.
            ctx = SSLContext.getInstance("TLS");

            ctx.init(
                    new KeyManagerSet(this.keyStore, this.password).getKeyManagers(),
                    new TrustManagerSet(this.trustStore).getTrustManagers(),
                    null);
        }
        catch (Exception err)
        {
            CnCLogger.Log.d("This exception was caught and handled.  Throwing new IOException.", err);
            // Every failure, checked or runtime, becomes an IOException that carries only the
            // message. The original cause appears only in the log.
            throw new IOException(err.getMessage());
        }
        return ctx;
    }

    /**
     * All instances compare equal regardless of their stores, and a subclass instance is never
     * equal because the class must match exactly.
     */
    public boolean equals(Object o)
	{
		if (o == null) return false;
		Class c = o.getClass();

		return c.equals(SslContextHolder.class);
	}
	
	/**
	 * Matches equals: every instance shares the hash of the class object.
	 */
	public int hashCode()
	{
		Class c = SslContextHolder.class;		
		return c.hashCode();
	}
}
