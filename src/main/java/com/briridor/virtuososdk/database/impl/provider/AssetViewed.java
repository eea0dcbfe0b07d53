package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the asset viewed table.
 */
public final class AssetViewed {
	/**
	 * Holds constants only and is never instantiated.
	 */
	private AssetViewed() {};
	
    /**
     * _ID repeats BaseColumns._ID with the same value.
     */
    public static final class Columns implements BaseColumns
    {
        private Columns() {}
        public static final Uri CONTENT_URI(String Authority) {return Uri.parse("content://" + Authority + "/assetviewed");}
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of asset viewed events.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.aviewed";
        
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single asset viewed entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.aviewed";
        
        /**
         * The unique ID for a row.
         */
        public static final String _ID = "_id";
        /**
         * The id of the asset being viewed.
         */
        public static final String ASSET_ID = "assetId";
        /**
         * The uuid of the asset being viewed.
         */
        public static final String ASSET_UUID = "uuid";
    }
}
