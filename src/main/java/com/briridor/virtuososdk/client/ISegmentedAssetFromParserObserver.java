package com.briridor.virtuososdk.client;

/**
 * Follows the creation of a segmented asset from a manifest.
 */
public interface ISegmentedAssetFromParserObserver {

    /**
     * Called for each parsed segment.
     * @param segment the segment
     * @return the remote path to use for the segment
     */
    public String didParseSegment(ISegment segment);

    /**
     * Called before the asset is queued.
     * @param asset the asset
     */
    public void willAddToQueue(ISegmentedAsset asset);

    /**
     * Called once the asset is created.
     * @param asset the asset, null if creation failed
     * @param error the parser error code, 0 if none
     * @param addedToQueue true if the asset was queued
     */
    public void complete(ISegmentedAsset asset, int error, boolean addedToQueue);
}
