/*
 * Getters for one variant stream entry of a master playlist, passed to parse observers with media
 * alternatives.
 */
package com.briridor.virtuososdk.internal.interfaces.m3u8;

import java.net.URI;

public interface IHlsPlaylistInfo
{
	int getProgramId();	
	int getBandWidth();	
	String getCodecs();	
	URI getURI();	
	String getSubtitleGroup();	
	String getAudioGroup();	
	String getLine();	
	String getResolution();
	
}
