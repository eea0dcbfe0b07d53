package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * The SDK settings. Setters return this object, so changes chain; {@link #save()} applies them.
 */
public interface ISettings {

    /**
     * Saves the changed settings and tells the SDK of them.
     * @return this settings object
     */
    public ISettings save();

    /**
     * @return the storage the SDK may use, in MB
     */
    public long getMaxStorageAllowed();

    /**
     * @return the battery level below which downloads stop, 0 to 1
     */
    public float getBatteryThreshold();

    /**
     * @return the cellular data quota, in MB; negative for no limit
     */
    public long getCellularDataQuota();

    /**
     * @return the start of the cellular quota period, in seconds
     */
    public long getCellularDataQuotaStart();

    /**
     * @return the folder of downloaded assets, below the SDK's media root
     */
    public String getDestinationPath();

    /**
     * @return the storage to leave free on the device, in MB
     */
    public long getHeadroom();

    /**
     * @return the interval of progress notifications, in milliseconds
     */
    public long getProgressUpdateByTime();

    /**
     * @return the progress step between notifications, in percent
     */
    public int getProgressUpdateByPercent();

    /**
     * @return the number of segments between progress notifications
     */
    public int getProgressUpdatesPerSegment();

    /**
     * @return the request headers sent with every download
     */
    public Bundle getGlobalRequestHeaders();

    /**
     * @return the socket timeout, in milliseconds
     */
    public int getHTTPSocketTimeout();

    /**
     * @return the connection timeout, in milliseconds
     */
    public int getHTTPConnectionTimeout();

    /**
     * @return the segment errors allowed before an asset fails
     */
    public int getMaxPermittedSegmentErrors();

    /**
     * @return the HTTP code that counts as a segment error
     */
    public int getSegmentErrorHttpCode();

    /**
     * @return true if download permission is asked for every download
     */
    public boolean alwaysRequestPermission();

    /**
     * @return the number of parallel download connections
     */
    public int getMaxDownloadConnections();

    /**
     * @return the audio codecs to download
     */
    public String[] getAudioCodecsToDownload();

    /**
     * @return true if subscriptions may delete their assets
     */
    public boolean getCanAutoDeleteForSubscriptions();

    /**
     * @return the bit rate of subscription downloads
     */
    public int getMaxBitrateForSubscriptions();

    /**
     * @return the number of assets kept per subscription
     */
    public int getMaxAssetsForSubscriptions();

    /**
     * @return true if the service notification goes when downloads pause
     */
    public boolean getRemoveNotificationOnPause();

    /**
     * @param maxStorage the storage the SDK may use, in MB
     * @return this settings object
     */
    public ISettings setMaxStorageAllowed(long maxStorage);

    /**
     * @param threshold the battery level below which downloads stop, 0 to 1
     * @return this settings object
     */
    public ISettings setBatteryThreshold(float threshold);

    /**
     * @param quota the cellular data quota, in MB
     * @return this settings object
     */
    public ISettings setCellularDataQuota(long quota);

    /**
     * Starts a new cellular quota period now.
     */
    public ISettings resetCellularDataQuotaStart();

    /**
     * @param path the folder of downloaded assets, below the SDK's media root
     * @return this settings object
     */
    public ISettings setDestinationPath(String path);

    /**
     * @param headroom the storage to leave free on the device, in MB
     * @return this settings object
     */
    public ISettings setHeadroom(long headroom);

    /**
     * @param milliseconds the interval of progress notifications
     * @return this settings object
     */
    public ISettings setProgressUpdateByTime(long milliseconds);

    /**
     * @param percent the progress step between notifications
     * @return this settings object
     */
    public ISettings setProgressUpdateByPercent(int percent);

    /**
     * @param segments the number of segments between progress notifications
     * @return this settings object
     */
    public ISettings setProgressUpdatesPerSegment(int segments);

    /**
     * @param headers the request headers sent with every download
     * @return this settings object
     */
    public ISettings setGlobalRequestHeaders(Bundle headers);

    /**
     * @param timeout the socket timeout, in milliseconds
     * @return this settings object
     */
    public ISettings setHTTPSocketTimeout(int timeout);

    /**
     * @param timeout the connection timeout, in milliseconds
     * @return this settings object
     */
    public ISettings setHTTPConnectionTimeout(int timeout);

    /**
     * @param autoDelete true if subscriptions may delete their assets
     * @return this settings object
     */
    public ISettings setCanAutoDeleteForSubscriptions(boolean autoDelete);

    /**
     * @param max the bit rate of subscription downloads
     * @return this settings object
     */
    public ISettings setMaxBitrateForSubscriptions(int max);

    /**
     * @param max the number of assets kept per subscription
     * @return this settings object
     */
    public ISettings setMaxAssetsForSubscriptions(int max);

    /**
     * @param value true to ask download permission for every download
     * @return this settings object
     */
    public ISettings setAlwaysRequestPermission(boolean value);

    /**
     * @param max the number of parallel download connections
     * @return this settings object
     */
    public ISettings setMaxDownloadConnections(int max);

    /**
     * @param value the segment errors allowed before an asset fails
     * @return this settings object
     */
    public ISettings setMaxPermittedSegmentErrors(int value);

    /**
     * @param value the HTTP code that counts as a segment error
     * @return this settings object
     */
    public ISettings setSegmentErrorHttpCode(int value);

    /**
     * @param codecs the audio codecs to download
     * @return this settings object
     */
    public ISettings setAudioCodecsToDownload(String[] codecs);

    /**
     * @param remove true to remove the service notification when downloads pause
     * @return this settings object
     */
    public ISettings setRemoveNotificationOnPause(boolean remove);

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetRemoveNotificationOnPause();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetMaxStorageAllowed();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetBatteryThreshold();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetCellularDataQuota();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetDestinationPath();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetHeadroom();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetProgressUpdateByTime();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetProgressUpdateByPercent();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetProgressUpdatesPerSegment();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetGlobalRequestHeaders();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetHTTPSocketTimeout();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetHTTPConnectionTimeout();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetCanAutoDeleteForSubscriptions();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetMaxBitrateForSubscriptions();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetMaxAssetsForSubscriptions();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetMaxDownloadConnections();

    /**
     * Resets the setting to its default.
     * @return this settings object
     */
    public ISettings resetAudioCodecsToDownload();
}
