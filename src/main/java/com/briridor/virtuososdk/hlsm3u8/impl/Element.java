package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;
import java.util.List;

//The M3u8 object can contain one or more objects that implement this interface.
//These may be Media, Playlist or Encryption data.
public interface Element extends Iterable<Element>{

    /**
     * Tag, data and program date stay readable on every kind of element.
     */
    public String getTitle();
    public int getDuration();
    public float getFloatDuration();
    public URI getURI();
    public boolean isEncrypted();
    public boolean isPlayList();
    public boolean isMedia();
    public boolean hasRawElements();
    public List<Element> rawElements();
    public EncryptionInfo getEncryptionInfo();
    public PlaylistInfo getPlayListInfo();
    public MediaInfo getMediaInfo();
    /**
     * ElementBuilder supplies -1 when no program date-time was set.
     */
    public long getProgramDate();
    public String getTag();
    public String getData();
}
