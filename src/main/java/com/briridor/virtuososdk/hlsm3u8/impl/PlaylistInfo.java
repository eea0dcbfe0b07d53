/*
 * Read-only view of a variant stream's attributes, along with the source line they came from.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

public interface PlaylistInfo {
    public int getProgramId();
    public int getBandWitdh();
    public String getCodecs();
    public String getSubtitles();
    public String getAudio();
    public String getLine();
    public String getResolution();
}
