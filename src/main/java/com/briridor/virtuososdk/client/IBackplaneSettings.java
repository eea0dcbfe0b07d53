package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * The settings and limits the backplane gives this device.
 */
public interface IBackplaneSettings {

    /**
     * @return the push token registered for the device
     */
    public String getDevicePushToken();

    /**
     * @return true if download permission is asked when an asset is queued
     */
    public boolean getRequirePermissionWhenQueued();

    /**
     * @return the backplane URL
     */
    public URL getURL();

    /**
     * @return the user id
     */
    public String getUserId();

    /**
     * @return the external device id the application gave
     */
    public String getExternalDeviceId();

    /**
     * @return the nickname of the device
     */
    public String getDeviceNickname();

    /**
     * @return true if downloads are enabled on the device
     */
    public boolean getDownloadEnabled();

    /**
     * @return the backplane device id
     */
    public String getDeviceId();

    /**
     * @return the downloads used of the account quota
     */
    public int getUsedDownloadQuota();

    /**
     * @return the number of devices that may download (MDD)
     */
    public long getMaxDevicesAllowedForDownload();

    /**
     * @return the longest time the device may stay offline, in seconds (MOFF)
     */
    public long getMaxOffline();

    /**
     * @return the expiry after download, in seconds (EAD)
     */
    public long getExpiryAfterDownload();

    /**
     * @return the expiry after play, in seconds (EAP)
     */
    public long getExpiryAfterPlay();

    /**
     * @return the downloads permitted on the device (MPD)
     */
    public long getMaxPermittedDownloads();

    /**
     * @return the downloads permitted on the account (MDA)
     */
    public long getMaxDownloadsPerAccount();

    /**
     * @return the downloads permitted per asset (MAD)
     */
    public long getMaxDownloadsPerAsset();

    /**
     * @return the copies permitted per asset (MAC)
     */
    public long getMaxCopiesPerAsset();
}
