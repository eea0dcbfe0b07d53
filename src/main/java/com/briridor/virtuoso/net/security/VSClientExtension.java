package com.briridor.virtuoso.net.security;

import com.briridor.virtuoso.net.security.client.IKeyStore;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;

/**
 * Provides access to the client certificate keystore for external application software.
 */
public class VSClientExtension implements IKeyStore
{
    /**
     * Created in client mode, so every lookup below reads the client store and never the trust
     * store.
     */
    private final KeyStoreManager keyStoreManager;


    /**
     * Class constructor.
     *
     * @param rootSecurityPath The root directory for the keystore file.  This should be specific to your application
     * @param authority The authority for the application
     */
    public VSClientExtension(String rootSecurityPath, String authority) throws KeyStoreException {
        // An empty authority throws IllegalArgumentException. An empty root path leaves both
        // stores unloaded, so a non-empty path is needed before any other method here is used.
        keyStoreManager = KeyStoreManager.createClient(rootSecurityPath, authority);
    }


    /**
     * Imports the entries of a PKCS12 file into the client keystore.
     *
     * @param fin The {@link InputStream} of the PKCS12 file
     * @param password The password for the file
     * @throws CertificateException Thrown if the input stream could not be loaded
     * @throws KeyStoreException Thrown if the keystore itself was invalid
     * @throws UnrecoverableKeyException Thrown if the keystore key was unrecoverable.  Maybe a bad password.
     * @throws NoSuchAlgorithmException Thrown if the algorithm for the keystore was unsupported
     * @throws IOException Thrown if there was an I/O problem reading/writing to the file
     */
    @Override
    public void importPKCS12(InputStream fin, String password) throws CertificateException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException
    {
        // Imported keys are re-protected with the client store password, and the client file is
        // rewritten.
        keyStoreManager.importPkcs12(fin, password);
        // Runs only once the import has finished without throwing. If the import fails, the shared
        // factory is left as it was.
        CommonUtil.refreshSharedSSLSocketFactory();
    }


    /**
     * Obtains an existing {@link java.security.KeyStore entry} from the keystore, if one exists for
     * the alias.
     *
     * @param alias The alias to obtain the entry for
     * @return The entry for the specified alias, or {@code null} if no entry attached to alias
     * @throws KeyStoreException Thrown if there was a problem loading the keystore
     * @throws NoSuchAlgorithmException Thrown if there was a problem creating the keystore
     * @throws UnrecoverableEntryException Thrown if there was a problem recreating the entry
     */
    @Override
    public KeyStore.Entry getEntry(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
    {
        // Passing false selects the client store. An unknown alias returns null rather than
        // throwing.
        return keyStoreManager.getEntry(alias, false);
    }


    /**
     * Simple alias check.
     * @param alias The alias to check
     * @return true if contains alias, false otherwise
     * @throws KeyStoreException Thrown if the store could not be loaded
     */
    @Override
    public boolean containsAlias(String alias) throws KeyStoreException
    {
        // Checks the client store only.
        return keyStoreManager.containsAlias2(alias, false);
    }


    /**
     * Returns the creation date for the specified entry.
     *
     * @param alias The alias to check
     * @return The date of creation for the entry, or {@code null} if the entry does not exist
     * @throws KeyStoreException Thrown if the store could not be loaded
     */
    @Override
    public Date getCreationDate(String alias) throws KeyStoreException
    {
        return keyStoreManager.getCreationDate2(alias, false);
    }


    @Override
    public void deleteEntry(String alias) throws KeyStoreException, IOException {
        // Removes the alias from the client store and then rewrites the client file.
        keyStoreManager.deleteEntry(alias);
        CommonUtil.refreshSharedSSLSocketFactory();
    }
}
