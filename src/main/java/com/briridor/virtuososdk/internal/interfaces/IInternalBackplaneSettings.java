/*
 * Extends the public backplane settings with setters for URL, keys, user and device identity,
 * download limits and quota, authentication state, push token, application version and license.
 * Each setter returns this interface, so calls can be chained and ended with save(). It also adds
 * getters for the internal values and exposes the Context and authority string the settings use. A
 * startup time can be set, reset and read.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import com.briridor.virtuososdk.client.IBackplaneSettings;

import java.net.URL;

/**
 * internal interface to the backplane settings and modification of those values.
 * @hide
 */
public interface IInternalBackplaneSettings extends IBackplaneSettings {


    /**
     * refresh returns only the public IBackplaneSettings type, while save returns this internal
     * type, so a chain of setters can end with save or continue after it.
     */
    public IBackplaneSettings refresh();
    public IInternalBackplaneSettings save();


    public IInternalBackplaneSettings setURL(URL url);
    public IInternalBackplaneSettings setPublicKey(String publicKey);
    public IInternalBackplaneSettings setPrivateKey(String privateKey);
    public IInternalBackplaneSettings setUserId(String userId);
    public IInternalBackplaneSettings setExternalDeviceId(String externalId);
    public IInternalBackplaneSettings setDownloadEnabled(boolean value);
    public IInternalBackplaneSettings setDeviceId(String deviceId);
    public IInternalBackplaneSettings setMDD(long mdd);
    public IInternalBackplaneSettings setMOFF(long moff);
    public IInternalBackplaneSettings setEAD(long ead);
    public IInternalBackplaneSettings setEAP(long eap);
    public IInternalBackplaneSettings setMPD(long mpd);
	
    public IInternalBackplaneSettings setDeviceNickname(String nickname);
    public IInternalBackplaneSettings setMaxDownloadsPerAccount(long count);
    public IInternalBackplaneSettings setMaxDownloadsPerAsset(long count);
    public IInternalBackplaneSettings setMaxCopiesPerAsset(long count);
    public IInternalBackplaneSettings setUsedDownloadQouta(long quota);
    public IInternalBackplaneSettings setLastAuthentication(long timestamp);
    public IInternalBackplaneSettings setAuthenticationStatus(int status);
    public IInternalBackplaneSettings setDevicePushToken(String token);

    public IInternalBackplaneSettings setApplicationVersion(int version);

    public IInternalBackplaneSettings setLicenseKey(String key);
    public IInternalBackplaneSettings setLicenseSignature(String signature);

    public String getLicenseKey();
    public String getLicenseSignature();
    public int getApplicationVersion();
    public boolean getBackplaneFeatureDisabled();
    public int getBackplaneAuthenticationStatus();
    public String getPublicKey();
    public String getPrivateKey();


    public boolean hasValidSession();
    public long getLastAuthentication();
    public int getAuthenticationStatus();
    public Context context();
    public String authority();

    public long getMDA();
    public long getMAD();
    public long getMAC();
    public boolean checkDownloadPermission();

    /**
     * The startup time has no value argument: setStartupTime and resetStartupTime change it, and
     * getStartupTime reads it as a long.
     */
    public IInternalBackplaneSettings setStartupTime();
    public IInternalBackplaneSettings resetStartupTime();
    public long getStartupTime();

    public IInternalBackplaneSettings setRequirePermissionWhenQueued(boolean requirePermissionWhenQueued);
}
