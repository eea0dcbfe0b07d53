/*
 * Exposes a parsed Manifest and its source URL through IHssManifest, passing the duration,
 * timescale and stream-index calls straight through to the manifest.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;

import java.net.URL;
import java.util.List;

final class HssManifestAdapter implements IHssManifest {

    public HssManifestAdapter(Manifest manifest, URL url) {
        this.manifest = manifest;
        this.url = url;
    }

    @Override
    public long getDuration() {
        // There is no null guard, so a null manifest makes this getter and the other delegating
        // getters throw NullPointerException.
        return manifest.duration();
    }

    @Override
    public long getTimescale() {
        return manifest.timescale();
    }

    @Override
    public List<StreamIndex> getStreamIndices() {
        return manifest.streamIndices();
    }

    @Override
    public URL getUrl() {
        return url;
    }

    final Manifest manifest;
    final URL url;
}
