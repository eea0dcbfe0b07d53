package com.briridor.virtuososdk.client;

/**
 * The observers an application adds with {@link Virtuoso#addObserver(IObserver)}. An observer
 * implements the sub-interfaces of the notifications it wants; all are called on the main thread.
 */
public final class Observers {

    private Observers() {}

    /**
     * Base of every observer.
     */
    public interface IObserver {
    }

    /**
     * Follows the assets: download start, progress, completion, stop, expiry and deletion.
     */
    public interface IAssetObserver extends IObserver {

        /**
         * @param asset the asset whose download started
         */
        public void downloadStarted(IIdentifier asset);

        /**
         * @param asset the downloading asset, with its current sizes
         */
        public void downloadProgress(IIdentifier asset);

        /**
         * @param asset the downloaded asset
         */
        public void downloadComplete(IIdentifier asset);

        /**
         * Downloads stopped or paused.
         * @param asset the asset concerned, null if none
         * @param stopReason one of {@link com.briridor.virtuososdk.Common.Notifications.DownloadStopReason}
         */
        public void downloadStopped(IIdentifier asset, int stopReason);

        /**
         * @param id the row id of the expired asset
         */
        public void assetExpired(int id);

        /**
         * @param id the row id of the deleted asset
         */
        public void assetDeleted(int id);
    }

    /**
     * Follows the download engine.
     */
    public interface IEngineObserver extends IObserver {

        /**
         * @param status the engine status, one of {@link com.briridor.virtuososdk.Common.EngineStatus}
         */
        public void engineStatusChanged(int status);
    }

    /**
     * Follows the backplane requests.
     */
    public interface IBackplaneObserver extends IObserver {

        /**
         * @param callbackType the request, one of {@link com.briridor.virtuososdk.Common.BackplaneCallbackType}
         * @param result 0 ({@link com.briridor.virtuososdk.Common.BackplaneResult#SUCCESS}) on success, else the failure code
         */
        public void backplaneCallback(int callbackType, int result);
    }

    /**
     * Follows the settings.
     */
    public interface ISettingsObserver extends IObserver {

        /**
         * @param flags the settings that changed, bits of {@link com.briridor.virtuososdk.Common.SettingFlag}
         */
        public void settingChanged(int flags);
    }

    /**
     * Follows the feed subscriptions.
     */
    public interface ISubscriptionsObserver extends IObserver {

        /**
         * @param feedUuid the feed
         * @param result 0 on success, else the failure code
         */
        public void onSubscribe(String feedUuid, int result);

        /**
         * @param feedUuid the feed
         * @param result 0 on success, else the failure code
         */
        public void onUnsubscribe(String feedUuid, int result);

        /**
         * @param subscriptions the feeds the device is subscribed to, as the backplane lists them
         * @param result 0 on success, else the failure code
         */
        public void onSubscriptions(String subscriptions, int result);
    }
}
