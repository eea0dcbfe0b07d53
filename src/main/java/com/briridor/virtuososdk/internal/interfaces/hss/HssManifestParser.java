package com.briridor.virtuososdk.internal.interfaces.hss;

import java.net.URL;

/**
 * A static-only entry point. It delegates parsing to the toolkit parser and has no state of its
 * own.
 */
public final class HssManifestParser
{
	/**
	 * Private constructor to prevent instantiation
	 */
	private HssManifestParser() {	
	}
	
	/**
	 * Parse the provided HSS Smooth Streaming manifest URL
	 *
	 * @param aManifestUri URL of the manifest to parse.
	 * @param aObserver Observer to monitor progress of the parse
	 */
	public static void parse(URL aManifestUri, HSSManifestParserObserver aObserver)
	{
		// Nothing is returned. The outcome reaches the caller only through the observer's
		// onManifestParseComplete or onError.
		com.briridor.virtuososdk.interfaces.toolkit.HSSManifestParser.parseTask(aManifestUri, aObserver);
	}
	
    /**
     * Observer of the parsing progress of the manifest. Clients can implement this
     * interface to provided notifications to be fired by the HssManifestParser.
     * 
     *
     */
    public interface HSSManifestParserObserver
    {
		/**
		 * Manifest parse has completed successfully.
		 * 
		 * @param hssManifest Parsed metadata for the manifest.
         */
	    void onManifestParseComplete(IHssManifest hssManifest);

		/**
		 * Manifest parse has encountered an error
		 * 
		 * @param exitCode A descriptor of the error encountered can be
		 *        found in the PCErrors class
		 * @param error string error returned during failure
		 */
		void onError(int exitCode, String error);
	}	
}
