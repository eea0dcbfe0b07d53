package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.AsyncTask;

import com.briridor.dash.mpd.MediaPresentationDescriptionParser;
import com.briridor.dash.mpd.ParserException;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.internal.interfaces.mpd.MpdManifestParser;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * Utility class used to parse MPD manifests.  The class provides a factory 
 * for creating and executing the parser task using the URL and observer.
 *
 */
public class MPDManifestParser {

	private static final MPDManifestParser instance = new MPDManifestParser();
	
	private MPDManifestParser() {
		super();
	}
	
	
	/**
	 * Factory call to parse an MPD manifest by creating a task
	 * to run in the background.
	 * @param aManifestUri the URL at which to find the manifest.
	 * @param aObserver an observer for callbacks on completion.
	 */
	public static void parseTask(final URL aManifestUri,  MpdManifestParser.MPDManifestParserObserver aObserver) {
		if (aObserver == null) {
			throw new NullPointerException("observer");
		}
		if (aManifestUri == null) {
			throw new NullPointerException("url");
		}
		// Observer callbacks come through AsyncTask, so they run on the main thread.
		instance.new MpdParseTask(aObserver).execute(aManifestUri);
	}
	 
	/*
	 * The parse task object. Will execute the parse of the manifest and then deliver
	 * results to the observer if there is one.
	 */

	private class MpdParseTask extends AsyncTask<URL, Void, VirtuosoMediaPresentationDescription>{
		
		
		private URL url;
		private MpdManifestParser.MPDManifestParserObserver observer;
		private int errorCode = 0;
		private String errorMessage;
		/**
		 * Construct the task object from inputs
		 *
		 * @param observer an observer for callbacks on completion.
		 */
		MpdParseTask(MpdManifestParser.MPDManifestParserObserver observer) {
			this.observer = observer;
		}
		
		// notify the observer the task was cancelled
		@Override
		protected void onCancelled(VirtuosoMediaPresentationDescription aManifest) {
			reportCancelled(aManifest);
		}
		
		/**
		 * Used to notify the observer that the task was cancelled
		 * @param aManifest the result of the parse if any
		 */
		protected void reportCancelled(VirtuosoMediaPresentationDescription aManifest) {
			// Cancellation always reports code 1, even if a description was parsed.
			if (this.observer != null) {
				observer.onError(1, "parse was cancelled");
			}
		}

		// notify the observer of the result
		@Override
		protected void onPostExecute(VirtuosoMediaPresentationDescription result) {
			deliverResult(result);
		}

		/**
		 * Used to deliver the appropriate callback to the observer. 
		 * @param manifest the result from the parse
		 */
		protected void deliverResult(VirtuosoMediaPresentationDescription manifest) {
			if (this.observer == null) {
				return;
			}
			// An error code wins over any result: 2 is an I/O failure and 3 a parse failure. Any
			// non-null description counts as success, and its content is not checked.
			if (errorCode != 0) {
				observer.onError(errorCode, errorMessage);
			}
			else if (manifest != null) {
				observer.onManifestParseComplete(manifest);
			}
			else 
			{
				// This is reached only when doInBackground returned null without recording an
				// error.
				observer.onError(6, "no playlist retrieved");
			}
		}

		// run in a background thread
		@Override
		protected VirtuosoMediaPresentationDescription doInBackground(URL... params) {
			MediaPresentationDescriptionParser parser = null;
			HttpURLConnection conn = null;
			InputStream in = null;
			VirtuosoMediaPresentationDescription  manifest = null;
			try {
				parser = new MediaPresentationDescriptionParser();
				// get the manifest
				url = params[0];
				// url, errorCode and errorMessage are written here and read by deliverResult on
				// the main thread; AsyncTask makes these writes visible there.
				conn = CommonUtil.Parser.getConnection(url);
				// The full manifest URL is passed as the base, with no "/manifest" trimming as in
				// the HSS parser.
				in = conn.getInputStream();
				manifest = parser.parse(url.toString(), in);
			} catch (ParserException pe) {
				errorCode = 3;
				errorMessage = pe.getMessage();
			} catch (IOException ioe) {
				errorCode = 2;
				errorMessage = ioe.getMessage();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			} 			
			return manifest;
		}
	}
}
