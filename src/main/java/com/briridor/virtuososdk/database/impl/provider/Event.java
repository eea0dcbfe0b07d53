package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the event table: its URI, MIME types and column names.
 */
public final class Event {
	/**
	 * Holds constants only and is never instantiated.
	 */
	private Event() {};
	
    /**
     * _ID repeats BaseColumns._ID with the same value. The remaining names must match the event
     * table's column names.
     */
    public static final class EventColumns implements BaseColumns
    {
        private EventColumns() {}
        public static final Uri CONTENT_URI(String Authority) {return Uri.parse("content://" + Authority + "/event");}
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * events.
         * @hide
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.event";
        
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * event.
         * @hide
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.event";
        
        /**
         * The unique ID for a row.
         */
        public static final String _ID = "_id";
        /**
         * The name of the event
         */
        public static final String NAME = "eventName";
        /**
         * The time the event occurred
         */
        public static final String TIME = "timeStamp";
        /**
         * The asset id of the event
         */
        public static final String ASSET_ID = "assetId";
        /**
         * String data for the event
         */
        public static final String STRING_DATA = "stringData";
        /**
         * Numeric data payload for the event
         */
        public static final String NUMERIC_DATA = "numericData";
        /**
         * Whether the event has numeric data
         */
        public static final String HAS_NUMERIC_DATA = "hasNumericData";
        /**
         * The bearer string when the event was recorded
         */
        public static final String BEARER = "bearer";
        /**
         * The custom string associated with the event
         */
        public static final String CUSTOM = "custom";
        
        /**
         * The provider string
         */
        public static final String PROVIDER = "provider";
        
        /**
         * The user id string
         */
        public static final String USER_ID = "user_id";
    }
}
