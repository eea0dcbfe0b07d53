/*
 * Defines the contract for the dremoved table, whose rows carry an asset id and an asset uuid, as
 * constants and a content URI.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class OutstandingDownloadsRemoved {

	public static final class Columns implements BaseColumns {
		private Columns() {}
		/**
		 * Builds the URI from the given authority on every call, so one contract serves any client
		 * authority.
		 */
		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://"+Authority+"/dremoved");
		}

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.dremoved";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.dremoved";

		/** Table primary key. */
		public static final String _ID = "_id";
		/** The asset id */
		public static final String ASSET_ID = "assetId";
		/** The asset uuid */
		public static final String ASSET_UUID = "uuid";
	}
	
	private OutstandingDownloadsRemoved() {}

}
