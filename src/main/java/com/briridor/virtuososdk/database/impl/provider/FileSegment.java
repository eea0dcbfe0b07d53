package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for segment rows. Each row links to a content record through PARENT_UUID.
 */
public final class FileSegment {
	
	/**
	 * Type codes stored in SegmentColumns.FILE_TYPE. They start at 2, so 0 and 1 are not valid
	 * types.
	 */
	public static final class FileSegmentTypes {
		
		public static final int FILE_SEGMENT_TYPE_VIDEO = 2;
		public static final int FILE_SEGMENT_TYPE_AUDIO = 3;
		public static final int FILE_SEGMENT_TYPE_SUBTITLES = 4;
		public static final int FILE_SEGMENT_TYPE_CC = 5;

		/** An initialization segment. */
		public static final int FILE_SEGMENT_TYPE_INIT = 6;
		
		/** A license for a set of fragments. */
		public static final int FILE_SEGMENT_TYPE_LICENSE = 7;
		
		private FileSegmentTypes() { /* Do nothing, disable constructor */ }
		
		/**
		 * Any value outside 2 through 7 yields "UNKNOWN" rather than an exception, so it is safe
		 * to use in log lines.
		 */
		public static String SegmentTypeToString(int fragtype) {
			switch(fragtype) {
				case FILE_SEGMENT_TYPE_VIDEO:
					return "FILE_SEGMENT_TYPE_VIDEO";
				case FILE_SEGMENT_TYPE_AUDIO:
					return "FILE_SEGMENT_TYPE_AUDIO";
				case FILE_SEGMENT_TYPE_SUBTITLES:
					return "FILE_SEGMENT_TYPE_SUBTITLES";
				case FILE_SEGMENT_TYPE_CC:
					return "FILE_SEGMENT_TYPE_CC";
				case FILE_SEGMENT_TYPE_INIT:
					return "FILE_SEGMENT_TYPE_INIT";
				case FILE_SEGMENT_TYPE_LICENSE:
					return "FILE_SEGMENT_TYPE_LICENSE";
			}
			return "UNKNOWN";
		}
	}
	
	/**
	 * Clauses with "?" need selection arguments in order. WHERE_FILE_TYPE_AND_SUBTYPE_IS takes
	 * type first, then subtype.
	 */
	public static class Query {
		private Query() {}
		
		/** A where clause string that gets fragments based on the parent uuid */
		public static final String WHERE_PARENT_IS = SegmentColumns.PARENT_UUID + "=?";

		/** A where clause string that gets a fragment that is not marked raw*/
		public static final String WHERE_IS_NOT_RAW = SegmentColumns.IS_RAW + "=0"; 
		
		/** A where clause string that gets video fragments */
		public static final String WHERE_IS_VIDEO = SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO;

		/** A where clause string that gets audio fragments */
		public static final String WHERE_IS_AUDIO = SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_AUDIO;

		/** A where clause string that gets closed caption fragments */
		public static final String WHERE_IS_CC = SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_CC;

		/** A where clause string that gets subtitle fragments */
		public static final String WHERE_IS_SUBTITLES = SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_SUBTITLES;

		/** Arbitrary type query */
		public static final String WHERE_FILE_TYPE_IS = SegmentColumns.FILE_TYPE + "=?";

		/** Arbitrary subtype query */
		public static final String WHERE_FILE_SUBTYPE_IS = SegmentColumns.FILE_SUBTYPE + "=?";

		/** Arbitrary type and subtype query */
		public static final String WHERE_FILE_TYPE_AND_SUBTYPE_IS = SegmentColumns.FILE_TYPE + "=? AND "+SegmentColumns.FILE_SUBTYPE + "=?";
	}

	public static final class SegmentColumns implements BaseColumns {
		private SegmentColumns() {}
		
		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://"+Authority+"/fragment");
		}
		
		/**
		 * MIME types for a fragment list and a single fragment row.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.fragment";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.fragment";
		
		/** Table primary key. */
		public static final String _ID = "_id";

		/** The download location for this downloadable content */
		public static final String ASSET_URL = "assetUrl";

		/** Known or estimated size, in bytes, of this downloadable content (include headers, footers, etc.) */
		public static final String EXPECTED_SIZE = "expectedSize";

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

		/** Set if the downloadable content hasn't yet been delivered (success or error) */
		public static final String PENDING = "pending";

		/** UUID of the parent download Content (from the File table). */
		public static final String PARENT_UUID = "parentUuid";

		/** Playing time of this fragment. */
		public static final String DURATION = "duration";

        /**
         * indicates whether the fragment is encrypted
         */
         public static final String ENCRYPT = "enc_fragment";
        /**
         * defines the encryption method used by the file
         */
         public static final String ENC_METHOD = "enc_method";
        /**
         * data required by the encryption method
         */
         public static final String ENC_DATA = "enc_data";

		/** response from the server */
		public static final String STATUS_CODE = "httpStatusCode";

		/** Custom headers sent down as part of the asset record */
		public static final String CUSTOM_HEADERS = "customHeaders";
		
		/** The size in bytes of the entire fragment */
		public static final String CONTENT_LENGTH = "contentLength";
		
		/** A flag indicating that the fragment is a raw fragment */
		public static final String IS_RAW = "isRaw";
		
		/** A string identifying the arbitrary type of raw data for the fragment */
		public static final String RAW_TAG = "rawTag";
		
		/** Data associated with this fragment */
		public static final String RAW_DATA = "rawData";
		
		/** An integer specifying the type of data contained in the file, e.g. one of the FileSegmentTypes above */
		public static final String FILE_TYPE = "fileType";
		
		/** An integer specifying the subtype of data contained in the file. */
		public static final String FILE_SUBTYPE = "fileSubtype";

		/** Mime type of the fragment */
		public static final String MIME_TYPE = "mimeType";
		
		/** Metadata attributes of the fragment */
		public static final String RAW_ATTRIBS = "rawAttribs";
		
		/** The raw identifier of the parent content record */
		public static final String RAW_PARENT = "rawParent";
		
		/** The raw identifier of this fragment */
		public static final String RAW_ID = "rawId";
	
		public static final String LAST_PERCENT_CONTRIBUTION = "lastPercentContribution";
	}

}
