package com.briridor.virtuososdk.client;

import android.support.annotation.Nullable;

/**
 * The download queue.
 */
public interface IQueue extends IAssetProvider {

    /**
     * Tells the result of queuing an asset that may need download permission.
     */
    public interface IQueuedAssetPermissionObserver {

        /**
         * @param addedToQueue true if the asset was queued
         * @param permitted true if the download is permitted
         * @param asset the asset
         * @param assetPermissionErrorCode the permission code
         */
        public void onQueuedWithAssetPermission(boolean addedToQueue, boolean permitted, IAsset asset, int assetPermissionErrorCode);
    }

    /**
     * @return the number of queued assets
     */
    public int size();

    /**
     * Adds an asset at the end of the queue.
     * @param asset the asset
     */
    public void add(IAsset asset);

    /**
     * Adds an asset at the end of the queue.
     * @param asset the asset
     * @param observer told of the result, may be null
     */
    public void add(IAsset asset, @Nullable IQueuedAssetPermissionObserver observer);

    /**
     * Adds an asset at a position.
     * @param asset the asset
     * @param position the position
     */
    public void addAt(IAsset asset, int position);

    /**
     * Adds an asset at a position.
     * @param asset the asset
     * @param position the position
     * @param observer told of the result, may be null
     */
    public void addAt(IAsset asset, int position, @Nullable IQueuedAssetPermissionObserver observer);

    /**
     * Moves a queued asset.
     * @param asset the asset
     * @param position the new position
     */
    public void move(IAsset asset, int position);

    /**
     * Moves a queued asset.
     * @param id the asset row id
     * @param position the new position
     */
    public void move(int id, int position);

    /**
     * Removes every asset from the queue.
     */
    public void flush();

    /**
     * Resets the error count of a queued asset.
     * @param id the asset row id
     * @return true if the asset was reset
     */
    public boolean resetErrors(int id);
}
