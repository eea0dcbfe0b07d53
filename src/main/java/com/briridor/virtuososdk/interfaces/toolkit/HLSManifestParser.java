package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Interface to parse HLS manifests. 
 * <p>
 *
 * Implements an adapter to the com.briridor.virtuososdk.hlsm3u8 classes
 *
 */
public final class HLSManifestParser {
	
	// Singleton.
	private static final HLSManifestParser INSTANCE =  new HLSManifestParser();

	/**
	 * Parse the hls formatted playlist at the url. The observer is used to inform the listener of exceptions and status 
	 * Exceptions that may be thrown will be offloaded from any threads that may be used to a variety of calls on the listener. 
	 *
	 * @param aM3u8uri The location of the playlist.
	 * @param aObserver The caller will receive the messages using the interface callback.
	 * @param aType The manifest type passed on to the parsed manifest.
	 * @param aRootContentDirName Root content directory name passed on to the parsed manifest.
	 * @param aParent Info object passed on to the parsed manifest.
	 */
	public static void parseTask(
	        URL aM3u8uri,
	        HlsManifestParser.M3u8ParserObserver aObserver,
	        int aType,
	        String aRootContentDirName,
	        Object aParent
	) {
	    // The observer is required because every result and error is reported only through it.
	    if ( null == aObserver )
		    throw new NullPointerException( "observer" );
	    
	    // The aM3u8uri cannot be NULL when aParent is null or is an HlsMediaInfo with manifest type 4.
	    if ((null == aM3u8uri) && ((null == aParent) || ((aParent instanceof HlsMediaInfo) && ((HlsMediaInfo)aParent).getManifestType() == 4))) {
	    	throw new NullPointerException( "url" );
	    }
		INSTANCE.new ManifestParseTask(aObserver, aType, aRootContentDirName, aParent).execute(aM3u8uri);

	}
	
	
	
	
	
	/*
	 * Private constructor.
	 */
	@SuppressWarnings("unused")
	private HLSManifestParser() 
	{	
	}

	

		
	/*
	 * AsyncTask implementation used to process the manifest.
	 */
	private class ManifestParseTask extends AsyncTask<URL,Void,Playlist>
	{

		private HlsManifestParser.M3u8ParserObserver		observer;
		private URL url;
		private int errorCode = 0;
		private String errorMessage;
		private int manifestType;
		private String subfolder;
		private Object infoObject;
		
		ManifestParseTask(HlsManifestParser.M3u8ParserObserver aObserver, int aType, String aRootContentDirName, Object aParent)
		{
			this.observer = aObserver;
			this.subfolder = aRootContentDirName;
			this.manifestType = aType;
			this.infoObject = aParent;
		}

		/**
		 * Error code 1 means cancelled. The other codes are 2 for an I/O error, 3 for a parse
		 * error, 4 for no content, 5 for an invalid URI and 6 for no playlist.
		 */
		protected void notifyCancelled(Playlist elem)
		{
			if ( null != observer )
			{
				observer.onError( 1, "parse was cancelled" );
			}
		}

		protected void notifyComplete(Playlist elem) 
		{
			if ( null == observer )
			{
				return;
			}
			
			// A download or parse failure recorded in the background step is reported here, and no
			// playlist callback follows.
			if ( errorCode != 0 )
			{
				
				observer.onError(errorCode, errorMessage);
				return;
			}
			
			if ( null != elem )
			{
				// check what kind of elem it is.
				List<Element> list = elem.getElements();
				
				// count the number of actual playlists
				int playlistcount = 0;
				for ( Element el : list )
				{
					if ( el.isPlayList() )
						playlistcount++;
				}
				
				// A document with elements but no playlist entries is treated as a media manifest;
				// a document with no elements at all is an error.
				if ( null == list || list.isEmpty() || playlistcount <= 0 )
				{
					if(list != null && !list.isEmpty()){
					    HlsManifestAdapter adapter = new HlsManifestAdapter(elem, url, manifestType, subfolder, infoObject);
					    observer.onManifestParseComplete(adapter);
					}else{
					    observer.onError(4, "no content");
					}
					
				}
				else
				{
					// convert the list into IHlsPlaylistInfo[]
					List<IHlsPlaylistInfo> playlists = new ArrayList<IHlsPlaylistInfo>();
					List<IHlsMediaInfo> medias = new ArrayList<IHlsMediaInfo>();
					String root = url.toString();
					String rootUrl = root.substring(0,root.lastIndexOf("/"));
					for ( Element e : elem.getElements() )
					{
						if ( e.isPlayList() )
						{
							try 
							{
								URI uri = resolveUri( e.getURI(), rootUrl );
								HlsPlaylistInfoAdapter playlistinfo = new HlsPlaylistInfoAdapter(uri, e.getPlayListInfo());
								playlists.add(playlistinfo);
							} 
							catch (URISyntaxException e1) 
							{
								// The first URI that cannot be resolved ends processing, and
								// nothing collected so far is reported.
								observer.onError(5, "invalid playlist uri");
								return;
							}
						}
						if ( e.isMedia() )
						{
							try 
							{
								URI uri = resolveUri( e.getURI(), rootUrl );
								HlsMediaInfo mediainfo = new HlsMediaInfo(uri, e.getMediaInfo());
								medias.add(mediainfo);
							} 
							catch (URISyntaxException e1) 
							{
								observer.onError(5, "invalid media info uri");
								return;
							}
						}
					}
					IHlsPlaylistInfo[] emptyPlaylists = new IHlsPlaylistInfo[0];
					IHlsMediaInfo[] emptyMedias = new IHlsMediaInfo[0];
					// Media and playlist entries from the same manifest are returned together in
					// document order, along with the parsed playlist.
					observer.onPlaylistParseComplete( medias.toArray(emptyMedias), playlists.toArray(emptyPlaylists), elem);
					return;
				}
			}
			else
			{
				// Reached when no URL was given, so nothing was downloaded; a parent media info
				// with a manifest type other than 4 still yields an adapter with no playlist.
				if ( url == null && infoObject != null && 
						infoObject instanceof HlsMediaInfo && ((HlsMediaInfo)infoObject).getManifestType() != 4 )
				{
					HlsManifestAdapter adapter = new HlsManifestAdapter(elem, url, manifestType, subfolder, infoObject); 
					observer.onManifestParseComplete(adapter);
				}
				else
				{
					observer.onError(6, "no playlist retrieved from url " + url );
				}
			}
		}

		/**
		 * Uplynk urls are html links and not m3u8 files.
		 * Download the html and look for the 'var main_url =' line, and get the new url.
		 * @throws IOException 
		 */
		private void resolveUplynkUrl() throws IOException{
		    
		    // Only URLs whose text contains both "uplynk.com" and "html" are rewritten. Lines are
		    // joined without newlines before scanning.
		    if(url.toString().contains("uplynk.com") && url.toString().contains("html")){
                InputStream  stream = CommonUtil.Parser.getConnection(url).getInputStream();
                BufferedInputStream bufferedIS = new BufferedInputStream(stream);
                BufferedReader bufferedReader =
                        new BufferedReader( new InputStreamReader(bufferedIS) );

               
                StringBuffer  buffer = new StringBuffer();
                String        line = "";
                try {
                    while ((line=bufferedReader.readLine()) != null ) {
                        buffer.append(line);
                    }
                } finally {
                    bufferedReader.close();
                }
                String rawHtml = buffer.toString();
                
                Scanner s = new Scanner(rawHtml);
                s.useDelimiter("var main_url = '");
                // The first token is the text before "var main_url = '". After the delimiter
                // switches to a quote, the next token is "var main_url = " and the one after it is
                // the quoted URL.
                s.next();
                s.useDelimiter("'");
                s.next();
                
                url = new URL(s.next());

		    }
		}
		
		/**
		 * Runs on the background thread, so onManifestDownloadComplete is called off the main
		 * thread. Error fields set here are read later in onPostExecute.
		 */
		protected Playlist parseManifest(URL... params) 
		{
			Playlist retval=null; 
			url = params[0];
			if ( null != url )
			{
				// download the manifest data and pass to api
				try 
				{
				    resolveUplynkUrl();
					InputStream stream = CommonUtil.Parser.getConnection(url).getInputStream();
					try
					{
						retval = Playlist.parse(stream);
					}
					finally
					{
						stream.close();
					}
					observer.onManifestDownloadComplete(url.toString(), retval.getRawManifest());
				} 
				catch ( IOException e )
				{
					errorCode = 2;
					errorMessage = e.getMessage();
				} 
				catch ( ParseException e) 
				{
					errorCode = 3;
					errorMessage = e.getMessage();
				}
			}
			
			return retval;
		}
		
		@Override
		protected void onCancelled(Playlist result)
		{
			notifyCancelled(result);
		}
		
		
	    @Override
	    protected void onPostExecute(Playlist result) 
	    {
	    	notifyComplete(result);
	    }

		@Override
		protected Playlist doInBackground(URL... params)
		{
			return parseManifest(params);
		}
	    
	}
	


	/*
	 * resolve the uri
	 */
	private static URI resolveUri(URI aUri, String url) throws URISyntaxException 
	{
		if ( null != aUri && !TextUtils.isEmpty(aUri.toString()) &&!aUri.isAbsolute()  )
		{
			String ref = aUri.toString();
			// check formats
			if (  ref.startsWith("/") || url.endsWith("/") )
				return new URI(url + ref);
			return new URI(url + "/" + ref);
		}
		return aUri;
	}
}
