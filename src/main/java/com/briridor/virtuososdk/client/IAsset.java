package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * An asset the SDK downloads and keeps: a single file or a segmented (HLS, HSS, DASH) asset.
 */
public interface IAsset extends IIdentifier {

    /**
     * @return the id the application gave the asset
     */
    public String getAssetId();

    /**
     * @return the remote URL of the asset
     */
    public String getAssetURL();

    /**
     * @param assetUrl the remote URL of the asset
     */
    public void setAssetUrl(String assetUrl);

    /**
     * @return the application metadata of the asset
     */
    public String getMetadata();

    /**
     * @param metadata the application metadata of the asset
     */
    public void setMetadata(String metadata);

    /**
     * @return the download status, one of {@link com.briridor.virtuososdk.Common.AssetStatus}
     */
    public int getDownloadStatus();

    /**
     * @return the time the download completed, in seconds
     */
    public long getCompletionTime();

    /**
     * @return the time of the first play, in seconds
     */
    public long getFirstPlayTime();

    /**
     * @return the last HTTP status code of a download attempt
     */
    public int getLastStatusCode();

    /**
     * @return the expected size in bytes
     */
    public double getExpectedSize();

    /**
     * @return the bytes downloaded so far
     */
    public double getCurrentSize();

    /**
     * @return the content length reported by the server, -1 if unknown
     */
    public double getContentLength();

    /**
     * @return the fraction of the asset downloaded, 0 to 1
     */
    public double getFractionComplete();

    /**
     * @return the number of download errors
     */
    public long getErrorCount();

    /**
     * @return the start of the availability window, in seconds
     */
    public long getStartWindow();

    /**
     * @param startWindow the start of the availability window, in seconds
     */
    public void setStartWindow(long startWindow);

    /**
     * @return the end of the availability window, in seconds
     */
    public long getEndWindow();

    /**
     * @param endWindow the end of the availability window, in seconds
     */
    public void setEndWindow(long endWindow);

    /**
     * @return the expiry after play, in seconds, -1 if none
     */
    public long getEap();

    /**
     * @param eap the expiry after play, in seconds
     */
    public void setEap(long eap);

    /**
     * @return the expiry after download, in seconds, -1 if none
     */
    public long getEad();

    /**
     * @param ead the expiry after download, in seconds
     */
    public void setEad(long ead);

    /**
     * @return the request headers sent with the asset's downloads
     */
    public Bundle getCustomHeaders();

    /**
     * @param headers the request headers to send with the asset's downloads
     */
    public void setCustomHeaders(Bundle headers);

    /**
     * @return the per asset download limit, -1 if none
     */
    public int getAssetDownloadLimit();

    /**
     * @param downloadLimit the per asset download limit
     */
    public void setAssetDownloadLimit(int downloadLimit);

    /**
     * @return the last download permission response from the backplane, null if none
     */
    public IAssetPermission getLastPermissionResponse();
}
