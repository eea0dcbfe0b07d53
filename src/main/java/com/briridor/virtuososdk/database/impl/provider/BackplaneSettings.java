/*
 * Stores one row of backplane settings for the device in a content provider and exposes them as
 * typed getters and chainable setters. Setters only stage values in the inherited pendingValues,
 * while getters read the loaded values and fall back to fixed defaults until a load has happened.
 * save() first compares staged values against loaded ones, drops unchanged entries and builds a
 * bitmask of what changed. If anything is left, it persists the changes and broadcasts a
 * backplane-updated intent carrying that bitmask. Each instance is shared through a soft-reference
 * cache, and most members are synchronized on it.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IBackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IPersistable;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of Backplane settings.
 */
public class BackplaneSettings extends ProviderPersistable implements IInternalBackplaneSettings
{
    /**
     * Statics for resolving properties in bitmask.
     *
     */
    public static final class FLAGS
    {
        /**
         * Bit values sent in the "flags" extra of the update broadcast: MOFF is 1, MDD 2, EAP 4,
         * EAD 8, MPD 16, DOWNLOAD_ENABLED 32, MDA 64, MAD 128, REQUIRE_PERMISSION_ON_QUEUED 256
         * and MAC 512, with LICENSE_UPDATED and the *_INCREASED bits placed at 23 to 26 so they
         * never overlap the lower ones.
         */
        public static final int MDD = 1<<1;
        public static final int MOFF = 1<<0;
        public static final int EAD = 1<<3;
        public static final int EAP = 1<<2;
        public static final int MPD = 1<<4;
        public static final int DOWNLOAD_ENABLED = 1<<5;
        public static final int LICENSE_UPDATED = 1 << 23;
        public static final int MDA = 1 << 6;
        public static final int MAD = 1 << 7;
        public static final int MAC = 1 << 9;
        public static final int REQUIRE_PERMISSION_ON_QUEUED = 1<<8;
        //MDA, MAD and MAC have ability to indicate increases in the flag fields as well
        public static final int MDA_INCREASED = 1<<24;
        public static final int MAD_INCREASED = 1<<25;
        public static final int MAC_INCREASED = 1<<26;

        private FLAGS() {}
    }
    
    /**
     * Soft reference, so the garbage collector may drop the cached instance under memory pressure;
     * getInstance then builds a fresh one that reloads from the provider.
     */
    private static SoftReference<BackplaneSettings> instanceCache = null;
    
    /**
     * Synchronized on the class so two threads cannot both see an empty cache and create separate
     * instances. The context and authority are only used when a new instance is built; while the
     * cached one is alive it is returned whatever authority is passed.
     */
    public static synchronized BackplaneSettings getInstance(Context c, String authority)
    {
        BackplaneSettings value = null;
        if(instanceCache != null)
        {
            value = instanceCache.get();
        }
        if(value == null)
        {
            value = new BackplaneSettings(c, authority);
            instanceCache = new SoftReference<>(value);
        }
        return value;
    }
    
    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private BackplaneSettings(Context c, String authority)
    {
        super(c, authority);
    }
    
    /**
     * Columns for a {@link BackplaneSettings}.
     * 
     */
    static public final class Columns
    {
        private Columns() {}
        public static final String _ID = "_id"; 
        public static final String MDD = "backplaneMdd";
        public static final String MOFF = "backplaneMoff";
        public static final String EAP = "backplaneEap";
        public static final String EAD = "backplaneEad";
        public static final String DEVICE_IS_DOWNLOAD_ENABLED = "download_enabled";
        public static final String USED_DOWNLOAD_ENABLED_DEVICE_QUOTA = "backplaneUsedMdd";
        public static final String DEVICE_ID = "backplaneDevice";
        public static final String DEVICE_ID_EXTERNAL = "backplaneExternalDevice";
        public static final String DEVICE_USER_ID = "backplaneUser";
        public static final String DEVICE_NICKAME = "backplaneNickname";
        public static final String DEVICE_NOTIFICATION_TOKEN = "propertyRegId";
        public static final String AUTHENTICATION_STATUS = "registration_status";
        public static final String LAST_AUTHENTICATION = "last_authentication";
        public static final String PUBLIC_KEY = "publicKey";
        public static final String PRIVATE_KEY = "privateKey";
        public static final String BASE_URL = "backplaneUrl";
        public static final String BACKPLANE_DISABLED = "disabled";
        public static final String APPLICATION_VERSION = "propertyAppVersion";
        public static final String GCM_SENDER_ID = "propertySenderId";
        public static final String MAX_PERMITTED_DOWNLOADS = "backplaneMpd";
        public static final String MAX_ACCOUNT_DOWNLOADS = "backplaneMda";
        public static final String MAX_ASSET_DOWNLOADS = "backplaneMad";
        public static final String MAX_ASSET_COPIES = "backplaneMca";
        public static final String LICENSE_KEY = "licenseKey";
        public static final String LICENSE_SIGNATURE = "licenseSig";
        public static final String STARTUP_TIME = "startup_time";
        public static final String REQUIRE_PERMISSION_ON_QUEUED = "requirePermisionOnQueued";
        /**
         * Projection used for loading; it lists every column constant above, so a new column must
         * be added here as well as to resetToDefaults.
         */
        private static final String[] getColumnNames ()
        {
            return new String[] { _ID, MDD, MOFF, EAP, EAD, DEVICE_IS_DOWNLOAD_ENABLED, USED_DOWNLOAD_ENABLED_DEVICE_QUOTA, DEVICE_ID, DEVICE_ID_EXTERNAL,
                                  DEVICE_USER_ID, DEVICE_NICKAME, DEVICE_NOTIFICATION_TOKEN, AUTHENTICATION_STATUS, LAST_AUTHENTICATION,
										PUBLIC_KEY, PRIVATE_KEY, BASE_URL, BACKPLANE_DISABLED, APPLICATION_VERSION, GCM_SENDER_ID, MAX_PERMITTED_DOWNLOADS, LICENSE_KEY, LICENSE_SIGNATURE,
                                        MAX_ACCOUNT_DOWNLOADS, MAX_ASSET_DOWNLOADS,
                                        MAX_ASSET_COPIES, STARTUP_TIME, REQUIRE_PERMISSION_ON_QUEUED};
        }  
    }
    
    static Uri buildBackplaneUri(String authority)
    {
        return Uri.parse("content://" + authority + "/backplane");
    }

    /** Whether the backplane is disabled in the manifest, read when the instance is created. */
    private boolean featureDisabled = CommonUtil.getBackplaneIsDisabledInManifest(context);
    
    @Override
    Uri buildUri(String authority)
    {
        return buildBackplaneUri(authority);
    }

    /**
     * Stages a full set of defaults in pendingValues without writing them; nothing reaches the
     * provider until save() runs. Numeric limits use Long.MAX_VALUE for unlimited, and -1 for
     * values not yet received. Most match the fallbacks the getters return before a load.
     */
    @Override
    synchronized void resetToDefaults()
    {
        pendingValues.put(Columns.MDD, -1);
        pendingValues.put(Columns.MOFF, (long)-1);
        pendingValues.put(Columns.EAP, Long.MAX_VALUE);
        pendingValues.put(Columns.EAD, Long.MAX_VALUE);
        // Download-enabled defaults to 1 when the manifest disables the backplane and 0 otherwise,
        // the same value getDownloadEnabled reports before a load.
        pendingValues.put(Columns.DEVICE_IS_DOWNLOAD_ENABLED, CommonUtil.getBackplaneIsDisabledInManifest(context) ? 1 : 0);
        pendingValues.put(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA, -1);
        // The device id comes from the stored or newly created UID, and the nickname starts out as
        // that same id.
        String deviceId = CommonUtil.DeviceUidUtils.getOrSetUid(context);
        pendingValues.put(Columns.DEVICE_ID, deviceId);
        pendingValues.putNull(Columns.DEVICE_USER_ID);
        pendingValues.put(Columns.DEVICE_NICKAME, deviceId);
        pendingValues.putNull(Columns.DEVICE_ID_EXTERNAL);
        pendingValues.putNull(Columns.DEVICE_NOTIFICATION_TOKEN);
        pendingValues.put(Columns.AUTHENTICATION_STATUS, 0);
        pendingValues.put(Columns.LAST_AUTHENTICATION, (long)-1);
        pendingValues.putNull(Columns.PUBLIC_KEY);
        pendingValues.putNull(Columns.PRIVATE_KEY);
        pendingValues.putNull(Columns.BASE_URL);
        pendingValues.put(Columns.BACKPLANE_DISABLED, 0);
        pendingValues.put(Columns.APPLICATION_VERSION, -1);
        pendingValues.putNull(Columns.GCM_SENDER_ID);
        // 100 is the same value getMaxPermittedDownloads returns before a load.
        pendingValues.put(Columns.MAX_PERMITTED_DOWNLOADS, 100);
        pendingValues.put(Columns.MAX_ACCOUNT_DOWNLOADS, Long.MAX_VALUE);
        pendingValues.put(Columns.MAX_ASSET_DOWNLOADS, Long.MAX_VALUE);
        pendingValues.put(Columns.MAX_ASSET_COPIES, Long.MAX_VALUE);
        pendingValues.put(Columns.STARTUP_TIME, 0);
        pendingValues.putNull(Columns.LICENSE_KEY);
        pendingValues.putNull(Columns.LICENSE_SIGNATURE);
        pendingValues.put(Columns.REQUIRE_PERMISSION_ON_QUEUED, 0);
    }

    @Override
    String[] getProjection()
    {
        return Columns.getColumnNames();
    }
    
    /**
     * Loading happens here through refresh(), so the getters only return stored values after this
     * has run.
     */
    @Override
    void initialize()
    {
        refresh();
    }

 
    
    /**
     * Replaces the cached values with the provider's current row and returns this, so a call can
     * be chained straight into a getter.
     */
    @Override
    public IBackplaneSettings refresh()
    {
        this.loadFromProvider();
        return this;
    }

    /**
     * Order matters: computeChangedFlags removes staged entries that equal the loaded values, and
     * sendUpdateBroadcast then skips the write and the broadcast when nothing is left. For
     * example, setting MDD to its current value and saving produces no broadcast.
     */
    @Override
    public synchronized IInternalBackplaneSettings save()
    {
        int flags = computeChangedFlags();
        sendUpdateBroadcast(flags);
        return this;
    }
    
    /**
     * A null URL, or one whose string form is empty, clears the stored base URL instead of storing
     * an empty string.
     */
    @Override
    public synchronized IInternalBackplaneSettings setURL(URL url)
    {
        String cleanUrl = null;
        if (url != null)
        {
            cleanUrl = url.toString();
            if( TextUtils.isEmpty(cleanUrl) )
            {
                cleanUrl = null;
            }
        }
        if (cleanUrl != null)
        {
            pendingValues.put(BackplaneSettings.Columns.BASE_URL, cleanUrl);
        }
        else
        {
            pendingValues.putNull(BackplaneSettings.Columns.BASE_URL);
        }
        
        return this;
    }
    
    /**
     * Like the other string setters in this class, an empty or null value is stored as SQL NULL,
     * so the matching getter later returns null rather than "".
     */
    @Override
    public synchronized IInternalBackplaneSettings setPublicKey(String s)
    {
		if (!TextUtils.isEmpty(s))
        {
            pendingValues.put(Columns.PUBLIC_KEY, s);
        }
        else
        {
            pendingValues.putNull(Columns.PUBLIC_KEY);
        }
        return this;
    }
    
    @Override
    public synchronized IInternalBackplaneSettings setPrivateKey(String s)
    {
		if (!TextUtils.isEmpty(s))
        {
            pendingValues.put(Columns.PRIVATE_KEY, s);
        }
        else
        {
            pendingValues.putNull(Columns.PRIVATE_KEY);
        }
        return this;
    }

    @Override
	public synchronized IInternalBackplaneSettings setUserId(String s)
    {
        if (!TextUtils.isEmpty(s))
        {
            pendingValues.put(Columns.DEVICE_USER_ID, s);
        }
        else
        {
            pendingValues.putNull(Columns.DEVICE_USER_ID);
        }
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setExternalDeviceId(String s)
    {
        if (!TextUtils.isEmpty(s))
        {
            pendingValues.put(Columns.DEVICE_ID_EXTERNAL, s);
        }
        else
        {
            pendingValues.putNull(Columns.DEVICE_ID_EXTERNAL);
        }
        return this;
    }

    /**
     * Unlike the other string setters, an empty nickname is not cleared but replaced by the device
     * id.
     */
    @Override
    public synchronized IInternalBackplaneSettings setDeviceNickname(String s)
    {
        if (!TextUtils.isEmpty(s))
        {
            pendingValues.put(Columns.DEVICE_NICKAME, s);
        }
        else
        {
            // getDeviceId reads the loaded value, so before a load this stages a null nickname.
            pendingValues.put(Columns.DEVICE_NICKAME, this.getDeviceId());
        }
        return this;
    }

    /**
     * Any negative value means no limit and is stored as Long.MAX_VALUE; getMaxDownloadsPerAccount
     * maps that back to -1. For example, setMaxDownloadsPerAccount(-5) stores MAX_VALUE and the
     * getter then returns -1, while 5 is stored and returned unchanged.
     */
    @Override
    public synchronized IInternalBackplaneSettings setMaxDownloadsPerAccount(long mda) {
        if (mda < 0)
        {
            mda = Long.MAX_VALUE;
        }
        this.pendingValues.put(BackplaneSettings.Columns.MAX_ACCOUNT_DOWNLOADS, mda);
        return this;
    }

    /**
     * Same negative-to-unlimited rule as setMaxDownloadsPerAccount, for the per-asset download
     * limit.
     */
    @Override
    public synchronized IInternalBackplaneSettings setMaxDownloadsPerAsset(long mad) {
        if (mad < 0)
        {
            mad = Long.MAX_VALUE;
        }
        this.pendingValues.put(BackplaneSettings.Columns.MAX_ASSET_DOWNLOADS, mad);
        return this;
    }

    /**
     * Same negative-to-unlimited rule as setMaxDownloadsPerAccount, for the per-asset copy limit.
     */
    @Override
    public synchronized IInternalBackplaneSettings setMaxCopiesPerAsset(long mac) {
        if (mac < 0)
        {
            mac = Long.MAX_VALUE;
        }
        this.pendingValues.put(BackplaneSettings.Columns.MAX_ASSET_COPIES, mac);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setDownloadEnabled(boolean b) {
        this.pendingValues.put(BackplaneSettings.Columns.DEVICE_IS_DOWNLOAD_ENABLED, b ? 1 : 0);
        return this;
    }

    /**
     * Rejects null or empty ids with IllegalArgumentException before anything is staged, so the
     * stored device id is never cleared through this setter.
     */
    @Override
    public synchronized IInternalBackplaneSettings setDeviceId(String id) {
        if (TextUtils.isEmpty(id))
        {
            throw new IllegalArgumentException("device id cannot be empty.");
        }
        this.pendingValues.put(BackplaneSettings.Columns.DEVICE_ID, id);
        return this;
    }

    /**
     * The long setters from here to setApplicationVersion stage the value as given, with no range
     * checks or translation.
     */
    @Override
    public synchronized IInternalBackplaneSettings setMDD(long mdd) {
        this.pendingValues.put(BackplaneSettings.Columns.MDD, mdd);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setMOFF(long moff) {
        this.pendingValues.put(BackplaneSettings.Columns.MOFF, moff);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setEAD(long ead) {
        this.pendingValues.put(BackplaneSettings.Columns.EAD, ead);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setEAP(long eap) {
        this.pendingValues.put(BackplaneSettings.Columns.EAP, eap);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setMPD(long mpd) {
        this.pendingValues.put(BackplaneSettings.Columns.MAX_PERMITTED_DOWNLOADS, mpd);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setUsedDownloadQouta(long mpd) {
        this.pendingValues.put(BackplaneSettings.Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA, mpd);
        return this;
    }

    /**
     * The first recorded authentication also stamps the startup time. The check reads the loaded
     * startup time, not a staged one, so it applies when the stored value is 0 or less.
     */
    @Override
    public synchronized IInternalBackplaneSettings setLastAuthentication(long authTime) {
        if(getStartupTime() <= 0)
        {
            setStartupTime();
        }
        this.pendingValues.put(BackplaneSettings.Columns.LAST_AUTHENTICATION, authTime);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setAuthenticationStatus(int status) {
        this.pendingValues.put(BackplaneSettings.Columns.AUTHENTICATION_STATUS, status);
        return this;
    }

    /**
     * An empty or null token clears the column so getDevicePushToken returns null.
     */
    @Override
    public synchronized IInternalBackplaneSettings setDevicePushToken(String token) {
        if(TextUtils.isEmpty(token))
        {
            this.pendingValues.putNull(BackplaneSettings.Columns.DEVICE_NOTIFICATION_TOKEN);
        }
        else {
            this.pendingValues.put(BackplaneSettings.Columns.DEVICE_NOTIFICATION_TOKEN, token);
        }
        return this;
    }

    /**
     * Unlike the plain setters, this one clears the token and saves at once, so the change is
     * persisted and broadcast in one call.
     */
    public synchronized void resetDevicePushToken()
    {
        this.setDevicePushToken(null).save();
    }

    @Override
    public synchronized IInternalBackplaneSettings setApplicationVersion(int versionCode) {
        this.pendingValues.put(BackplaneSettings.Columns.APPLICATION_VERSION, versionCode);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setLicenseKey(String licenseKey) 
	{
        if(TextUtils.isEmpty(licenseKey))
        {
            this.pendingValues.putNull(BackplaneSettings.Columns.LICENSE_KEY);
        }
        else
        {
            this.pendingValues.put(BackplaneSettings.Columns.LICENSE_KEY, licenseKey);
        }
        return this;
    }
    
    @Override
    public synchronized IInternalBackplaneSettings setLicenseSignature(String signature) 
	{
        if(TextUtils.isEmpty(signature))
        {
            this.pendingValues.putNull(BackplaneSettings.Columns.LICENSE_SIGNATURE);
        }
        else
        {
            this.pendingValues.put(BackplaneSettings.Columns.LICENSE_SIGNATURE, signature);
        }
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setRequirePermissionWhenQueued(boolean value) {
        this.pendingValues.put(BackplaneSettings.Columns.REQUIRE_PERMISSION_ON_QUEUED,
                               value ? 1 : 0
        );
        return this;
    }

    /**
     * Each getter below returns the loaded column when isLoaded() is true, and otherwise a fixed
     * fallback: null for strings, and -1, 0, 100 or Long.MAX_VALUE for numbers.
     */
    @Override
    public synchronized String getLicenseKey()
    {
        return isLoaded() ? values.getAsString(Columns.LICENSE_KEY) : null;
    }

    @Override
    public synchronized String getLicenseSignature()
    {
        return isLoaded() ? values.getAsString(Columns.LICENSE_SIGNATURE) : null;
    }
    
    @Override
    public synchronized int getApplicationVersion()
    {
        return isLoaded() ? values.getAsInteger(Columns.APPLICATION_VERSION) : 0;
    }

    @Override
    public synchronized String getDevicePushToken()
    {
        return isLoaded() ? values.getAsString(Columns.DEVICE_NOTIFICATION_TOKEN) : null;
    }

    /**
     * Reads the manifest flag captured when the instance was built, not the BACKPLANE_DISABLED
     * column.
     */
    @Override
    public synchronized boolean getBackplaneFeatureDisabled()
    {
        return this.featureDisabled;
    }

    /**
     * The stored integer is treated as true only when it is exactly 1; before a load the answer is
     * false.
     */
    @Override
    public boolean getRequirePermissionWhenQueued() {
        return isLoaded() ? values.getAsInteger(Columns.REQUIRE_PERMISSION_ON_QUEUED) == 1 : false;
    }

    /**
     * Turns the stored string back into a URL; an empty, absent or unparsable value gives null.
     */
    @Override
    public synchronized URL getURL()
    {
        String cleanUrl = isLoaded() ? values.getAsString(BackplaneSettings.Columns.BASE_URL) : null;
        if (!TextUtils.isEmpty(cleanUrl))
        {
            try
            {
                return new URL(cleanUrl);
            }
            catch (MalformedURLException e)
            {
                // A malformed stored URL is logged at debug level and reported as null instead of
                // being thrown to the caller.
                CnCLogger.Log.d("This exception has been gracefully handled.  Logging here for tracking purposes.", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public synchronized String getUserId()
    {
        return isLoaded() ? values.getAsString(BackplaneSettings.Columns.DEVICE_USER_ID) : null;
    }

    @Override
    public synchronized String getExternalDeviceId()
    {
        return isLoaded() ? values.getAsString(BackplaneSettings.Columns.DEVICE_ID_EXTERNAL) : null;
    }

    @Override
    public synchronized String getDeviceNickname()
    {
        return isLoaded() ? values.getAsString(BackplaneSettings.Columns.DEVICE_NICKAME) : null;
    }

    @Override
    public synchronized String getPublicKey()
    {
        return isLoaded() ? values.getAsString(BackplaneSettings.Columns.PUBLIC_KEY) : null;
    }

    @Override
    public synchronized String getPrivateKey()
    {
        return isLoaded() ? values.getAsString(BackplaneSettings.Columns.PRIVATE_KEY) : null;
    }

    @Override
    public synchronized boolean getDownloadEnabled()
    {
        // When loaded, downloads count as enabled only if the column is 1. Before a load, the
        // manifest's backplane-disabled flag is used instead, the same value resetToDefaults
        // stages.
        return (isLoaded() && values.getAsInteger(BackplaneSettings.Columns.DEVICE_IS_DOWNLOAD_ENABLED) == 1) || (!isLoaded() && CommonUtil.getBackplaneIsDisabledInManifest(context));
    }

    @Override
    public synchronized String getDeviceId()
    {
        return isLoaded() ? values.getAsString(BackplaneSettings.Columns.DEVICE_ID) : null;
    }

    @Override
    public synchronized int getUsedDownloadQuota()
    {
        return isLoaded() ? values.getAsInteger(BackplaneSettings.Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA) : -1;
    }

    @Override
    public synchronized long getLastAuthentication()
    {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.LAST_AUTHENTICATION) : -1;
    }

    @Override
    public synchronized long getMaxDevicesAllowedForDownload()
    {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.MDD) : -1;
    }

    @Override
    public synchronized long getMaxOffline()
    {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.MOFF) : -1;
    }

    @Override
    public synchronized long getExpiryAfterDownload()
    {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.EAD) : Long.MAX_VALUE;
    }

    @Override
    public synchronized long getExpiryAfterPlay()
    {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.EAP) : Long.MAX_VALUE;
    }

    @Override
    public synchronized long getMaxPermittedDownloads()
    {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.MAX_PERMITTED_DOWNLOADS) : 100;
    }

    /**
     * Translates the internal unlimited marker Long.MAX_VALUE into -1 for callers; use getMDA when
     * the raw stored value is needed.
     */
    @Override
    public synchronized long getMaxDownloadsPerAccount() {
        long mda = getMDA();
        if( mda == Long.MAX_VALUE)
        {
            mda = -1;
        }
        return mda;
    }

    /**
     * Same MAX_VALUE-to-minus-one translation as getMaxDownloadsPerAccount, over getMAD.
     */
    @Override
    public synchronized long getMaxDownloadsPerAsset() {
        long mad = getMAD();
        if( mad == Long.MAX_VALUE)
        {
            mad = -1;
        }
        return mad;
    }

    /**
     * Same MAX_VALUE-to-minus-one translation as getMaxDownloadsPerAccount, over getMAC.
     */
    @Override
    public synchronized long getMaxCopiesPerAsset() {
        long mac = getMAC();
        if( mac == Long.MAX_VALUE)
        {
            mac = -1;
        }
        return mac;
    }

    /**
     * Gets the authentication status of the device.
     * @return the authentication status for this device, 0 if not present.
     */

    @Override
    public synchronized int getAuthenticationStatus() {
        // Negative stored statuses are clamped to 0, so callers only ever see 0 or a positive
        // status.
        int status = getBackplaneAuthenticationStatus();
        if( status < 0 )
        {
            status = 0;
        }
        return status;
    }

    /**
     * Gets the Context.
     * @return the Context for this settings object.
     */

    @Override
    public Context context() {
        return this.context;
    }

    /**
     * Gets the authority associated with this provider.
     * @return the authority for these settings.
     */

    @Override
    public String authority() {
        return this.authority;
    }


    // Long.MAX_VALUE means no limit is set
    @Override
    public synchronized long getMDA()
    {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.MAX_ACCOUNT_DOWNLOADS) : Long.MAX_VALUE;
    }
    
    @Override
    public synchronized long getMAD()
    {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.MAX_ASSET_DOWNLOADS) : Long.MAX_VALUE;
    }
    
    @Override
    public synchronized long getMAC()
    {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.MAX_ASSET_COPIES) : Long.MAX_VALUE;
    }

    /**
     * True as soon as any of the account, asset-download or asset-copy limits is set, that is,
     * below the Long.MAX_VALUE marker. When all three are unlimited, no permission check is
     * needed.
     */
    @Override
    public synchronized boolean checkDownloadPermission()
    {
        return getMDA() < Long.MAX_VALUE ||
               getMAD() < Long.MAX_VALUE ||
               getMAC() < Long.MAX_VALUE;
    }

    /**
     * Stages the current time in seconds from the shared clock, reloading it first if needed; it
     * is written only on the next save.
     */
    @Override
    public IInternalBackplaneSettings setStartupTime() {
        pendingValues.put(BackplaneSettings.Columns.STARTUP_TIME, VirtuosoClock.getInstance(context, authority).reloadIfNeeded().timeInSeconds());
        return this;
    }

    /**
     * Stages 0, which makes the next setLastAuthentication stamp a fresh startup time once this
     * has been saved and reloaded.
     */
    @Override
    public IInternalBackplaneSettings resetStartupTime() {
        pendingValues.put(BackplaneSettings.Columns.STARTUP_TIME, 0);
        return this;
    }

    @Override
    public long getStartupTime() {
        return isLoaded() ? values.getAsLong(BackplaneSettings.Columns.STARTUP_TIME) : 0;
    }

    /**
     * Raw stored status before the clamping done by getAuthenticationStatus. A stored 3 with no
     * recorded authentication (last time 0 or less) is reported as 0.
     */
    @Override
    public synchronized int getBackplaneAuthenticationStatus() {
        int authStatus = isLoaded() ? values.getAsInteger(BackplaneSettings.Columns.AUTHENTICATION_STATUS) : 0;
        // status 3 (invalid license) only counts once the device has authenticated
        if(3 == authStatus && getLastAuthentication() <= 0)
        {
            authStatus = 0;
        }
        return authStatus;
    }

    /**
     * Checks the session and stores the resulting status:
     * 1 when valid, 2 when the offline period has expired, 3 when the license is invalid.
     */
    @Override
    public synchronized boolean hasValidSession() {
        // Any status below 1 means the device never authenticated, so the session is invalid and
        // the stored status is left as it is.
        if(getAuthenticationStatus() < 1)
        {
            return false;
        }
        // Both values are in seconds: setAuthenticated stores clock seconds, and now is derived
        // from milliseconds divided by 1000.
        long auth = getLastAuthentication();
        long maxOff = getMaxOffline();
        long now = System.currentTimeMillis() / 1000;
        // The license check runs first, so an invalid license wins over an expired offline period
        // and stores status 3.
        if(new CommonUtil.LicenseVerifier(this, 
                                          new RegistryInstance(context.getContentResolver(), authority)
                ).verify().getLicenseState().getError() != 0)
        {
            // Saving only when the status differs avoids a provider write and a broadcast on every
            // call.
            if(3 != getAuthenticationStatus())
            {
                setAuthenticationStatus(3).save();
            }
            return false;
        }
        // A max-offline of 0 or less means no limit. For example, with last authentication at
        // 1000, max offline 3600 and now 5000, 5000 > 4600, so the session has expired and status
        // 2 is stored.
        if(maxOff > 0 && now > (maxOff + auth))
        {
            if(2 != getAuthenticationStatus())
            {
                setAuthenticationStatus(2).save();
            }
            return false;
        }
        // Reaching here means a valid license and an unexpired offline window, so status 1 is
        // stored if it was not already.
        if(1 != getAuthenticationStatus())
        {
            setAuthenticationStatus(1).save();
        }
        return true;
    }

    /**
     * Persisting simply runs save(), with the same pruning and broadcast.
     */
    @Override
    public void persist() {
            save();
    }

    /**
     * Only stages the defaults; a later save() is needed to write and broadcast them.
     */
    @Override
    public synchronized IPersistable reset() {
        resetToDefaults();
        return this;
    }

    /**
     * Records the current clock time as the last authentication, which also sets the startup time
     * if none is stored. It then marks the status as 1 and saves all of these in one write.
     */
    public synchronized void setAuthenticated()
    {
        setLastAuthentication(VirtuosoClock.getInstance(context, authority).reloadIfNeeded().timeInSeconds())
                .setAuthenticationStatus(1).save();
    }

    /**
     * Same as setAuthenticated but stores status 3. Because a last-authentication time is now
     * recorded, getBackplaneAuthenticationStatus reports the 3 instead of masking it to 0.
     */
    public synchronized void setAuthenticatedWithInvalidLicense()
    {
        setLastAuthentication(VirtuosoClock.getInstance(context, authority).reloadIfNeeded().timeInSeconds())
                .setAuthenticationStatus(3).save();
    }

    /**
     * Changes only the status and saves it; the last-authentication time is left as stored.
     */
    public synchronized IInternalBackplaneSettings setInvalidLicense()
    {
        return setAuthenticationStatus(3).save();
    }
    
    /**
     * Private helper method to compute the update flags for the intent broadcasts based on 
     * added changes to the ContentValues.
     * @return int 
     */
    private synchronized int computeChangedFlags()
    {
        // Starts at 0 so a save with no flagged change still broadcasts flags 0 if unflagged
        // columns, such as the device id, changed.
        int intentFlags = 0;
        // Each numeric block follows one pattern: when a staged value differs from the loaded
        // getter's value, it raises the matching bit, and when it is equal, the entry is dropped
        // so it is neither written nor counted.
        if(pendingValues.containsKey(Columns.MDD))
        {
            if(pendingValues.getAsLong(Columns.MDD) != this.getMaxDevicesAllowedForDownload())
            {
                intentFlags |= FLAGS.MDD;
            }
            else
            {
                pendingValues.remove(Columns.MDD);
            }
        }
        if(pendingValues.containsKey(Columns.MOFF))
        {
            if(pendingValues.getAsLong(Columns.MOFF) != this.getMaxOffline())
            {
                intentFlags |= FLAGS.MOFF;
            }
            else
            {
                pendingValues.remove(Columns.MOFF);
            }
        }
        // The limit blocks also report direction. Moving MDA from 10 to 20 sets MDA and
        // MDA_INCREASED, which is 64 | (1 << 24). Moving it to unlimited also counts as an
        // increase, because unlimited is stored as Long.MAX_VALUE.
        if(pendingValues.containsKey(Columns.MAX_ACCOUNT_DOWNLOADS))
        {
            // getMDA returns the raw stored value, so this comparison is against Long.MAX_VALUE
            // rather than the -1 seen through getMaxDownloadsPerAccount.
            long original = getMDA();
            long pending = pendingValues.getAsLong(Columns.MAX_ACCOUNT_DOWNLOADS);
            if(pending != original)
            {
                if(pending > original)
                {
                    intentFlags |= FLAGS.MDA_INCREASED;
                }
                intentFlags |= FLAGS.MDA;
            }
            else
            {
                pendingValues.remove(Columns.MAX_ACCOUNT_DOWNLOADS);
            }
        }
        if(pendingValues.containsKey(Columns.MAX_ASSET_DOWNLOADS))
        {
            long original = getMAD();
            long pending = pendingValues.getAsLong(Columns.MAX_ASSET_DOWNLOADS);
            if(pending != original)
            {
                if(pending > original)
                {
                    intentFlags |= FLAGS.MAD_INCREASED;
                }
                intentFlags |= FLAGS.MAD;
            }
            else
            {
                pendingValues.remove(Columns.MAX_ASSET_DOWNLOADS);
            }
        }
        if(pendingValues.containsKey(Columns.MAX_ASSET_COPIES))
        {
            long original = getMAC();
            long pending = pendingValues.getAsLong(Columns.MAX_ASSET_COPIES);
            if(pending != original)
            {
                if(pending > original)
                {
                    intentFlags |= FLAGS.MAC_INCREASED;
                }
                intentFlags |= FLAGS.MAC;
            }
        }
        else
        {
            pendingValues.remove(Columns.MAX_ASSET_COPIES);
        }
        if(pendingValues.containsKey(Columns.EAD))
        {
            if(pendingValues.getAsLong(Columns.EAD) != this.getExpiryAfterDownload())
            {
                intentFlags |= FLAGS.EAD;
            }
            else
            {
                pendingValues.remove(Columns.EAD);
            }
        }
        if(pendingValues.containsKey(Columns.EAP))
        {
            if(pendingValues.getAsLong(Columns.EAP) != this.getExpiryAfterPlay())
            {
                intentFlags |= FLAGS.EAP;
            }
            else
            {
                pendingValues.remove(Columns.EAP);
            }
        }
        if(pendingValues.containsKey(Columns.MAX_PERMITTED_DOWNLOADS))
        {
            if(pendingValues.getAsLong(Columns.MAX_PERMITTED_DOWNLOADS) != this.getMaxPermittedDownloads())
            {
                intentFlags |= FLAGS.MPD;
            }
            else
            {
                pendingValues.remove(Columns.MAX_PERMITTED_DOWNLOADS);
            }
        }
        // Startup time, authentication status and backplane-disabled changes are kept when they
        // differ but raise no bit; they are only dropped when equal.
        if(pendingValues.containsKey(Columns.STARTUP_TIME))
        {
            if(pendingValues.getAsLong(Columns.STARTUP_TIME) == this.getStartupTime())
            {
                pendingValues.remove(Columns.STARTUP_TIME);
            }
        }
        if(pendingValues.containsKey(Columns.DEVICE_IS_DOWNLOAD_ENABLED))
        {
            if(pendingValues.getAsInteger(Columns.DEVICE_IS_DOWNLOAD_ENABLED) != (this.getDownloadEnabled() ? 1:0))
            {
                intentFlags |= FLAGS.DOWNLOAD_ENABLED;
            }
            else
            {
                pendingValues.remove(Columns.DEVICE_IS_DOWNLOAD_ENABLED);
            }
        }
        // The null-aware comparison covers set, cleared and changed signatures alike; the license
        // key below raises the same LICENSE_UPDATED bit, so receivers cannot tell which of the two
        // changed.
        if(pendingValues.containsKey(Columns.LICENSE_SIGNATURE)) {
            String signature = pendingValues.getAsString(Columns.LICENSE_SIGNATURE);
            String original = this.getLicenseSignature();
            if((signature == null && original != null) || (signature != null && original == null)
                || (signature != null && original != null && !signature.equals(original)))
            {
				intentFlags |= FLAGS.LICENSE_UPDATED;
            }
            else
            {
                pendingValues.remove(Columns.LICENSE_SIGNATURE);
            }
        }
        if(pendingValues.containsKey(Columns.LICENSE_KEY)) {
            String license = pendingValues.getAsString(Columns.LICENSE_KEY);
            String original = this.getLicenseKey();
            if((license == null && original != null) || (license != null && original == null)
                    || (license != null && original != null && !license.equals(original)))
            {
				intentFlags |= FLAGS.LICENSE_UPDATED;
            }
            else
            {
                pendingValues.remove(Columns.LICENSE_KEY);
            }
        }
        // The comparison is against the clamped status from getAuthenticationStatus, so staging 0
        // when the stored value is negative counts as unchanged.
        if(pendingValues.containsKey(Columns.AUTHENTICATION_STATUS))
        {
            if(pendingValues.getAsInteger(Columns.AUTHENTICATION_STATUS) == this.getAuthenticationStatus())
            {
                pendingValues.remove(Columns.AUTHENTICATION_STATUS);
            }
        }
        if(pendingValues.containsKey(Columns.BACKPLANE_DISABLED))
        {
            if(pendingValues.getAsInteger(Columns.BACKPLANE_DISABLED) == (this.getBackplaneFeatureDisabled() ? 1:0))
            {
                pendingValues.remove(Columns.BACKPLANE_DISABLED);
            }
        }
        if(pendingValues.containsKey(Columns.BASE_URL) && this.getURL() != null && pendingValues.getAsString(Columns.BASE_URL) == this.getURL().toString())
        {
            pendingValues.remove(Columns.BASE_URL);
        }
        if(pendingValues.containsKey(Columns.DEVICE_ID) && pendingValues.getAsString(Columns.DEVICE_ID) == this.getDeviceId())
        {
            pendingValues.remove(Columns.DEVICE_ID);
        }
        if(pendingValues.containsKey(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA) && pendingValues.getAsInteger(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA) == this.getUsedDownloadQuota())
        {
            pendingValues.remove(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA);
        }
        if(pendingValues.containsKey(Columns.DEVICE_ID_EXTERNAL) && pendingValues.getAsString(Columns.DEVICE_ID_EXTERNAL) == this.getExternalDeviceId())
        {
            pendingValues.remove(Columns.DEVICE_ID_EXTERNAL);
        }
        if(pendingValues.containsKey(Columns.DEVICE_USER_ID) && pendingValues.getAsString(Columns.DEVICE_USER_ID) == this.getUserId())
        {
            pendingValues.remove(Columns.DEVICE_USER_ID);
        }
        // Null-aware value comparison of the user id: the entry is dropped when both are null or
        // the strings are equal.
        if(pendingValues.containsKey(Columns.DEVICE_USER_ID)) {
            String updatedId = pendingValues.getAsString(Columns.DEVICE_USER_ID);
            String originalId = this.getUserId();
            if((updatedId == null && originalId == null) || (updatedId != null && originalId != null && updatedId.equals(originalId)))
            {
                pendingValues.remove(Columns.DEVICE_USER_ID);
            }
        }
        if(pendingValues.containsKey(Columns.DEVICE_NICKAME) && pendingValues.getAsString(Columns.DEVICE_NICKAME) == this.getDeviceNickname())
        {
            pendingValues.remove(Columns.DEVICE_NICKAME);
        }
        if(pendingValues.containsKey(Columns.DEVICE_NOTIFICATION_TOKEN) && pendingValues.getAsString(Columns.DEVICE_NOTIFICATION_TOKEN) == this.getDevicePushToken())
        {
            pendingValues.remove(Columns.DEVICE_NOTIFICATION_TOKEN);
        }
        if(pendingValues.containsKey(Columns.LAST_AUTHENTICATION) && pendingValues.getAsLong(Columns.LAST_AUTHENTICATION) == this.getLastAuthentication())
        {
            pendingValues.remove(Columns.LAST_AUTHENTICATION);
        }
        if(pendingValues.containsKey(Columns.PUBLIC_KEY) && pendingValues.getAsString(Columns.PUBLIC_KEY) == this.getPublicKey())
        {
            pendingValues.remove(Columns.PUBLIC_KEY);
        }
        if(pendingValues.containsKey(Columns.PRIVATE_KEY) && pendingValues.getAsString(Columns.PRIVATE_KEY) == this.getPrivateKey())
        {
            pendingValues.remove(Columns.PRIVATE_KEY);
        }
        if(pendingValues.containsKey(Columns.APPLICATION_VERSION) && pendingValues.getAsInteger(Columns.APPLICATION_VERSION) == this.getApplicationVersion())
        {
            pendingValues.remove(Columns.APPLICATION_VERSION);
        }
        if(pendingValues.containsKey(Columns.REQUIRE_PERMISSION_ON_QUEUED))
        {
            if(pendingValues.getAsInteger(Columns.REQUIRE_PERMISSION_ON_QUEUED) == 1 != this.getRequirePermissionWhenQueued())
            {
                intentFlags |= FLAGS.REQUIRE_PERMISSION_ON_QUEUED;
            }
        }
        else
        {
            pendingValues.remove(Columns.REQUIRE_PERMISSION_ON_QUEUED);
        }
        return intentFlags;
    }
    
    /**
     * Runs only after computeChangedFlags has pruned pendingValues, so an empty set means nothing
     * changed and neither a write nor a broadcast happens.
     */
    private synchronized void sendUpdateBroadcast(int intentFlags)
    {
        if(pendingValues.size() > 0)
        {
            try {
                // Changes are written before the broadcast, so receivers that reload settings on
                // the intent see the new values.
                persistChanges(context);
                Bundle extras = new Bundle();
                // Receivers get the provider authority and the change bitmask; they must compare
                // the flags against the FLAGS constants to learn what changed.
                extras.putString("com.briridor.virtuososdk.client.pckg", authority);
                extras.putInt("flags", intentFlags);
                // The action name is prefixed with the authority, so only receivers listening for
                // this authority's action get it.
                CommonUtil.Broadcasts.sendBroadcast(this.authority + "." + "virtuoso.intent.action.BACKPLANE_UPDATED", extras, VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
            } catch (Exception e) {
                // Any failure during persist or broadcast is logged and swallowed, so save() still
                // returns normally and the caller is not told the write failed.
                CnCLogger.Log.e("persist exception: ", e);
            }
        }
    }
}
