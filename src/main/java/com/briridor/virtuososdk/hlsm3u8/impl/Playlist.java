package com.briridor.virtuososdk.hlsm3u8.impl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

/**
 * A parsed M3U8 playlist: its elements in document order, the playlist-wide tag values and the
 * text the parser rebuilt from the input.
 */
public final class Playlist {

    private final List<Element> elements;
    private final boolean endListSeen;
    private final int targetDuration;
    private final int mediaSequenceNumber;
    private final String playlistType;
    private final String version;
    private final float mediaTime;
    private final String rawManifest;

    /**
     * Reads an M3U8 playlist from the stream, decoded as UTF-8.
     */
    public static Playlist parse(InputStream input) throws ParseException {
        return PlaylistParser.create(PlaylistType.M3U8).parse(new InputStreamReader(input, Charset.forName("UTF-8")));
    }

    /**
     * Target duration and media sequence are -1 when their tags were absent.
     */
    Playlist(List<Element> elements, boolean endListSeen, int targetDuration, int mediaSequenceNumber,
             String playlistType, String version, float mediaTime, String rawManifest) {
        this.elements = elements;
        this.endListSeen = endListSeen;
        this.targetDuration = targetDuration;
        this.mediaSequenceNumber = mediaSequenceNumber;
        this.playlistType = playlistType;
        this.version = version;
        this.mediaTime = mediaTime;
        this.rawManifest = rawManifest;
    }

    public List<Element> getElements() {
        return elements;
    }

    public int getTargetDuration() {
        return targetDuration;
    }

    /**
     * The #EXT-X-PLAYLIST-TYPE value, "VOD" when the tag is absent.
     */
    public String getType() {
        return playlistType;
    }

    /**
     * The #EXT-X-VERSION value, "3" when the tag is absent.
     */
    public String getVersion() {
        return version;
    }

    /**
     * The playlist text with each line trimmed and lines joined by CRLF.
     */
    public String getRawManifest() {
        return rawManifest;
    }
}
