/*
 * Holds, as public string constants, the keys under which each asset field is named. The private
 * constructor keeps the class from being instantiated, so the constants are only reached
 * statically. Code that reads or writes an asset field should name its key through these constants
 * rather than through a literal.
 */
package com.briridor.virtuososdk.client.database;

/**
 * @exclude
 */
public class AssetColumns
{
	// prevent instantiation
	private AssetColumns()
	{}

	/**
	 * The string value of each constant, not its Java name, is the actual key. Several values
	 * differ from their constant names, so any lookup written with a literal must use the value
	 * shown here.
	 */
	public static final String _ID                          = "_id";
    public static final String TYPE                         = "contentType";
    public static final String SUBTYPE                      = "subContentType";
    public static final String UUID                         = "uuid";
    public static final String ASSET_URL                    = "assetUrl";
    public static final String ASSET_ID                     = "assetId";
    public static final String MIME_TYPE                    = "mimeType";    
    public static final String BITRATE                      = "bitrate";
    public static final String AUDIO_BITRATE                = "audio_bitrate";
    public static final String SEGMENT_COUNT                = "hlsFragmentCount";
    public static final String SEGMENT_COMPLETED_COUNT      = "hlsFragmentCompletedCount";
    public static final String SEGMENT_TARGET_DURATION      = "targetDuration";
    public static final String SEGMENT_DOWNLOAD_ENCRYPTION_KEYS = "hlsdownloadEncryptionKeys";
    public static final String CONTENT_LENGTH               = "contentLength";
    public static final String CREATION_TIME                = "creationTime";
    public static final String MODIFY_TIME                  = "modifyTime";
    public static final String COMPLETION_TIME              = "completeTime";
    public static final String HTTP_STATUS_CODE             = "httpStatusCode";
    public static final String FILE_PATH                    = "filePath";
    /**
     * DOWNLOAD_STATUS is keyed as errorType, and no other constant here uses a status-named key.
     */
    public static final String DOWNLOAD_STATUS              = "errorType";
    public static final String ERROR_COUNT                  = "errorCount";
    public static final String QUEUE_POSITION               = "queuePosition";
    public static final String AUTO_CREATED                 = "autoCreated";
    public static final String SUBSCRIBED                   = "subscribed";
    public static final String FEED_UUID                    = "feedUuid";
    public static final String EAP                          = "eap";
    public static final String EAD                          = "ead";
    /**
     * METADATA is keyed as description, so asset metadata is found under that name rather than
     * under a metadata key.
     */
    public static final String METADATA                     = "description";
    public static final String START_WINDOW                 = "startWindow";
    public static final String END_WINDOW                   = "endWindow";
    public static final String FIRST_PLAY_TIME              = "firstPlayTime";
    public static final String CUSTOM_HEADERS               = "customHeaders";    
    public static final String CURRENT_SIZE                 = "currentSize";
    public static final String EXPECTED_SIZE                = "expectedSize";
    public static final String PLAYLIST                     = "playlist";
    /**
     * The protection flags use keys that differ from their constant names: HAS_CONTENT_PROTECTION
     * is keyed as protected, and IS_LICENSED further down is keyed as hasAllLicenses.
     */
    public static final String HAS_CONTENT_PROTECTION       = "protected";
    public static final String CONTENT_PROTECTION_UNSUPPORTED = "unsupportedProtection";
    public static final String IS_LICENSED                  = "hasAllLicenses";
    public static final String PROTECTION_UUID              = "protectionUuid";
    public static final String DURATION_SECONDS             = "durationSeconds";
    public static final String SEGMENT_ERROR_COUNT          = "segmentErrorCount";
    public static final String ASSET_PERMISSION             = "downloadPermissionResponse";
    public static final String FRACTION_COMPLETE            = "activePercentOfDownloads";
    public static final String ASSET_DOWNLOAD_LIMIT         = "assetDownloadLimit";
}
