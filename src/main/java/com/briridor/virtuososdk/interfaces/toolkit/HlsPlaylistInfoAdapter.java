/*
 * Takes a snapshot of one playlist entry from a PlaylistInfo and pairs it with a URI. Bandwidth,
 * program id, codecs, raw line, audio and subtitle groups and resolution are copied once at
 * construction, so later changes to the PlaylistInfo are not seen. The getters only return these
 * stored fields.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hlsm3u8.impl.PlaylistInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;

import java.net.URI;

final class HlsPlaylistInfoAdapter implements IHlsPlaylistInfo {

    public HlsPlaylistInfoAdapter(URI uri, PlaylistInfo info) {
        this.uri = uri;
        // info must be non-null, because every field is read from it here; a null info fails with
        // a NullPointerException before any field is set.
        this.bandWidth = info.getBandWitdh();
        this.programId = info.getProgramId();
        this.codecs = info.getCodecs();
        this.line = info.getLine();
        this.audioGroup = info.getAudio();
        this.subtitleGroup = info.getSubtitles();
        this.resolution = info.getResolution();
    }

    @Override
    public int getProgramId() {
        return this.programId;
    }

    @Override
    public int getBandWidth() {
        return this.bandWidth;
    }

    @Override
    public String getCodecs() {
        return this.codecs;
    }

    @Override
    public URI getURI() {
        return this.uri;
    }

    @Override
    public String getLine() {
        return this.line;
    }

    @Override
    public String getSubtitleGroup() {
        return this.subtitleGroup;
    }

    @Override
    public String getAudioGroup() {
        return this.audioGroup;
    }

    @Override
    public String getResolution() {
        return this.resolution;
    }

    private final URI uri;
    private final int bandWidth;
    private final int programId;
    private final String codecs;
    private final String line;
    private final String audioGroup;
    private final String subtitleGroup;
    private final String resolution;
}
