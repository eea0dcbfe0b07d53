package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Contract for the feed table.
 *
 */
public final class Feed {
	
	/** 
	 * Constant for the UNSET type
	 */
	public static final int UNSET = -1;
	
	public static final class FeedColumns implements BaseColumns   {
		private FeedColumns() {}
		
		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://"+Authority+"/feed");
		}
		
		/**
		 * MIME types for a feed list and a single feed row.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.feed";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.feed";
		
		/** Table primary key. */
		public static final String _ID = "_id";
		/** The uuid of this feed. */
		public static final String FEED_UUID = "feedUuid";

		/** The creation time of the feed. */
		public static final String CREATION_TIME = "creationTime";

		/** The update time of the feed. */
		public static final String UPDATE_TIME = "udpateTime";

		/** The max number of items for the feed. */
		public static final String MAX_ITEMS = "maxItems";

		/** The delete items for the feed */
		public static final String DELETE_ITEMS = "deleteItems";

		/** The bit rate for the feed */
		public static final String BIT_RATE = "bitRate";
		
		/** Flag that indicates whether the feed has pending items or not **/
		public static final String PENDING_ITEMS = "pendingItems";
		
		/** Value that indicates the type of feed **/
		public static final String FEED_TYPE = "feedType";
		
		/** Flag that indicates that items in a download collection should be culled after download **/
		public static final String FEED_DELETE_AFTER_DOWNLOAD = "deleteItemsAfter";
		
		/** Flag that indicates that items in a download collection should be downloaded sequentially (one after the other) **/
		public static final String FEED_DOWNLOAD_SEQUENTIALLY = "downloadSequentially";
	}
	
	/** Simple Query strings for the Feed table */
	public static class Query {
		

		/** A where clause that selects a feed by its uuid. */
		public static final String WHERE_FEED_UUID_IS = FeedColumns.FEED_UUID + "=?";
		
		/** A where clause to get the feeds with pending items. */
		public static final String WHERE_PENDING_ITEMS = FeedColumns.PENDING_ITEMS + "=1"; 
		
		/**
		 * Only static constants, so no instances.
		 */
		private Query() {}
	}
	
	/** Ordering string presets */
	public static class Sort {
		private Sort() {}
		
		/** Sorts feeds by creation time, ascending. */
		public static final String PENDING_ITEMS_SORT = FeedColumns.CREATION_TIME + " ASC"; 
	}

	
	/** A collection of methods to perform db transactions */
	public static class Transaction {
		private Transaction() {}
		
		/** Marks whether a feed has pending items
		* @param id the uuid of the feed
		* @param pending whether the feed has pending items */
		public static void markPendingItems(Context c, String authority, String id, boolean pending) {
			// PENDING_ITEMS is written as 1 or 0, which matches WHERE_PENDING_ITEMS ("=1").
			CnCLogger.Log.i("marking collection: has pending items: "+id);
			ContentResolver cr = c.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(Feed.FeedColumns.PENDING_ITEMS, pending?1:0);
			// The uuid is bound as a selection argument. Every row with that uuid is updated, and
			// an unknown uuid changes nothing.
			cr.update(Feed.FeedColumns.CONTENT_URI(authority), values, Feed.Query.WHERE_FEED_UUID_IS, new String[]{id});
		}
	}



	/**
	 * Namespace only; never instantiated.
	 */
	private Feed() {}

}
