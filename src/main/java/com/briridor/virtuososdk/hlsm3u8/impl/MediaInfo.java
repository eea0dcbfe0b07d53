/*
 * Read-only view of one media rendition's attributes, including the source line carrying its URI.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

public interface MediaInfo {
    public String getType();
    public String getGroupID();
    public String getName();
    public String getAutoselect();
    public String getDefault();
    public String getLanguage();
    public String getURI();
    public String getLineWithUriTag();
}
