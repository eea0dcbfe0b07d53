package com.briridor.virtuososdk.internal.interfaces.hss;

import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;

import java.net.URL;
import java.util.List;

/**
 * Provides access to a parsed Smooth Streaming manifest: its duration, timescale, stream indices
 * and source URL.
 */
public interface IHssManifest {	
	long getDuration();
	long getTimescale();
	List<StreamIndex> getStreamIndices();
	URL getUrl();
}
