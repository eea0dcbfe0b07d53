package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Keeps track of outstanding download ends
 */
public final class OutstandingDownloadEnds {
	
	/**
	 * One row per content item whose download end is still outstanding, keyed by asset id and
	 * uuid.
	 */
	public static final class Columns implements BaseColumns   {
		private Columns() {}
		
		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://"+Authority+"/dend");
		}
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.dend";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.dend";
		
		/** Table primary key. */
		public static final String _ID = "_id";
		/** The asset id */
		public static final String ASSET_ID = "assetId";
		/** The asset uuid */
		public static final String ASSET_UUID = "uuid";
		/** The end reason */
		public static final String REASON = "reason";
	}

	/**
	 * Namespace only; never instantiated.
	 */
	private OutstandingDownloadEnds() {}

}
