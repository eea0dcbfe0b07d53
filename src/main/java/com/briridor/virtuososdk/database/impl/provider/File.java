package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for downloadable content. Its URI path is "/content", not "/file".
 */
public final class File {

	/**
	 * Values stored in FileColumns.CONTENT_STATE. Treat them as distinct codes.
	 */
	public static final int CONTENT_STATE_INVALID = -1;
	public static final int CONTENT_STATE_OKAY = 0;
	public static final int CONTENT_STATE_FOR_DELETE = 1;
	public static final int CONTENT_STATE_FOR_DELETE_REMOTE = 2;
	public static final int CONTENT_STATE_FOR_DELETE_INTERNAL = 4;
	/**
	 * EXPIRED is 3 although it is declared after FOR_DELETE_INTERNAL (4). Code by value, not by
	 * declaration order.
	 */
	public static final int CONTENT_STATE_EXPIRED = 3;

	public static final class FileColumns implements BaseColumns {
		private FileColumns() {}
		
		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://"+Authority+"/content");
		}
		
		/**
		 * MIME types for a content list and a single content row.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.file";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.file";
		
		/** Table primary key. */
		public static final String _ID = "_id";
		/** The UUID assigned to this downloadable content */
		public static final String UUID = "uuid";

		/** The download location for this downloadable content */
		public static final String ASSET_URL = "assetUrl";

		/** General text description for this downloadable content */
		public static final String DESCRIPTION = "description";

		/** Known or estimated size, in bytes, of this downloadable content (include headers, footers, etc.) */
		public static final String EXPECTED_SIZE = "expectedSize";

		/** Content length, in bytes, of this downloadable content */
		public static final String CONTENT_LENGTH = "contentLength";

		/** Current size, in bytes, of this downloadable content that has been already been downloaded */
		public static final String CURRENT_SIZE = "currentSize";

		/** Local file path for this downloadable content */
		public static final String FILE_PATH = "filePath";

		/** Detailed content information */
		public static final String ERROR_TYPE = "errorType";

		/** Creation time */
		public static final String CREATION_TIME = "creationTime";

		/** Modification time */
		public static final String MODIFY_TIME = "modifyTime";

		/** Completion time */
		public static final String COMPLETE_TIME = "completeTime";

		/** Application assigned identifier, optional */
		public static final String ASSET_ID = "assetId";

		/** The MIME type of this downloadable content, e.g: text/plain, audio/mp3, video/mp4, etc. */
		public static final String MIME_TYPE = "mimeType";

		/** Number of times this downloadable content has failed and attempted to be delivered thus far */
		public static final String ERROR_COUNT = "errorCount";

		/** Set if the downloadable content hasn't yet been delivered (success or error) */
		public static final String PENDING = "pending";

		/** The client authority for this content */
		public static final String CLIENT_AUTHORITY = "clientAuthority";

		/** UUID of the parent content */
		public static final String PARENT_UUID = "parentUuid";

		/* Segmented content support */
		/** Stores the count of video and audio fragments for this content */
		public static final String SEGMENTED_FRAG_COUNT = "hlsFragmentCount";
			
		/** Stores the total count of just the video fragments and ignoring audio for this content */
		public static final String SEGMENTED_VIDEO_FRAG_COUNT = "hlsVideoFragmentCount";
		
		/** Stores the count of video and audio fragments downloaded for this content */
		public static final String SEGMENTED_FRAG_COMPLETED_COUNT = "hlsFragmentCompletedCount";

		/** Stores the amount of segment fragments that have failed to download */
		public static final String SEGMENT_ERROR_COUNT = "segmentErrorCount";

		/** Stores the count of video fragments downloaded for this content */
		public static final String SEGMENTED_VIDEO_FRAG_COMPLETED_COUNT = "hlsVideoFragmentCompletedCount";

		/** For segmented content this is the bitrate of the segments */
		public static final String SEGMENTED_BITRATE = "bitrate";

		/** The bitrate of the audio portion */
		public static final String SEGMENTED_AUDIO_BITRATE = "audio_bitrate";

		public static final String SEGMENTED_TARGET_DURATION = "targetDuration";

		/** Duration of the content in seconds */
		public static final String DURATION_SECONDS = "durationSeconds";

		/** String representation of the manifest */
		public static final String SEGMENTED_MANIFEST_STRING = "manifest_string";
		/* Segmented content end */

		/** Indicates this download was added to the queue */
		public static final String ADDED = "addedToQueue";

		/** Content type **/
		public static final String TYPE = "contentType";

		/** Content subtype **/
		public static final String SUBTYPE = "subContentType";

		/** State of the content, one of the CONTENT_STATE_ constants. */
		public static final String CONTENT_STATE = "contentState";

		/** Stores the first playtime for content that has entitlement windows */
		public static final String FIRST_PLAY_TIME = "firstPlayTime";

		/** The start window for entitled content */
		public static final String START_WINDOW = "startWindow";

		/** The end window for entitled content */
		public static final String END_WINDOW = "endWindow";

		/** The expire after play value for entitled content */
		public static final String EAP = "eap";

		/** The expire after download value for entitled content */
		public static final String EAD = "ead";

		/** Response from server when manifest was retrieved */
		public static final String STATUS_CODE = "httpStatusCode";

		/** Custom headers sent down as part of the asset record */
		public static final String CUSTOM_HEADERS = "customHeaders";

		/** Count of the number of times the manifest has been retrieved */
		public static final String RETRY_COUNT = "hlsRetryCount";

		/** Flag that indicates this record was auto created */
		public static final String AUTO_CREATED = "autoCreated";

		/** Flag that indicates that the client must be told about this downloadable content when it becomes available */
		public static final String SUBSCRIBED = "subscribed";

		/** Timestamp of creation of the subscribed record */
		public static final String SUBSCRIPTION_CREATION_TIME = "subscription_creation_time";
		
		/** The id of the download collection that this record is related to */
		public static final String FEED_UUID = "feedUuid";

		/** Download encryption keys */
		public static final String HLS_DOWNLOAD_ENCRYPTION_KEYS = "hlsdownloadEncryptionKeys";

		/** Segmented Content Type - HLS or DASH */
		public static final String SEGMENTED_TYPE = "playlistType";

		/** Segmented Version Number */
		public static final String SEGMENTED_VERSION = "hlsVersion";

		/** Segmented codecs for all streams */
		public static final String SEGMENTED_CODECS = "hlsCodecs";

		/** String containing the playlist **/
		public static final String PLAYLIST = "playlist";

		/** running sum of the expected and/or computed size of the downloaded segments  **/
		public static final String SUM_SIZE = "sumSize";

		/** position in queue **/
		public static final String QUEUE_POSITION = "queuePosition";

		/** whether item is considered removed **/
		public static final String REMOVED = "removed";

		/** width of manifest video */
		public static final String WIDTH = "width";

		/** height of manifest video */
		public static final String HEIGHT = "height";

		/** is the content protected */
		public static final String HAS_CONTENT_PROTECTION = "protected";

		public static final String CONTENT_PROTECTION_UNSUPPORTED = "unsupportedProtection";

		/** uuid of the protection scheme */
		public static final String PROTECTION_UUID = "protectionUuid";

		/** do we have a license for the asset? */
		public static final String IS_LICENSED = "hasAllLicenses";

		/** download permission code */
		public static final String DOWNLOAD_PERMISSION_CODE = "downloadPermissionCode";

		/** download permission response body */
		public static final String DOWNLOAD_PERMISSION_RESPONSE = "downloadPermissionResponse";

		/** active downloads based on percentage of active downloads */
		public static final String ACTIVE_PERCENT_OF_DOWNLOADS = "activePercentOfDownloads";

		/** fraction of the download that is complete */
		public static final String FRACTION_OF_DOWNLOAD = "fraction_complete";

		/** Used to track any size limit for max size of an asset */
		public static final String ASSET_DOWNLOAD_LIMIT = "assetDownloadLimit";

	}
	
	
	/** Simple Query strings for the File table */
	public static final class Query {
		/**
		 * Where clauses ending in "=?" need one selection argument each.
		 */
		private Query() {}
		
		/** A where clause string that gets a file based on the id */
		public static final String WHERE_ID_IS = FileColumns._ID + "=?"; 
		
		/** A where clause string that gets a file based on the uuid */
		public static final String WHERE_UUID_IS = FileColumns.UUID + "=?"; 
		
		/** A where clause string that gets a file based on the assetId */
		public static final String WHERE_ASSET_ID_IS = FileColumns.ASSET_ID + "=?"; 
		
		/** A where clause string that gets a file that has been marked for deletion */
		public static final String WHERE_DELETED = FileColumns.CONTENT_STATE + "="+CONTENT_STATE_FOR_DELETE; 
		
		/** A where clause that gets a file by its filepath */
		public static final String WHERE_FILE_PATH_IS = FileColumns.FILE_PATH + "=?"; 
		
		/** A where clause that gets a pending, auto created file by its assetId */
		public static final String WHERE_ASSET_ID_IS_AND_PENDING_AUTO_CREATED = FileColumns.ASSET_ID + "=? AND " + FileColumns.PENDING + "=1 AND " + FileColumns.AUTO_CREATED + "=1";

		/** A where clause that gets files by their feed uuid. */
		public static final String WHERE_FEED_UUID_IS = FileColumns.FEED_UUID + "=?";
	}
}
