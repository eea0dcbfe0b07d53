/*
 * Holds one feed's settings and moves them between two forms: database rows, read by
 * loadFromCursor and written by getContentValues under matching column names, and Parcels, written
 * and read in the same order after the superclass fields. deleteItems and pendingItems are ints
 * exposed as greater-than-zero checks. Auto-delete-after-download and in-sequence download are
 * separate booleans stored as 1 or 0. Times are kept in seconds since the epoch.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.provider.BaseColumns;

import com.briridor.virtuososdk.internal.interfaces.IFeed;

/**
 * Concrete feed implementation.
 */
public class VirtuosoFeed extends VirtuosoRecord implements IFeed {
	
	long creationTime;
	long updateTime;
	int deleteItems;
	int maxItems;
	int pendingItems;
	int bitRate;
	String feedType;
	/**
	 * The feed's uuid, given by the backplane; getUuid and setUuid stand for it.
	 */
	String feedUuid;
	boolean downloadInSequence;
	boolean autoDeleteAfterDownload;
	
	public VirtuosoFeed() {
		super(5, 5);
		// Seconds, not milliseconds, are kept; setUpdated uses the same scale, so the two times
		// compare directly.
		creationTime = System.currentTimeMillis()/1000;
		updateTime = creationTime;
		// This is the same value setMaxItems stores for zero or negative input.
		this.maxItems = Integer.MAX_VALUE;
		this.bitRate = 1;
		this.deleteItems = 1;
		this.pendingItems = 0;
		setAutoDeleteAfterDownload(true);
		setDownloadInSequence(true);
	}
	
	VirtuosoFeed(Cursor aCursor) {
		// this() runs first, so the defaults apply, and then every column read in loadFromCursor
		// overwrites them.
		this();
		loadFromCursor(aCursor);
	}
	
	/**
	 * Create a new feed based on a feed UUID
	 * @param aFeedUUID A string representing the feed UUID
	 */
	public VirtuosoFeed(String aFeedUUID) {
		this();
		this.feedUuid = aFeedUUID;
	}
	/**
	 * Create a new feed based on a parcel.
	 * @param in The parcel.
	 */
	public VirtuosoFeed(Parcel in) {
		// feedUuid is not among the parcelled fields, so a feed rebuilt here has it null until
		// setUuid is called.
		readFromParcel(in);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		creationTime = in.readLong();
		updateTime = in.readLong();
		this.maxItems = in.readInt();
		this.bitRate = in.readInt();
		this.deleteItems = in.readInt();
		this.pendingItems = in.readInt();
		feedType = readStringProperty(in);
		// Must stay in the order writeToParcel uses: auto-delete-after first, then in-sequence.
		this.setAutoDeleteAfterDownload(in.readInt()==1);
		this.setDownloadInSequence(in.readInt()==1);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(creationTime);
		dest.writeLong(updateTime);
		dest.writeInt(maxItems);
		dest.writeInt(bitRate);
		dest.writeInt(deleteItems);
		dest.writeInt(pendingItems);
		writeStringProperty(dest, feedType);
		dest.writeInt(this.autoDeleteAfterDownload ? 1 : 0);
		dest.writeInt(this.downloadInSequence? 1 : 0);
	}

	void loadFromCursor(Cursor aCursor) {
		// The id is read from the BaseColumns._ID column, and isNew reports true whenever this
		// value is 0 or below.
		this.id = aCursor.getInt(aCursor.getColumnIndex(BaseColumns._ID));
		this.creationTime = aCursor.getLong(aCursor.getColumnIndex("creationTime"));
		// The column name "udpateTime" must match the key used in getContentValues, or the value
		// is not read back.
		this.updateTime = aCursor.getLong(aCursor.getColumnIndex("udpateTime"));
		this.bitRate = aCursor.getInt(aCursor.getColumnIndex("bitRate"));
		this.maxItems = aCursor.getInt(aCursor.getColumnIndex("maxItems"));
		this.deleteItems = aCursor.getInt(aCursor.getColumnIndex("deleteItems"));
		this.pendingItems = aCursor.getInt(aCursor.getColumnIndex("pendingItems"));
		this.feedUuid = aCursor.getString(aCursor.getColumnIndex("feedUuid"));
		this.feedType = aCursor.getString(aCursor.getColumnIndex("feedType"));
		this.setAutoDeleteAfterDownload(aCursor.getInt(aCursor.getColumnIndex("deleteItemsAfter"))==1);
		this.setDownloadInSequence(aCursor.getInt(aCursor.getColumnIndex("downloadSequentially"))==1);
	}
	
	@Override
	public String getUuid() {
		return feedUuid;
	}

	@Override
	public void setUuid(String aFeedUuid) {
		feedUuid = aFeedUuid;
	}

	/** Inverse of {@link #getAutoDeleteAfter()}. */
	public boolean getAutoDeletePrior() {
		return !this.autoDeleteAfterDownload;
	}
	
	public void setAutoDeleteAfterDownload(boolean deleteafter) {
		autoDeleteAfterDownload = deleteafter;
	}
	
	public boolean getAutoDeleteAfter() {
		return autoDeleteAfterDownload;
	}
	
	@Override
	public boolean getDownloadInSequence() {
		return downloadInSequence;
	}

	@Override
	public void setDownloadInSequence(boolean downloadInSequence) {
		this.downloadInSequence = downloadInSequence;
	}
	
	@Override
	public long getCreationTime() {
		return creationTime;
	}
	
	@Override
	public long getUpdateTime() {
		return updateTime;
	}
	
	public void setUpdated() {
		this.updateTime = System.currentTimeMillis()/1000;
	}
	
	@Override
	public int getMaxItems() {
		return maxItems;
	}
	
	@Override
	public void setMaxItems(int aMaxItems) {
		// Example: setMaxItems(0) or setMaxItems(-3) stores Integer.MAX_VALUE, while 10 is stored
		// as given.
		if (aMaxItems <= 0) {
			aMaxItems = Integer.MAX_VALUE;
		}
		this.maxItems = aMaxItems;
	}
	
	@Override
	public int getMaxBitRate() {
		return bitRate;
	}

	@Override
	public void setMaxBitRate(int aMaxBitRate) {
		this.bitRate = aMaxBitRate;
	}
	

	@Override
	public boolean getAutoDelete() {
		// deleteItems is an int, so any positive value, not only the 1 written by setAutoDelete,
		// reads as true; it is independent of autoDeleteAfterDownload.
		return this.deleteItems>0;
	}

	@Override
	public void setAutoDelete(boolean aDelete) {
		this.deleteItems = aDelete?1:0;
	}

	@Override
	public boolean getHasPendingItems() {
		return this.pendingItems>0;
	}

	@Override
	public void setHasPendingItems(boolean aPending) {
		this.pendingItems = aPending?1:0;
	}

	@Override
	public boolean isNew() {
		return this.id <= 0;
	}
	
	public ContentValues getContentValues() {
		// The id is not put, so it is never written through these values.
		ContentValues values = new ContentValues();
		values.put("creationTime", creationTime);
		values.put("udpateTime", updateTime);
		values.put("deleteItems", deleteItems);
		values.put("bitRate", bitRate);
		values.put("maxItems", maxItems);
		values.put("pendingItems", pendingItems);
		values.put("feedUuid", feedUuid);
		values.put("feedType", feedType);
		// Booleans are stored as 1 or 0, and loadFromCursor turns back into true only a value of
		// exactly 1.
		values.put("deleteItemsAfter", this.autoDeleteAfterDownload ? 1: 0);
		values.put("downloadSequentially", this.downloadInSequence ? 1: 0);
		return values;
	}
	
	@Override
	public String getFeedType() {
		return feedType;
	}
	
	@Override
	public void setFeedType(String aFeedType) {
		feedType = aFeedType;
	}

}
