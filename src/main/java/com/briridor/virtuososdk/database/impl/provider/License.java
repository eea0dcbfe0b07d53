/*
 * Defines the contract for the license table: its column names, MIME types and a content URI, all
 * held as static members of a class that is never instantiated.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class License {
	
	public static final class LicenseColumns implements BaseColumns {
		private LicenseColumns() {}
		
		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://"+Authority+"/license");
		}
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.license";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.license";
		
		/** Table primary key. */
		public static final String _ID = "_id";

		/** Per license uuid */
		public static final String UUID = "uuid";

		/** The license key. */
		public static final String KEY = "key";

		/** The cache id of the license */
		public static final String CACHE_ID = "cache_id";

	}

	private License() {}

}
