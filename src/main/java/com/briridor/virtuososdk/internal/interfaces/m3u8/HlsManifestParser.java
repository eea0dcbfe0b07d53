package com.briridor.virtuososdk.internal.interfaces.m3u8;

import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;

/**
 * Declares only the observer contract for HLS parsing. Master playlist results arrive through
 * onPlaylistParseComplete, separately from onManifestParseComplete. A downloaded manifest is
 * reported as a temporary file path before it is parsed, and failures come through onError with an
 * exit code.
 */
public final class HlsManifestParser
{
	/**
	 * Private constructor to prevent instantiation
	 */
	private HlsManifestParser() {
	}

	/**
     * Observer of the parsing progress of the manifest. Clients can implement this
     * interface to provided notifications to be fired by the M3u8ManifestParser.
     *
     */
    public interface M3u8ParserObserver
    {
		/**
		 * The master playlist that contains pointers to each playlist
		 * 
		 * @param mediaInfo Array of HlsMediaInfo representing all the media alternatives within the master playlist
		 * @param playlistInfo Array of HlsPlaylistInfo representing all variant stream indexes within the master playlist 
		 */
	    void onPlaylistParseComplete(IHlsMediaInfo[] mediaInfo, IHlsPlaylistInfo[] playlistInfo, Playlist parsedPlaylist);

	    /**
		 * Manifest parse has completed successfully.
         *
         * @param m3u8Manifest Parsed metadata for the manifest.
         */
	    void onManifestParseComplete(IHlsManifest m3u8Manifest);

		/**
		 * Manifest parse has encountered an error
		 * 
		 * @param exitCode A descriptor of the error encountered can be
		 *        found in the PCErrors class
		 * @param error string error returned during failure
		 */
		void onError(int exitCode, String error);

		/**
		 * Manifest successfully downloaded and ready for parsing
		 * 
		 * @param manifestUri as a String of the manifest to be parsed
		 * @param tempFile path as a String of the temporary file containing the manifest data
		 */
		void onManifestDownloadComplete(String manifestUri, String tempFile);		
	}	
}
