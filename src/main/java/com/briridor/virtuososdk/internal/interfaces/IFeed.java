/*
 * Holds the backplane control values for one feed: creation and update times, item and bitrate
 * limits, auto-delete, pending-items and in-sequence flags, and feed type. This interface only
 * reads the two times and isNew; it declares no setters for them.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * Field used for Backplane control of feed.
 */
public interface IFeed extends IIdentifier {

    public long getCreationTime();
    public long getUpdateTime();
    public int getMaxItems();
    public void setMaxItems(int maxItems);
    public int getMaxBitRate();
    public void setMaxBitRate(int maxBitRate);
    public boolean getAutoDelete();
    public void setAutoDelete(boolean autoDelete);
    public boolean getHasPendingItems();
    public void setHasPendingItems(boolean hasPendingItems);
    public boolean isNew();
    public String getFeedType();
    public void setFeedType(String feedType);
    public boolean getDownloadInSequence();
    public void setDownloadInSequence(boolean downloadInSequence);

}
