package com.briridor.virtuososdk.client.drm;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.exceptions.UnImplementedException;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * LicenseManager is the default implementation of the {@link ILicenseManager}
 * interface. It can be bound to a specific asset, and stores keys through the
 * application's license content provider.
 */
@SuppressWarnings({"WeakerAccess", "StringBufferReplaceableByString", "unused", "TryFinallyCanBeTryWithResources", "CanBeFinal"})
public class LicenseManager implements ILicenseManager
{
	/**
	 * Returns the license manager configured for the application, or a
	 * default LicenseManager if none is configured.
	 * @param context the Android context creating this instance
	 * @return a ILicenseManager instance
	 */
	public static ILicenseManager getInstance(Context context) {
        // A configured manager is preferred. Otherwise a new LicenseManager is made on each call,
        // so a binding made on one instance does not carry over to the next.
        ILicenseManager manager = CommonUtil.getLicenseManager(context);
		if (manager == null) {
			manager = new LicenseManager();
		}
		return manager;
	}

    /**
     * See {@link ILicenseManager#withAsset}
     * @param context the Android context creating this instance
     * @return a ILicenseManager instance
     */
    public static ILicenseManager buildWithAsset(Context context, IAsset asset) {
        return getInstance(context).withAsset(asset);
    }

    /**
     * See {@link ILicenseManager#withAssetId}
     * @param context the Android context creating this instance
     * @return a ILicenseManager instance
     */
    public static ILicenseManager  buildWithAssetId(Context context, String assetId) {
        return getInstance(context).withAssetId(assetId);
    }

    /**
     * See {@link ILicenseManager#withAsset}
     * @return a ILicenseManager instance
     */
    @Override
	public ILicenseManager withAsset(IAsset asset) {
		// The asset must not be null: it is stored first, and then getAssetId is called on it.
		this.mAsset = asset;
        return withAssetId(this.mAsset.getAssetId());
	}

    /**
     * See {@link ILicenseManager#withAssetId}
     * @return a ILicenseManager instance
     */
	@Override
	public ILicenseManager withAssetId(String assetId) {
        // mAsset is kept only while it matches the given asset id. Otherwise it is cleared, so keys
        // are stored and found under the new asset id.
        if (mAsset != null && !TextUtils.equals(mAsset.getAssetId(), assetId)) {
            this.mAsset = null;
        }
        this.mAssetId = assetId;
        return this;
	}

    protected IAsset mAsset = null;
	protected String mAssetId = null;

    /**
     * See {@link ILicenseManager#getLicenseAcquistionUrl()}
     * must be overriden to return an actual value.
     * @throws UnImplementedException if not overridden
     * @return the licensing server url
     */
	@Override
	public String getLicenseAcquistionUrl() {
		// The base class has no server URL. executeKeyRequest reaches this only when the request
		// carries no default URL.
		throw new UnImplementedException("getLicenseAcquistionUrl must return the licensing server url.");
	}

    /**
     * See {@link ILicenseManager#executeKeyRequest}
     */
    @Override
	@TargetApi(18)
	public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request)
			throws IOException {
		// The URL supplied by the key request takes precedence. The overridable acquisition URL is
		// used only when that one is empty.
		String url = request.getDefaultUrl();
		if (TextUtils.isEmpty(url)) {
			url = getLicenseAcquistionUrl();
		}
	    CnCLogger.Log.d("executeKeyRequest " + url + " , uuid:" + uuid.toString());
		return postLicenseRequest(url, request.getData(), getKeyRequestProperties());
	}

    /**
     * See {@link ILicenseManager#executeProvisionRequest(UUID, MediaDrm.ProvisionRequest)}
     */
    @TargetApi(18)
    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
        // The signed request is sent as text in the URL, decoded with the platform default
        // charset. The POST body is empty and no request properties are sent.
        StringBuilder sb = new StringBuilder();
        sb.append(request.getDefaultUrl());
        sb.append("&signedRequest=");
        sb.append(new String(request.getData()));
        String url = sb.toString();
        CnCLogger.Log.d("executeProvisionRequest " + url + " , uuid:" + uuid.toString());
        return postLicenseRequest(url, new byte[0], null);
    }

    /**
     * See {@link ILicenseManager#getKeyRequestProperties}
     *
     * @return the key request properties to be included in the license request
     */
    @Override
    public Map<String, String> getKeyRequestProperties() {
        // singletonMap is immutable. A caller that adds headers to the returned map gets
        // UnsupportedOperationException, so overrides should return their own map.
        return Collections.singletonMap("Content-Type", "application/octet-stream");

    }

    /**
     * See {@link ILicenseManager#supportedLicenseFlags()}
     *
     * @return the supported license flags
     */
    @Override
    public int supportedLicenseFlags() {
        return ILicenseManager.WIDEVINE_LICENSE_FLAG;
    }

    /**
     * See {@link ILicenseManager#saveKey}
     *
     * @param context    the Application context
     * @param keysetId   the cache id of the associated key
     * @param keysetBuffer  key to save
     * @return  true if success
     */
    @Override
    public boolean saveKey(Context context, String keysetId, byte[] keysetBuffer) {
        return saveKeyRecord(context, keysetId, keysetBuffer);
    }

    /**
     * See {@link ILicenseManager#getKey}
     *
     * @return the stored key
     */
    @Override
    public byte[] getKey( Context context,  String keysetId){
        return fetchKeyRecord(context, keysetId);
    }

    @Override
    public List<byte[]> getKeys(Context context) {
        return fetchAllKeyRecords(context);
    }
    
    /**
     * Helper to return the uuid of the current asset for this manager
     * @return  uuid.
     */
	private String currentAssetUuid()
	{
        // Keys are stored under the bound asset's uuid when an IAsset was given, but under the raw
        // asset id when only an id was given. Keys saved one way are not found under the other key
        // unless the two strings match.
        return mAsset != null ? mAsset.getUuid() : mAssetId != null ? mAssetId : null;
	}
	
	/**
     * See {@link ILicenseManager#removeKey}
     * 
     * @param keysetId     the cache id of the key to remove.
     */
    @Override
    public void removeKey(Context context, String keysetId){
        deleteKeyRecord(context, keysetId);
    }
    
    /**
     * See {@link ILicenseManager#removeKeys}
     *
     * @param context      the Application context
     */
    @Override
    public void removeKeys(Context context) {
        deleteKeyRecords(context, false);
    }
    
    /**
     * See {@link ILicenseManager#removeAllKeys(Context)}
     *
     * @param context      the Application context
     */
    @Override
    public void removeAllKeys(Context context) {
        deleteKeyRecords(context, true);    
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Two uppercase characters per byte, high nibble first. For example, {0x0A, (byte) 0xFF} gives
    // "0AFF". Throws NullPointerException for a null array.
    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2]; // Each byte has two hex characters (nibbles)
        for (int j = 0; j < bytes.length; j++) {
            // The mask is needed because Java bytes are signed. Without it, (byte) 0xFF becomes
            // -1, and -1 >>> 4 indexes far outside HEX_DIGITS.
            int v = bytes[j] & 0xFF; // Cast bytes[j] to int, treating as unsigned value
            hexChars[j * 2] = HEX_DIGITS[v >>> 4]; // Select hex digit for higher nibble
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F]; // Select hex digit for lower nibble
        }
        return new String(hexChars);
    }

    private byte[] postLicenseRequest(String url, byte[] bytesToPost, Map<String, String> requestProperties) throws IOException {
		return Util.executePost(url, bytesToPost, requestProperties);
	}

    // Returns false for an empty authority, an empty cacheId, no bound asset, a null insert result
    // or any Throwable. A null key fails in the Base64 call and ends up here as false.
    private boolean saveKeyRecord(final Context context, final String cacheId, final byte[] key)
    {
        String authority = CommonUtil.getAuthority(context);
        if(TextUtils.isEmpty(authority))
        {
            CnCLogger.Log.e("Cannot save without authority");
            return false;
        }
        if (TextUtils.isEmpty(cacheId)) {
            CnCLogger.Log.e("Cannot save without cacheId");
            return false;
        }
        String assetUuid = currentAssetUuid();
        if (assetUuid != null) {
            try {
                // NO_WRAP keeps the text on one line. The fetch methods decode with the same flag,
                // so both sides must change together.
                String keyData = Base64.encodeToString(key, Base64.NO_WRAP);
                CnCLogger.Log.d("Saving " + toHex(key) + " as " + keyData +
                        " for " + assetUuid + " : " + cacheId);
                final ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("uuid", assetUuid);
                values.put("key", keyData);
                values.put("cache_id", cacheId);
                Uri uri = resolver.insert(licenseUri(authority), values);
                if (uri == null) {
                    CnCLogger.Log.e("save failed for " + assetUuid + " with " + keyData);
                    return false;
                }
            } catch (Throwable e) {
                CnCLogger.Log.e("save failed for " + assetUuid + " : " + e);
                return false;
            }
            return true;
        }
        else
        {
            CnCLogger.Log.w("asset or assetId not set");
            return false;
        }
    }

    // The lookup filters on cache_id only, across all assets, and takes the first matching row. A
    // miss returns null. A malformed stored Base64 value throws IllegalArgumentException, since
    // there is no catch.
    private byte[] fetchKeyRecord(final Context context, final String cacheId) {
        if (TextUtils.isEmpty(cacheId)) {
            CnCLogger.Log.e("Cannot retrieve without cacheId");
            return null;
        }
        Cursor cursor = null;
        byte[] res = null;
        String authority = CommonUtil.getAuthority(context);
        if(TextUtils.isEmpty(authority))
        {
            CnCLogger.Log.e("Cannot retrieve without authority");
            return null;
        }
        try {
            final ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(licenseUri(authority),
                    new String[]{"key"},
                    "cache_id=?",
                    new String[]{cacheId},
                    null);
            // look for this cache id
            if (cursor != null && cursor.moveToFirst()) {
                String key = cursor.getString(cursor.getColumnIndex("key"));
                res = Base64.decode(key, Base64.NO_WRAP);
		        CnCLogger.Log.d("fetchd " + toHex(res) + " as " + key +
                        " for " + cacheId);
            } else {
                if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG))
                {
                    // dump the stored keys for debugging
                    CnCLogger.Log.d("fetch failed for " + currentAssetUuid()
                    + " with cacheID " + cacheId + " db content:");
                    // The first cursor is closed before the variable is reused. The finally block
                    // closes only the cursor assigned last.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    cursor = resolver.query(licenseUri(authority), null, null, null, null);
                    while (cursor != null && cursor.moveToNext()) {
                        int keyColumn = cursor.getColumnIndex("key");
                        int cacheColumn = cursor.getColumnIndex("cache_id");
                        int uuidColumn = cursor.getColumnIndex("uuid");
                        String key = cursor.getString(keyColumn);
                        byte[] asBytes = Base64.decode(key, Base64.NO_WRAP);
                        String cache = cursor.getString(cacheColumn);
                        CnCLogger.Log.d(cursor.getString(uuidColumn) + " , "
                                + key + " , " + toHex(asBytes) + " , " + cache);
                        if (cache != null && cache.equalsIgnoreCase(cacheId)) {
                            CnCLogger.Log.d("FOUND CACHE ID !!");
                        }
                    }
                }
                else
                {
                    CnCLogger.Log.w("fetch failed for " + currentAssetUuid()
                              + " with cacheID " + cacheId);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return res;
    }

    // Never returns null. Any failure, including a missing authority or an unbound asset, yields
    // an empty or partial list.
    private List<byte[]> fetchAllKeyRecords(final Context context) {
        List<byte[]> result = new ArrayList<>();
        String authority = CommonUtil.getAuthority(context);
        if(TextUtils.isEmpty(authority))
        {
            CnCLogger.Log.e("Cannot retrieve without authority");
            return result;
        }
        String assetUuid = currentAssetUuid();
        if (assetUuid != null) {
            Cursor cursor = null;
            try {
                final ContentResolver resolver = context.getContentResolver();
                // The asset uuid narrows the query twice: in the URI path and in the selection.
                cursor = resolver.query(licenseUriForUuid(authority, assetUuid),
                        new String[] { "key" },
                        "uuid=?",
                        new String[] { assetUuid },
                        null);
                if (cursor != null) {
                    int keyColumn = cursor.getColumnIndex("key");
                    while (cursor.moveToNext()) {
                        String key = cursor.getString(keyColumn);
                        byte[] res = Base64.decode(key, Base64.NO_WRAP);
                        CnCLogger.Log.d( "fetchd " + toHex(res) + " as " + key +
                                " for " + assetUuid );
                        result.add(res);
                    }
                }
            } catch (Exception e) {
                CnCLogger.Log.e("problem retrieving keys.", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        else
        {
            CnCLogger.Log.w("getKeys asset or assetId not set");
        }
        return result;
    }

    // The delete is matched by cache_id alone, so a shared cache id removes rows for every asset.
    private void deleteKeyRecord(final Context context, final String cacheId) {
        if (TextUtils.isEmpty(cacheId)) {
            CnCLogger.Log.e("Cannot remove without cacheId");
            return;
        }
        String authority = CommonUtil.getAuthority(context);
        if(TextUtils.isEmpty(authority))
        {
            CnCLogger.Log.e("Cannot remove without authority");
            return;
        }
        final ContentResolver resolver = context.getContentResolver();
        int count = resolver.delete(licenseUri(authority),
                "cache_id=?",
                new String[]{cacheId});
        if (count > 0) {
            CnCLogger.Log.w("deleted " + count + " keys for " + cacheId);
        }
    }

    // With removeAll every license row is deleted. Otherwise only the bound asset's rows are
    // deleted, and with no bound asset nothing is deleted and nothing is logged.
    private void deleteKeyRecords(final Context context, final boolean removeAll) {
        String authority = CommonUtil.getAuthority(context);
        if(TextUtils.isEmpty(authority))
        {
            CnCLogger.Log.e("Cannot remove without authority");
            return;
        }
        int count = 0;
        final ContentResolver resolver = context.getContentResolver();
        if (removeAll) {
            count = resolver.delete(licenseUri(authority), null, null);
            if (count > 0) {
                CnCLogger.Log.w("deleted keys " + count);
            }
        } else {
            String assetUuid = currentAssetUuid();
            if (assetUuid != null) {
                count = resolver.delete(licenseUriForUuid(authority, assetUuid), null, null);
            }
            if (count > 0) {
                CnCLogger.Log.w("deleted " + count + " keys for " + assetUuid);
            }
        }
    }

    private Uri licenseUri(String authority)
    {
        return Uri.parse("content://" +  authority + "/license");
    }
    
    private Uri licenseUriForUuid(String authority, String uuid)
    {
        return Uri.parse("content://" + authority + "/license/uuid/" + uuid);
    }
}
