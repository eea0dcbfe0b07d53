package com.briridor.virtuososdk.client.subscriptions;

/**
 * Keys for parsing the content of a catalog.
 */
public final class SubscriptionKey {

    /**
     * Constants only. These are JSON key names in catalog data, so each string must match exactly,
     * including case; for example "assetUUID" and "collectionUuid" differ in case.
     */
    private SubscriptionKey(){}

	/** The feed type key name. */
    public static final String FEED_TYPE = "FeedType";
    /** The feed UUID key name. */
    public static final String FEED_UUID = "collectionUuid";
    /** The asset UUID key name. */
    public static final String ASSET_UUID = "assetUUID";
    /** The asset type key name. */
    public static final String ASSET_TYPE = "fileType";
    /** The asset mime type key name. */
    public static final String ASSET_MIME_TYPE = "mime";
    /** The metadata key name. */
    public static final String META_DATA = "metadata";
    /** The download url key name. */
    public static final String DOWNLOAD_URL = "downloadURL";
    /** The asset subtype key name. */
    public static final String ASSET_SUBTYPE = "subContentType";
    /** The expiry key name. */
    public static final String EXPIRY = "expiry";
    /** The expiry after download key name. */
    public static final String EXPIRY_AFTER_DOWNLOAD = "expiryAfterDownload";
    /** The expiry after play key name. */
    public static final String EXPIRY_AFTER_PLAY = "expiryAfterPlay";
    /** The available from key name. */
    public static final String AVAILABLE_FROM = "availableFrom";
    /** The expected size of asset key name. */
    public static final String EXPECTED_SIZE = "expectedSize";
    /** The asset metadata key name. */
    public static final String ASSET_META_DATA = "assetMetaData";

    /** The download encryption keys key name. */
    public static final String DOWNLOAD_ENCRYPTION_KEYS = "downloadEncryptionKeys";

    /** The key for maximum bit rate for feed items. */
    public static final String FEED_MAX_BIT_RATE = "maxBitRate";
    /** The maximum number of items key name. */
    public static final String FEED_MAX_ITEMS = "maxItems";
    /** The can delete key. */
    public static final String FEED_CAN_DELETE = "canDelete";
}
