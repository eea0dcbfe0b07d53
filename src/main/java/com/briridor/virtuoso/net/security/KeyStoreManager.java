package com.briridor.virtuoso.net.security;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Manages the client and trust keystores stored under a root directory, reloads them when their
 * files change and builds SSL socket factories from them.
 */
class KeyStoreManager
{
    /**
     * Client keystore.
     */
    private volatile KeyStore clientStore = null;

    /**
     * Trust keystore.
     */
    private volatile KeyStore trustStore = null;

    /**
     * Root path for keystore.
     */
    private final String rootPath;

    /**
     * This is the authority name
     */
    private final String authority;

    /**
     * Watches the keystore directory and reloads the client and trust stores when their files change.
     */
    private FileObserver keyStoreObserver = null;

    /**
     * TrustManagerFactory used for connections.
     */
    private TrustManagerFactory trustManagerFactory = null;

    /**
     * Flag to signal a skip on reload.  When true, the next reload event for the trust keystore
     * will be ignored.  This class sets this flag beforehand if it modifies the store.
     */
    private volatile boolean skipTrustReload = false;


    /**
     * Flag to signal a skip on reload.  When true, the next reload event for the client keystore
     * will be ignored.  This class sets this flag beforehand if it modifies the store.
     */
    private volatile boolean skipClientReload = false;

    /**
     * Returns a KeyStoreManager for internal use.
     *
     * @param rootDir The base directory for the keystore
     * @param authName The authority
     * @return A {@link KeyStoreManager} object
     * @throws KeyStoreException Thrown on keystore error
     */
    static KeyStoreManager createInternal(String rootDir, String authName) throws KeyStoreException
    {
        return new KeyStoreManager(rootDir, authName, true);
    }

    /**
     * Returns a KeyStoreManager for external use.
     *
     * @param rootDir The base directory for the keystore
     * @param authorityName The authority
     * @return A {@link KeyStoreManager} object
     * @throws KeyStoreException Thrown on keystore error
     */
    static KeyStoreManager createClient(String rootDir, String authorityName) throws KeyStoreException
    {
        return new KeyStoreManager(rootDir, authorityName, false);
    }

    /**
     * Class constructor.
     *
     * @param rootDir The root directory for the keystore
     * @param authorityName The authority name for the app
     * @param internal Whether the manager is created for internal use
     * @throws KeyStoreException thrown if there are keystore problems
     */
	private KeyStoreManager(String rootDir, String authorityName, boolean internal) throws KeyStoreException
    {
        // The client password is derived from the authority, so the authority is checked before
        // anything else.
        if (TextUtils.isEmpty(authorityName))
            throw new IllegalArgumentException("Invalid authority");
        this.authority = authorityName;

		// An empty root leaves both stores null and starts no observer. Every method that reads a
		// store needs a non-empty root.
		if (TextUtils.isEmpty(rootDir))
        {
            CnCLogger.Log.w("Invalid root directory");
			rootPath = "";
			return;
		}
        else
        {
			// Ensures exactly one trailing slash so file names can be appended directly. For
			// example, "/data/sec" becomes "/data/sec/", and the client file is then
			// "/data/sec/client".
			rootPath = rootDir + (rootDir.endsWith("/") ? "" : "/");
		}

		// Load the keystores.
        clientStore = loadKeyStore(false);
        // A missing or unreadable file loads as an empty store.
        trustStore = loadKeyStore(true);

        // Set keystore file observer
        keyStoreObserver = new FileObserver(rootPath, FileObserver.CLOSE_WRITE | FileObserver.DELETE | FileObserver.DELETE_SELF )
		{
			// Called on the FileObserver thread, so the store fields can be replaced between calls
			// made on other threads.
			public void onEvent(int event, String file)
			{
                // DELETE_SELF means the watched directory itself was removed. Both stores are
                // reloaded, and with their files gone they come back empty.
                if (event == FileObserver.DELETE_SELF)
                {
                    try
                    {
                        clientStore = loadKeyStore(false);
                        trustStore = loadKeyStore(true);
                    }
                    catch (KeyStoreException err)
                    {
                        CnCLogger.Log.e("problem reloading KeyStore", err);
                    }
                }
                else if (((event == FileObserver.CLOSE_WRITE) || (event == FileObserver.DELETE)))
				{
                    CnCLogger.Log.d("Handling keystore observer event");

                    boolean doReload = true;
                    boolean isTrust = false;
                    // The file name picks the store by suffix. Any other file in the directory is
                    // ignored.
                    if (file.endsWith("trust"))
                    {
                        isTrust = true;
                        // saveKeyStore sets this flag, so exactly one event is swallowed. That
                        // event is the close of this class's own write, which keeps the in-memory
                        // store from being re-read from disk.
                        if (skipTrustReload)
                        {
                            doReload = false;
                            skipTrustReload = false;
                        }
                    }
                    else if (file.endsWith("client"))
                    {
                        isTrust = false;
                        if (skipClientReload)
                        {
                            doReload = false;
                            skipClientReload = false;
                        }
                    }
                    else
                    {
                        doReload = false;
                    }

                    if (doReload)
                    {
                        try
                        {
                            // An outside write or deletion reloads only the affected store. A
                            // deleted file reloads as an empty store.
                            if (isTrust)
                                trustStore = loadKeyStore(true);
                            else
                                clientStore = loadKeyStore(false);
                        }
                        catch (KeyStoreException err)
                        {
                            CnCLogger.Log.e("problem reloading KeyStore", err);
                        }
                    }
				}
			}
		};
		// Watching starts only after both stores and all fields are set, because the callback
		// reads them.
		this.keyStoreObserver.startWatching();
	}

    public TrustManagerFactory getTrustManagerFactory()
    {
        // The null KeyStore selects the platform default trust anchors. If getInstance throws, the
        // field stays null and null is returned.
        if (trustManagerFactory == null) {
            try
            {
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
            }
            catch (NoSuchAlgorithmException | KeyStoreException err) {
                // Ignore
            }
        }
        return trustManagerFactory;
    }

    void importPkcs12(InputStream fin, String password) throws CertificateException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException {

        // A null password is treated as an empty one. The same array opens the file and reads each
        // key from it.
        char[] pw = (password == null) ? new char[0] : password.toCharArray();
        KeyStore pks = loadPkcs12(fin, pw);
        // Always copies into the client store. If the file cannot be read, loadPkcs12 logs the
        // problem and returns null, and an IOException is thrown.
        if (pks == null)
            throw new IOException("Unable to read PKCS12 input");
        copyEntries(pks, pw, false);
    }

    public KeyStore.Entry getEntry(String alias, boolean isTrust) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore ks = isTrust ? this.trustStore : this.clientStore;
        // Certificate entries are read without protection. Other trust entries are read with a
        // null password, and client entries with the password derived from the authority.
        return ks.containsAlias(alias) ? ks.getEntry(alias, ks.isCertificateEntry(alias) ? null : new KeyStore.PasswordProtection(getPasswordChars(isTrust))) : null;
    }

    public boolean containsAlias2(String alias, boolean isTrust) throws KeyStoreException
    {
        return (isTrust ? this.trustStore : this.clientStore).containsAlias(alias);
    }

    public Date getCreationDate2(String alias, boolean isTrust) throws KeyStoreException
    {
        // KeyStore returns null for an unknown alias.
        return (isTrust ? this.trustStore : this.clientStore).getCreationDate(alias);
    }

    public void deleteEntry(String alias) throws KeyStoreException, IOException {
        boolean isTrust = false;
        // The entry leaves memory before the file is saved. Algorithm and certificate failures
        // during the save are only logged, while an IOException reaches the caller.
        this.clientStore.deleteEntry(alias);
        try {
            saveKeyStore(this.clientStore, isTrust);
        }
        catch (NoSuchAlgorithmException err) {
            CnCLogger.Log.e("Alg Issue in removing entry", err);
        }
        catch (CertificateException err) {
            CnCLogger.Log.e("Cert Issue in removing entry", err);
        }
    }

    /**
     * Creates a SSLSocketFactory for use with android http connections
     *
     * @return A SSLSocketFactory
     * @throws NoSuchAlgorithmException Thrown if encryption algorithm could not be found
     * @throws KeyManagementException Thrown on keystore key problem.
     * @throws KeyStoreException Thrown on keystore error
     * @throws UnrecoverableKeyException Thrown if key is bad
     * @throws IOException Thrown on I/O error
     */
    SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, IOException
    {
        // A non-empty trust store selects the context built from the client keys plus the app
        // trust store. Otherwise platform defaults are used and the client store is not consulted.
        if (this.trustStore.size() > 0)
        {
            SslContextHolder holder = new SslContextHolder(this.clientStore, getPassword(false), this.trustStore);
            return holder.getSocketFactory();
        }
        else
        {
            SSLSocketFactory socketFactory;
            SSLContext tls_context = SSLContext.getInstance("TLSv1.2");
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(null, null);
            TrustManagerFactory trustManagerFactory = getTrustManagerFactory();
            tls_context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
            // Replaces the process-wide default, so any later caller of SSLContext.getDefault()
            // gets this context too.
            SSLContext.setDefault(tls_context);
            // Only API levels 16 through 21 get the wrapper that forces the enabled protocols.
            // Other levels use the context's factory as it is.
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1))
                socketFactory = new VirtuosoTls2SocketFactory(tls_context.getSocketFactory());
            else
                socketFactory = tls_context.getSocketFactory();
            return socketFactory;
        }

    }


    /**
     * Loads a keystore from the indicated store
     * 
     * @param isTrust The keystore to load
     * @return A keystore or null, if there was a problem reading the resources.
     * @throws KeyStoreException Thrown if there was a problem opening the store
     */
    private KeyStore loadKeyStore(boolean isTrust) throws KeyStoreException
    {
        KeyStore ks = null;

        // Get the external store.
        File k = getKeyStoreFile(isTrust);
        InputStream fin = null;

        try
        {
            // When the file is absent, fin stays null, and KeyStore.load(null, pwd) then creates
            // an empty store instead of failing.
            if ((k != null) && (k.exists()))
                fin = new FileInputStream(k);

            ks = loadKeyStoreFromStream(fin, isTrust);
        }
        catch (NoSuchAlgorithmException err)
        {
            CnCLogger.Log.e("alg problem loading", err);
        }
        catch (CertificateException err)
        {
            CnCLogger.Log.e("ce problem loading", err);
        }
        catch (FileNotFoundException err)
        {
            CnCLogger.Log.e("fnf problem loading", err);
        }
        catch (IOException err)
        {
            // Covers a wrong password or a corrupt file. checkKeyStore does nothing, so the store
            // then starts empty, as for a missing file.
            CnCLogger.Log.e("io problem loading", err);
            try
            {
                KeyStore kst = isTrust ? this.trustStore : this.clientStore;
                char[] pwd = getPasswordChars(isTrust);
                checkKeyStore(kst, pwd);
                ks = loadKeyStoreFromStream(null, isTrust);
            }
            catch (Exception err2)
            {
                // ignore
            }
        }
        finally
        {
            if (fin != null)
            {
                try { fin.close(); }
                catch (IOException err)
                {
                    CnCLogger.Log.e("problem closing fin", err);
                }
                fin = null;
            }
        }
        // Null after a load failure other than an unreadable file. Callers assign the result
        // directly to the store field.
        return ks;
    }

    /**
     * Copies entries from the specified source keystore to the client keystore using the password.
     *
     * @param src The source keystore
     * @param pwd The password for loading and saving keystore entries
     * @param isTrust If true, the check is on the trust store.  If false the check is on the client keystore.
     * @throws UnrecoverableKeyException Thrown if a key is unrecoverable with the provided password
     * @throws KeyStoreException Thrown on keystore issue.
     * @throws NoSuchAlgorithmException Thrown if the encryption algorithm is not supported
     * @throws CertificateException Thrown if there are certificate problems
     * @throws IOException Thrown on I/O error
     */
    private void copyEntries(KeyStore src, char[] pwd, boolean isTrust) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        KeyStore ks = isTrust ? this.trustStore : this.clientStore;
        // A null source only logs a message, and the file is not rewritten.
        if (src != null) {

            Enumeration list = src.aliases();
            Object alias;
            while (list.hasMoreElements()) {
                alias = list.nextElement();
                // An existing alias in the destination is overwritten. Keys are re-protected with
                // the destination password, and the certificate chain is kept.
                if (src.entryInstanceOf((String) alias, KeyStore.PrivateKeyEntry.class)) {
                    ks.setKeyEntry((String) alias,
                            src.getKey((String) alias, pwd), getPasswordChars(isTrust), src.getCertificateChain((String) alias));
                }

                if (src.entryInstanceOf((String)alias, KeyStore.SecretKeyEntry.class)) {
                    // Only the algorithm name is logged, never the key material.
                    CnCLogger.Log.i("secretkey = " + src.getKey((String)alias, pwd).getAlgorithm());
                    ks.setEntry((String) alias,
                            new KeyStore.SecretKeyEntry((SecretKey) src.getKey((String)alias, pwd)),
                            new KeyStore.PasswordProtection(getPasswordChars(isTrust)));
                }

                if (src.entryInstanceOf((String)alias, KeyStore.TrustedCertificateEntry.class)) {
                    ks.setEntry((String) alias,
                            new KeyStore.TrustedCertificateEntry(src.getCertificate((String)alias)),
                            null);
                }
            }
            // Update local keystore
            saveKeyStore(ks, isTrust);
        }
        else
        {
            CnCLogger.Log.d("no key store provided");
        }
    }

    /**
     * Saves a key store to its file using the keystore password.
     *
     * @param ks The keystore to save.
     * @param isTrust If true, the check is on the trust store.  If false the check is on the client keystore.
     * @throws KeyStoreException Thrown on Keystore error.
     * @throws NoSuchAlgorithmException Thrown if the encryption algorithm is not supported
     * @throws CertificateException Thrown if there are certificate problems
     * @throws IOException Thrown on I/O error
     */
    private void saveKeyStore(KeyStore ks, boolean isTrust) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // Get the external store.
        File k = getKeyStoreFile(isTrust);
        OutputStream fos = null;
        try
        {
            if (k != null)
            	 fos = new FileOutputStream(k, false);
        }
        catch (FileNotFoundException err)
        {
            // One retry after 100 ms. If that also fails, the store is not written and an
            // IOException reaches the caller.
            CnCLogger.Log.w("wait and retry - keystore file not found.");
            // wait a bit and try again.
            try
            {
                Thread.sleep(100);
                fos = new FileOutputStream(k, false);
            }
            catch (Exception err2)
            {
                CnCLogger.Log.w("wait and retry - no access to file.", err2);
                throw new IOException("Unable to open keystore file for writing", err2);
            }
        }


        if (fos != null)
        {
            // The flag must be set before store and close, because closing the stream raises the
            // CLOSE_WRITE event it is meant to swallow.
            if (isTrust) this.skipTrustReload = true;
            else this.skipClientReload = true;
            try { ks.store(fos, getPasswordChars(isTrust)); }
            finally
            {
                try { fos.close(); }
                catch (Exception err) { CnCLogger.Log.w("issue closing fos"); }
            }
        }
    }

    /**
     * Get the password for the client store, if any.
     *
     * @param isTrust If true, the check is on the trust store.  If false the check is on the client keystore.
     * @return Returns the password for the keystore.
     */
    private String getPassword(boolean isTrust)
    {
        // The client password is the MD5 hex of the authority, so a given authority always opens
        // the same file. Changing the authority makes existing client entries unreadable. The
        // trust store has no password.
        return isTrust ? null : KeyStoreManager.md5Hex(authority);
    }


    /**
     * Get the password as a character array for the client store, if any.
     *
     * @param isTrust If true, the check is on the trust store.  If false the check is on the client keystore.
     * @return The password as a char array.
     */
    private char[] getPasswordChars(boolean isTrust) {
        // A null array lets KeyStore.load open the trust file without an integrity check.
        return isTrust ? null : getPassword(isTrust).toCharArray();
    }

    /**
     * Loading from a stream, will close the stream
     */
    private KeyStore loadPkcs12(InputStream fin, char[] password) throws CertificateException, KeyStoreException {

        // Returns null rather than throwing on algorithm or I/O failure. A wrong password surfaces
        // from load as an IOException, so it also yields null.
        KeyStore ks = null;
        try {
            ks = openKeyStore(fin, "PKCS12", password);
        }
        catch (NoSuchAlgorithmException err) {
            CnCLogger.Log.e("problem create alg", err);
        }
        catch (IOException err) {
            CnCLogger.Log.e("problem create io", err);
        }
        finally {
            if (fin != null) {
                try {
                    fin.close();
                }
                catch (IOException err) {
                    CnCLogger.Log.e("problem closing input", err);
                }
            }
        }
        return ks;
    }

    /**
     * Loads a key store from an input stream.
     *
     * @param isTrust If true, the check is on the trust store.  If false the check is on the client keystore.
     * @param fin Input stream.
     * @return The key store built from the input stream.
     * @throws KeyStoreException Thrown on key store error.
     * @throws NoSuchAlgorithmException Thrown if the encryption algorithm for the keystore is not supported
     * @throws CertificateException Thrown on certificate error
     * @throws IOException
     */
    private KeyStore loadKeyStoreFromStream(InputStream fin, boolean isTrust) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // Both files use KeyStore.getDefaultType(), the same type that saveKeyStore writes back.
        return openKeyStore(fin, KeyStore.getDefaultType(), getPasswordChars(isTrust));
    }

    /**
     * Load key store based on the stream, keystore type, and password.  Closes the stream
     *
     * @param fin Input stream.
     * @param algorithm The keystore type
     * @param password The password, a char array.
     * @return The KeyStore represented by the stream.
     * @throws NoSuchAlgorithmException Thrown if the algorithm is not supported
     * @throws CertificateException Thrown if there is a certificate error
     * @throws IOException Thrown if there is an I/O problem
     * @throws KeyStoreException Thrown if there is a keystore problem
     */
    private KeyStore openKeyStore(InputStream fin, String algorithm, char[] password) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {

        CnCLogger.Log.i("requested KeyStore Type is: " + algorithm);
        CnCLogger.Log.i("Default KeyStore Type is: " + KeyStore.getDefaultType());
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(algorithm);
            // A null stream initialises an empty store of the requested type.
            ks.load(fin, password);
        }
        finally {
            if (fin != null) {
                try {
                    fin.close();
                }
                catch (IOException err) {
                    CnCLogger.Log.e("problem closing input on load", err);
                }
                fin = null;
            }
        }
        return ks;
    }


    /**
     * Returns the keystore file name.
     *
     * @param isTrust If true, the check is on the trust store.  If false the check is on the client keystore.
     * @return Returns the keystore file name.
     */
    private String getFileName(boolean isTrust)
    {
        StringBuilder b = new StringBuilder();
        b.append(rootPath);
        // The observer selects a store by these same suffixes, so the names here and there must
        // change together.
        b.append(isTrust ? "trust" : "client");
        return b.toString();
    }

    /**
     * Returns the keystore file external reference.
     *
     * @param isTrust If true, the check is on the trust store.  If false the check is on the client keystore.
     * @return The file reference for the keystore.
     */
    private File getKeyStoreFile(boolean isTrust)
    {
        return new File(getFileName(isTrust));
    }

    /**
     * Performs a MD5 hex encoding of the input string
     *
     * @param input The string to encoded
     * @return The md5 encoded string or null if the input is null.
     */
    static String md5Hex(String input)
    {
        // Null input gives null output. The constructor rejects an empty authority, so getPassword
        // never reaches this case.
        if (input == null) return null;
        byte[] md5bytes;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so a non-ASCII authority hashes
            // according to that charset.
            md.update(input.getBytes());
            md5bytes = md.digest();
        }
        catch (NoSuchAlgorithmException err) {
            // Without MD5, the Base64 of the input is hex-encoded instead. That gives a different
            // password for the same authority, so a store saved under one branch cannot be opened
            // under the other.
            md5bytes = Base64.encode(input.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        }

        return KeyStoreManager.toHex(md5bytes);
    }

    /**
     * Cycles through the bytes in the array and creates a hex string
     *
     * @param bytes The array of bytes to encode
     * @return The bytes encoded as hex
     */
    static String toHex(byte[] bytes)
    {
        // Each byte becomes exactly two lowercase hex digits, so a 16-byte digest gives 32
        // characters.
        StringBuilder buff = new StringBuilder(bytes.length * 2);
        for (byte aB : bytes) {
            // The mask removes sign extension. Byte -1 becomes 255, which gives "ff" instead of
            // "ffffffff".
            int intValue = aB & 0xff;
            if (intValue < 0x10) {
                // For example, 0x0A gives "0a" rather than "a".
                buff.append("0"); // pad to two hex digits
            }
            buff.append(Integer.toHexString(intValue));
        }
        return buff.toString();
    }

    /**
     * Check hook called after a keystore failed to load.  Currently does nothing.
     * @param ks
     * @param pwd
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     */
    static void checkKeyStore(KeyStore ks, char[] pwd) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException
    {
    }

}
