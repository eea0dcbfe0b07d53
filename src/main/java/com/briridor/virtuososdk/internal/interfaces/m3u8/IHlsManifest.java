package com.briridor.virtuososdk.internal.interfaces.m3u8;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;

import java.net.URL;
import java.util.List;

/**
 * Provides access to the parsed metadata for an M3U8 Manifest
 *
 */
public interface IHlsManifest
{
	List<Element> getElements();
	String getRawManifest();
	int getTargetDuration();
	URL getUrl();
	String getVersion();
	String getType();
	int getIndex();
	String getId();
	Object getUserData();
}
