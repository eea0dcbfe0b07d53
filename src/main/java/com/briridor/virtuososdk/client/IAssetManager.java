package com.briridor.virtuososdk.client;

import android.support.annotation.Nullable;

import java.net.URL;
import java.util.List;

/**
 * Creates, finds, updates, deletes and expires assets, and gives the download queue.
 */
public interface IAssetManager extends IAssetProvider {

    /**
     * @return the download queue
     */
    public IQueue getQueue();

    /**
     * @return the downloaded assets
     */
    public IAssetProvider getDownloaded();

    /**
     * @return the expired assets
     */
    public IAssetProvider getExpired();

    /**
     * @return the deferred assets
     */
    public IAssetProvider getDeferred();

    /**
     * @param id the row id
     * @return the asset, null if none
     */
    public IIdentifier get(int id);

    /**
     * @param uuid the uuid
     * @return the asset, null if none
     */
    public IIdentifier get(String uuid);

    /**
     * @param assetId the application's asset id
     * @return the assets with that id
     */
    public List<IIdentifier> getByAssetId(String assetId);

    /**
     * Creates a single file asset.
     * @param url the remote URL
     * @param assetId the application's asset id
     * @param mimeType the expected mime type
     * @param metadata the application metadata
     * @return the asset
     */
    public IFile createFileAsset(String url, String assetId, String mimeType, String metadata);

    /**
     * Creates an empty segmented asset; segments are added with {@link ISegmentedAsset#addSegments(List)}.
     * @param assetId the application's asset id
     * @param metadata the application metadata
     * @return the asset
     */
    public ISegmentedAsset createSegmentedAsset(String assetId, String metadata);

    /**
     * Creates a DASH asset from its manifest, waiting for the result.
     * @param manifestUrl the manifest URL
     * @param desiredVideoBandwidth the video bandwidth to pick
     * @param desiredAudioBandwidth the audio bandwidth to pick
     * @param assetId the application's asset id
     * @param metadata the application metadata
     * @param addToQueue true to queue the asset
     * @param observer told of the queuing, may be null
     * @return the asset, null on failure
     */
    public ISegmentedAsset createMPDSegmentedAsset(URL manifestUrl, int desiredVideoBandwidth, int desiredAudioBandwidth, String assetId, String metadata, boolean addToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver observer);

    /**
     * Creates a DASH asset from its manifest in the background.
     * @param parserObserver told of the result
     * @param manifestUrl the manifest URL
     * @param desiredVideoBandwidth the video bandwidth to pick
     * @param desiredAudioBandwidth the audio bandwidth to pick
     * @param assetId the application's asset id
     * @param metadata the application metadata
     * @param addToQueue true to queue the asset
     * @param observer told of the queuing, may be null
     */
    public void createMPDSegmentedAssetAsync(ISegmentedAssetFromParserObserver parserObserver, URL manifestUrl, int desiredVideoBandwidth, int desiredAudioBandwidth, String assetId, String metadata, boolean addToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver observer);

    /**
     * Creates a Smooth Streaming asset from its manifest, waiting for the result.
     * @param manifestUrl the manifest URL
     * @param desiredVideoBandwidth the video bandwidth to pick
     * @param desiredAudioBandwidth the audio bandwidth to pick
     * @param assetId the application's asset id
     * @param metadata the application metadata
     * @param addToQueue true to queue the asset
     * @param observer told of the queuing, may be null
     * @return the asset, null on failure
     */
    public ISegmentedAsset createHSSSegmentedAsset(URL manifestUrl, int desiredVideoBandwidth, int desiredAudioBandwidth, String assetId, String metadata, boolean addToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver observer);

    /**
     * Creates a Smooth Streaming asset from its manifest in the background.
     * @param parserObserver told of the result
     * @param manifestUrl the manifest URL
     * @param desiredVideoBandwidth the video bandwidth to pick
     * @param desiredAudioBandwidth the audio bandwidth to pick
     * @param assetId the application's asset id
     * @param metadata the application metadata
     * @param addToQueue true to queue the asset
     * @param observer told of the queuing, may be null
     */
    public void createHSSSegmentedAssetAsync(ISegmentedAssetFromParserObserver parserObserver, URL manifestUrl, int desiredVideoBandwidth, int desiredAudioBandwidth, String assetId, String metadata, boolean addToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver observer);

    /**
     * Creates an HLS asset from its manifest, waiting for the result.
     * @param manifestUrl the manifest URL
     * @param desiredBitRate the bit rate to pick
     * @param assetId the application's asset id
     * @param metadata the application metadata
     * @param downloadEncryptionKeys true to download the encryption keys
     * @param addToQueue true to queue the asset
     * @param observer told of the queuing, may be null
     * @return the asset, null on failure
     */
    public ISegmentedAsset createHLSSegmentedAsset(URL manifestUrl, int desiredBitRate, String assetId, String metadata, boolean downloadEncryptionKeys, boolean addToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver observer);

    /**
     * Creates an HLS asset from its manifest in the background.
     * @param parserObserver told of the result
     * @param manifestUrl the manifest URL
     * @param desiredBitRate the bit rate to pick
     * @param assetId the application's asset id
     * @param metadata the application metadata
     * @param downloadEncryptionKeys true to download the encryption keys
     * @param addToQueue true to queue the asset
     * @param observer told of the queuing, may be null
     */
    public void createHLSSegmentedAssetAsync(ISegmentedAssetFromParserObserver parserObserver, URL manifestUrl, int desiredBitRate, String assetId, String metadata, boolean downloadEncryptionKeys, boolean addToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver observer);

    /**
     * Deletes an asset and its files.
     * @param asset the asset
     */
    public void delete(IAsset asset);

    /**
     * Deletes an asset and its files.
     * @param id the row id
     */
    public void delete(int id);

    /**
     * Saves the changed public fields of an asset.
     * @param asset the asset
     * @return true if the asset was saved
     */
    public boolean update(IAsset asset);

    /**
     * Expires an asset.
     * @param asset the asset
     */
    public void expire(IAsset asset);

    /**
     * Expires an asset.
     * @param id the row id
     */
    public void expire(int id);

    /**
     * Deletes every asset.
     */
    public void deleteAll();

    /**
     * Records a play of a downloaded asset.
     * @param asset the asset
     */
    public void recordOfflinePlay(IAsset asset);

    /**
     * Records a play of a downloaded asset.
     * @param id the row id
     */
    public void recordOfflinePlay(int id);
}
