package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.AsyncTask;

import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Utility class used to parse HSS manifests.  The class provides a factory 
 * for creating and executing the parser task using the URL and observer.
 */
public class HSSManifestParser {

	/**
	 * The shared outer instance lets the static factory methods create the non-static inner task
	 * and thread classes.
	 */
	private static final HSSManifestParser instance = new HSSManifestParser();

	private HSSManifestParser() {
		super();
	} 
	
	/**
	 * Factory call to parse an HSS manifest by creating a task
	 * to run in the background.
	 * @param aManifestUri the URL at which to find the manifest.
	 * @param aObserver an observer for callbacks on completion.
	 */
	public static void parseTask(final URL aManifestUri,  HssManifestParser.HSSManifestParserObserver aObserver) {
		// Both arguments are checked here, so a null fails on the caller's thread and not inside
		// the background work.
		if (aObserver == null) {
			throw new NullPointerException("observer");
		}
		if (aManifestUri == null) {
			throw new NullPointerException("url");
		}
		// Callbacks on this path come through AsyncTask, so they run on the main thread.
		instance.new HssParseTask(aObserver).execute(aManifestUri);
	}

	/**
	 * Parse an HSS manifest by creating a new thread instance
	 * that will deliver results on that same thread.
	 * @param aManifestUri the URL at which to find the manifest.
	 * @param aObserver an observer for callbacks on completion.
	 */	
	public static void parseThreaded(final URL aManifestUri, HssManifestParser.HSSManifestParserObserver aObserver) {
		if (aObserver == null) {
			throw new NullPointerException("observer");
		}
		if (aManifestUri == null) {
			throw new NullPointerException("url");
		}
		// Both onError and onManifestParseComplete are called on this new thread, so the observer
		// must not touch UI directly.
		instance.new ParserThread(aManifestUri, aObserver).start();
	}

	/*
	 * A thread created to execute the parsing in a new Thread
	 */
	
	private class ParserThread extends Thread {
		
		private URL url;
		private HssManifestParser.HSSManifestParserObserver observer;
		private int errorCode = 0;
		private String errorMessage;
		/**
		 * Construct the task object from inputs
		 *
		 * @param url the url for the manifest
		 * @param observer an observer for callbacks on completion.
		 */
		ParserThread(final URL url, HssManifestParser.HSSManifestParserObserver observer) {
			super("ParserThreadTask-" + url);
			this.url = url;
			this.observer = observer;
		}

		@Override
		public void run() {
			Manifest manifest = null;
			try {
				// get the manifest
				HttpURLConnection conn = CommonUtil.Parser.getConnection(this.url);
				String urlStr = url.toString();
				
				int index = urlStr.toLowerCase(Locale.getDefault()).indexOf("/manifest");
				if (index < 0) {
					throw new MalformedURLException("no manifest segment in " + urlStr);
				}
				String uriPrefix = urlStr.substring(0, index);
				try {
					manifest = Manifest.parse(conn.getInputStream(), uriPrefix);
				} finally {
					conn.disconnect();
				}
			} catch (ParserException pe) {
				errorCode = 3;
				errorMessage = pe.getMessage();
			} catch (IOException ioe) {
				errorCode = 2;
				errorMessage = ioe.getMessage();
			} 
		
			// An error code wins over any result: 2 is an I/O failure, 3 a parse failure, and 6
			// means no stream index was found.
			if (errorCode != 0) {
				observer.onError(errorCode, errorMessage);
				return;
			}
			if (manifest != null) {
				List streamIndices = manifest.streamIndices();
				// A manifest with no stream indices is reported as error 6, not as success.
				if (streamIndices != null && !streamIndices.isEmpty()) {
					observer.onManifestParseComplete(new HssManifestAdapter(manifest, url));
					return;
				}
			}
			observer.onError(6, "no playlist retrieved");
		}
	}

	/*
	 * The parse task object. Will execute the parse of the manifest and then deliver
	 * results to the observer if there is one.
	 */
	private class HssParseTask extends AsyncTask<URL, Void, Manifest >{
		
		private URL url;
		private HssManifestParser.HSSManifestParserObserver observer;
		private int errorCode = 0;
		private String errorMessage;
		/**
		 * Construct the task object from inputs
		 *
		 * @param observer an observer for callbacks on completion.
		 */
		HssParseTask(HssManifestParser.HSSManifestParserObserver observer) {
			this.observer = observer;
		}
		
		// notify the observer the task was cancelled
		@Override
		protected void onCancelled(Manifest aManifest) {
			reportCancelled(aManifest);
		}
		
		/**
		 * Used to notify the observer that the task was cancelled
		 */
		protected void reportCancelled(Manifest manifest) {
			// Cancellation always reports code 1, even if a manifest was parsed.
			if (this.observer != null) {
				observer.onError(1, "parse was cancelled");
			}
		}

		// notify the observer of the result
		@Override
		protected void onPostExecute(Manifest result) {
			deliverResult(result);
		}

		/**
		 * Used to deliver the appropriate callback to the observer. This will check for parse errors
		 * and at least 1 playlist and if returned it will create a playlist object and deliver it to the
		 * observer.
		 * @param manifest the result from the parse
		 */
		protected void deliverResult(Manifest manifest) {
			if (this.observer == null) {
				return;
			}
			if (errorCode != 0) {
				observer.onError(errorCode, errorMessage);
				return;
			}
			if (manifest != null) {
				List streamIndices = manifest.streamIndices();
				if (streamIndices != null && !streamIndices.isEmpty()) {
					observer.onManifestParseComplete(new HssManifestAdapter(manifest, url));
					return;
				}
			}
			observer.onError(6, "no playlist retrieved");
		}

		// run in a background thread to get the manifest file and parse it with the library.
		@Override
		protected Manifest doInBackground(URL... params) {
			Manifest manifest = null;
			try {
				// get the manifest
				url = params[0];
				// The url field is set here and read later by deliverResult; AsyncTask makes
				// fields written in doInBackground visible in onPostExecute.
				HttpURLConnection conn = CommonUtil.Parser.getConnection(url);
				String urlStr = url.toString();
				int index = urlStr.toLowerCase(Locale.getDefault()).indexOf("/manifest");
				if (index < 0) {
					throw new MalformedURLException("no manifest segment in " + urlStr);
				}
				String uriPrefix = urlStr.substring(0, index);
				try {
					manifest = Manifest.parse(conn.getInputStream(), uriPrefix);
				} finally {
					conn.disconnect();
				}
			} catch (ParserException pe) {
				errorCode = 3;
				errorMessage = pe.getMessage();
			} catch (IOException ioe) {
				errorCode = 2;
				errorMessage = ioe.getMessage();
			} 
			return manifest;
		}
	}
}
