package com.briridor.virtuososdk.internal.interfaces.mpd;

import java.net.URL;

/**
 * Class used to parse an Http MPD manifest file into a remote manifest that can be fed to the Content Management
 * system of the Virtuoso SDK
 */
public final class MpdManifestParser {

	/**
	 * Private constructor to prevent instantiation
	 */
	private MpdManifestParser() {
	}

	/**
	 * Parse the provided Http DASH manifest URL
	 */
	public static void parse(URL aManifestUri, MPDManifestParserObserver aObserver) {
		// Nothing is returned. Success or failure is reported only through the observer callbacks.
		com.briridor.virtuososdk.interfaces.toolkit.MPDManifestParser.parseTask(aManifestUri, aObserver);
	}

	/**
	 * Observer of the parsing progress of the manifest. Clients can implement this
	 * interface to provided notifications to be fired by the MpdManifestParser.
	 *
	 */
	public interface MPDManifestParserObserver {

		/**
		 * Manifest parse has completed successfully.
		 * 
		 * @param mpdManifest Parsed metadata for the manifest.
		 */
		void onManifestParseComplete(IMpdManifest mpdManifest);


		/**
		 * Manifest parse has encountered an error
		 * 
		 * @param exitCode
		 *            A descriptor of the error encountered can be found in the
		 *            PCErrors class
		 * @param error
		 *            string error returned during failure
		 */
		void onError(int exitCode, String error);
	}
}
