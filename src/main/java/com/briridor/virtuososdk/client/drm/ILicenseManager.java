package com.briridor.virtuososdk.client.drm;

import android.content.Context;
import android.media.MediaDrm;

import com.briridor.virtuososdk.client.IAsset;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * ILicenseManager defines the interface for acquiring Media Drm keys from a 
 * license server and also provides a convenience method for binding asset information 
 * for use in license requests.
 * 
 * The methods defined should be implemented by the concrete implementation of the ILicenseManager class.
 * <p/>
 * A concrete instance can be acquired through the LicenseManager builder methods from any context:
 * <pre><code>
 *      ILicenseManager licenseManager = LicenseManager.buildWithAssetId(context, assetId);
 *      ILicenseManager licenseManager = LicenseManager.buildWithAsset(context, asset);
 * </code></pre>
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public interface ILicenseManager {
	
    /**
     * A supported license flag for Widevine.
     */
    int WIDEVINE_LICENSE_FLAG = 1;

    /**
	 * Binds this manager to the given asset.
	 * @param asset the asset associated with this manager
	 * @return the ILicenseManager instance for chaining
	 */
	ILicenseManager withAsset(IAsset asset);
	
	/**
	 * Binds this manager to the given asset ID.
	 * @param assetId the ID of the asset associated with this manager
	 * @return the ILicenseManager instance for chaining
	 */
	ILicenseManager withAssetId(String assetId);
	
	/**
     * Return the absolute URL of the server providing the DRM keys.
     * @return the absolute URL of the server providing the DRM keys
     */
	String getLicenseAcquistionUrl();
    
    /**
     * Execute a key request from a MediaDrm session against the license server.
     * @param uuid the protection UUID to be used
     * @param request the {@code KeyRequest} instance to execute
     * @return the response data from the license server
     * @throws IOException if a problem occurs during the request
     */
	byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request)
			throws IOException;

	/**
     * Execute a provision request from a MediaDrm session.
     *
     * @param uuid The protection UUID to be used.
     * @param request The {@code ProvisionRequest} instance to execute.
     * @return The response data from the provisioning server.
     * @throws IOException If a problem occurs during the request.
     */
    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request)
            throws IOException;

    /**
     * Return properties to be included in a key request.
     * <p>
     * Example override:
     * <pre><code>
@Override
public Map<String, String> getKeyRequestProperties()
{
    Map<String, String> requestParameters = new HashMap<>();
    if (currentContentType.equalsIgnoreCase(C.TYPE_SS))
    {
        requestParameters.put("Content-Type", "text/xml");
        requestParameters.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
    }
    else
    {
        requestParameters.put("Content-Type", "application/octet-stream");
    }
    return requestParameters;
}
    </code></pre>
     * @return the key request properties
     */
	Map<String, String> getKeyRequestProperties();

    /**
     * Returns the license key flags that this license manager supports. 
     * 
     * @return the supported license key flags
     */
    int supportedLicenseFlags();

    /**
     * Persist a key for the bound asset.
     * 
     * @param context the Application context
     * @param keySetId the cache id of the associated key
     * @param keysetBuffer key to save
     * @return true if success
     */
    boolean saveKey(Context context, String keySetId, byte[] keysetBuffer);
    
    /**
     * Get the stored key for the given cache id.
     * @param context the Application context
     * @param keySetId the cache id of the associated key
     * @return the stored key, or null if none is found
     */
    byte[] getKey( Context context, String keySetId);
    
    /**
     * Get all stored keys for the asset bound to this manager.
     * @param context the context
     * @return list of keys
     */
    List<byte[]> getKeys( Context context);
    
    /**
     * Remove a key from the store.
     * @param context the Application context
     * @param keysetId the cache id of the key to remove.
     */
    void removeKey(Context context, String keysetId);
    
    /**
     * Deletes the keys associated with the asset bound to this manager.
     * @param context the Application context
     */
    void removeKeys(Context context);
    
    /**
     * Deletes all stored keys.
     * @param context the Application context
     */
    void removeAllKeys(Context context);
}
