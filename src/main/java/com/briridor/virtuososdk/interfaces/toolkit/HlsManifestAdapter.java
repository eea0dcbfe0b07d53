/*
 * Wraps a parsed HLS Playlist together with the URL it came from, its index, an id and
 * caller-supplied user data, and exposes them through IHlsManifest. Every playlist-backed getter
 * tolerates a null playlist by returning an empty list, an empty string or 0. The URL, index, id
 * and user data are returned exactly as they were passed to the constructor.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

final class HlsManifestAdapter implements IHlsManifest {

    public HlsManifestAdapter(Playlist playlist, URL url, int index, String manifestId, Object userData) {
        this.playlist = playlist;
        this.url = url;
        this.manifestId = manifestId;
        this.manifestIndex = index;
        this.userData = userData;
    }


    @Override
    public List<Element> getElements() {
        // A fresh empty list is returned for a missing playlist, so callers can iterate without a
        // null check; otherwise the playlist's own list is handed back.
        if (playlist == null) return new ArrayList<>();
        return playlist.getElements();
    }

    @Override
    public String getRawManifest() {
        return playlist==null?"":playlist.getRawManifest();
    }

    @Override
    public int getTargetDuration() {
        if (playlist == null) return 0;
        return playlist.getTargetDuration();
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public String getVersion() {
        // Like the getters above, this one and getType return a neutral default for a null playlist.
        return playlist==null?"":playlist.getVersion();
    }

    @Override
    public String getType() {
        return playlist==null?"":playlist.getType();
    }

    @Override
    public int getIndex() {
        return manifestIndex;
    }

    @Override
    public String getId() {
        return manifestId;
    }

    @Override
    public Object getUserData() {
        return userData;
    }

    final Playlist playlist;
    final URL url;
    final int manifestIndex;
    final String manifestId;
    final Object userData;
}
