package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.briridor.dash.mpd.ParserException;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.backplane.AssetPermissionResponse;
import com.briridor.virtuososdk.backplane.AssetsViewedRequest;
import com.briridor.virtuososdk.backplane.DownloadEndPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadStartPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadsRemovedRequest;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.command.DeleteAllCommand;
import com.briridor.virtuososdk.database.impl.provider.AssetViewed;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.hlsm3u8.impl.M3u8ParseUtils;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.InternalInterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;
import com.briridor.virtuososdk.internal.interfaces.mpd.IMpdManifest;
import com.briridor.virtuososdk.internal.interfaces.mpd.MpdManifestParser;
import com.briridor.virtuososdk.manager.FileManager;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import okio.Okio;
import okio.Sink;

/**
 * Perform asset operations through the SDK content provider.
 */
public class Assets implements IAssetManager {
	
	/**
	 * Host part of every content URI built in this file; it also prefixes broadcast action names
	 * and appears in the rendition URIs written into generated manifests. It is package-visible so
	 * the provider classes at the end of the file can read parent.authority.
	 */
	final String authority;
	/**
	 * Source of the ContentResolver for every query, insert, update and delete here; the
	 * package-level provider classes reach it as parent.context.
	 */
	final Context context;

	/**
	 * Number of rows fetched per query when reading paged results.
	 */
	private final static int PAGE_SIZE = 250;
	
	
	/* **********************************************************************
	 *  Helper Interfaces
	 * ********************************************************************** */
    
	interface PopulateObserver {	
		/**
		 * Called from PopulateTask.run with the populated file on success, or with null after the
		 * failure cleanup has deleted partial rows. Each manifest path supplies its own
		 * implementation, which is where queueing and completion reporting happen.
		 */
		void onSegmentedFileReady(VirtuosoSegmentedFile asset);
	}


    /* **********************************************************************
	 *  Providers
	 * ********************************************************************** */
    private final Queue queue;
    
	/**
	 * Each provider is created once in the constructor, and the getters return these same
	 * instances rather than new ones.
	 */
	private final Downloaded downloaded;
	private final Expired expired;
	private final Deferred deferred;
	private final DeferredFeedFiles deferredFeedFiles;
	private final ManagedFeedFiles managedFeedFiles;
	private final Feeds feeds;
	/**
	 * Receives the queue_for_download analytics event each time queueAsset writes a queue row.
	 */
	private final EventInstance eventInstance;
	/**
	 * Decides the "rpq" URI suffix for queue operations and whether a permission request is needed
	 * before queueing.
	 */
	private final BackplaneSettings backplaneSettings;
	private final Settings settings;

    

	/**
	 * Builds the per-authority providers; BackplaneSettings and Settings come from getInstance for
	 * this context and authority, while the event store is a fresh instance.
	 */
	public Assets(Context aContext, String aAuthority) {
		authority = aAuthority;
		context = aContext;
		queue = new Queue();
		downloaded = new Downloaded();
		expired = new Expired();
		deferred = new Deferred();
		deferredFeedFiles = new DeferredFeedFiles();
		managedFeedFiles = new ManagedFeedFiles();
		feeds = new Feeds();
		eventInstance = new EventInstance(context, authority);
		backplaneSettings = BackplaneSettings.getInstance(context, authority);
		settings = Settings.getInstance(context, authority);
	}
	
	
	@Override
	public final Uri CONTENT_URI() {
		return Uri.parse("content://" + authority + "/assets/root");
	}
	
	/**
	 * Internal counterpart of the root assets view, built the same way with /internal/root as the
	 * path.
	 */
	final Uri internalRootUri() {
		return Uri.parse("content://" + authority + "/internal/root");
	}
	
	private final Uri contentUri() {
		return Uri.parse("content://" + authority + "/content" );
	}
	private final Uri deleteUri() {
		return Uri.parse("content://" + authority + "/assets/delete");
	}
	/**
	 * Static form of the scheme-plus-authority prefix; Queue.contentstate appends "/content" to it
	 * and then appends the row id.
	 */
	final static String buildContentUri(String authority) {
		return "content://" + authority;
	}
	
	private final Uri expireUri() {
		return Uri.parse("content://" + authority + "/assets/expire" );
	}
	private final Uri updateUri() {
		return Uri.parse("content://" + authority + "/assets/update");
	}
	
	/* **********************************************************************
	 *  Public Providers
	 * ********************************************************************** */

	@Override
	public IQueue getQueue() {
		return queue;
	}
	
	@Override
	public IAssetProvider getDownloaded() {
		return downloaded;
	}
	
	@Override
	public IAssetProvider getExpired() {
		return expired;
	}
	
	@Override
	public IAssetProvider getDeferred() {
		return deferred;
	}

	
	/**
	 * Provider for the internal table that holds feed file subscriptions 
	 * @return the internal ManagedFeedFiles provider
	 */
	public ManagedFeedFiles getManagedFeedFiles() {
		return managedFeedFiles;
	}

	
	/**
	 * Provider for the internal table that holds automatically deferred file subscriptions 
	 * @return the internal DeferredFeedFiles provider
	 */
	public DeferredFeedFiles getDeferredFeedFiles() {
		return deferredFeedFiles;
	}
	
	/**
	 * @return the download queue
	 */
	public Queue getDownloadQueue() {
		return queue;
	}

	/**
	 * Provider for the internal table that holds feed subscriptions 
	 * @return the internal table provider
	 */
	public Feeds getFeeds() {
		return feeds;
	}
	
	/* **********************************************************************
	 *  Public API		
	 * ********************************************************************** */
		
    public Cursor all() {
    	// Returns the raw /content table cursor ordered by _ID ascending; the caller owns the
    	// cursor and must close it.
    	return context.getContentResolver().query(Uri.parse("content://" + authority +"/content"), null, null, null, BaseColumns._ID + " ASC");
    }
			
	/**
	 * Counts rows of the /content table, which getCount does not do because it counts the
	 * /assets/root view. Only _ID is projected to keep the cursor small, and a null cursor counts
	 * as 0.
	 */
	public int getInternalCount() {
		int result = 0;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Uri.parse("content://" + authority +"/content"), new String[] {BaseColumns._ID}, null, null, null);
        	if(null == c) {
        		result = 0;
        	} else {
        		result = c.getCount();
        	}
		} finally {
        	if(c!=null && !c.isClosed()) {
        		c.close();
        		c = null;
        	}
		}
		return result;
	}
	
	
	/**
	 * Collects distinct assetId values from /content in cursor order. The contains check on the
	 * list drops repeats, so an assetId that has several rows appears once, at its first position.
	 */
	public List<String> getCurrentAssets() {
		List<String> assetIds = new ArrayList<String>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Uri.parse("content://" + authority +"/content"), new String[] {"assetId"}, null, null, null);
			if(null != c) {
        		while (c.moveToNext()) {
        			String assetId = c.getString(0);
        			if (!assetIds.contains(assetId)) {
        				assetIds.add(assetId);
        			}
        		}
        	}
		} finally {
        	if(c!=null && !c.isClosed()) {
        		c.close();
        		c = null;
        	}
		}
    	return assetIds;
	}
	
	/**
	 * Total size of all assets in MB, as a long value
	 * @return the used storage in MB
	 */
	public long usedMBStorage() {
		// Converts the byte total from usedBytesStorage with CommonUtil.toMbytes and truncates any
		// fraction when casting to long.
		double result = 0;
    	result = CommonUtil.toMbytes(usedBytesStorage());
    	return (long)result;
	}
	
	
	/**
	 * Total size of all assets in bytes, as a double value
	 * @return the used storage in bytes
	 */
	public double usedBytesStorage() {
    	// Sums the currentSize column over every row of the /assets/root view, adding each long
    	// into a double. If the query fails, the exception is logged and the partial sum, or 0, is
    	// returned.
    	double result = 0;
    	Cursor c = null;
    	try {
    		c = getCursor(new String[] {"currentSize"}, null, null);
	    	if (c != null && c.moveToFirst()) {
	    		do {
	    			result = result + c.getLong(0);
	    		} while (c.moveToNext());
	    	}
		    // Closes the cursor on the normal path; the finally block covers a cursor left open
		    // when an exception is thrown during the loop.
		    if (c != null) {
		    	c.close();
		    	c = null;
		    }
    	} catch (Exception e) {
    		CnCLogger.Log.e("Caught exception while fetching total disk usage size: " + e);
		} finally {
        	if(c!=null && !c.isClosed()) {
        		c.close();
        	}
		}
		return result;
	}
		
	
	/**
     * Get a list of all assets 
     */
    public List<IIdentifier> listAll() {
    	/* directly applying paging algo */
    	return queryPaged(new AllAssetsProvider(this), BaseColumns._ID + " ASC");
    }
   

    /**
     * Get a list of all assets ordered by creation time
     */
    public List<IIdentifier> getList() {
    	// Pages through /assets/root via ListAssetsProvider, oldest creationTime first.
    	return queryPaged(new ListAssetsProvider(this), "creationTime ASC");
    }
        
	
	/**
	 * Return number of all assets.
	 * @return the number of assets
	 */
	public int getCount() {
		// Counts rows of the /assets/root view by projecting only _ID; a null cursor yields 0.
		int result = 0;
		Cursor c = null;
		try {
	    	c = getCursor(new String[] {BaseColumns._ID}, null, null);
        	if(null == c) {
        		result = 0;
        	} else {    	
        		result = c.getCount();
        	}
		} finally {
        	if(c!=null && !c.isClosed()) {
        		c.close();
        		c = null;
        	}
		}
    	return result;
	}
	
	@Override
	public Cursor getCursor() {
		// The shorter overloads pass nulls down to the four-argument form, which queries
		// CONTENT_URI; the caller must close the returned cursor.
		return getCursor(null, null, null, null);
	}
	
	@Override
	public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
		return getCursor(projection, selection, selectionArgs, null);
	}
	
	@Override
	public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
		return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
	}

	@Override
	public IIdentifier get(int aId) {
		IIdentifier result = null;
		List<IIdentifier> orderedlist = queryPaged(new IdAssetProvider(this, aId), null);
		if(!orderedlist.isEmpty()) {
			result = orderedlist.get(0);
		}
		return result;
	}

	@Override
	public IIdentifier get(String aUuid) {
		IIdentifier result = null;
		List<IIdentifier> orderedlist = queryPaged(new UuidAssetProvider(this, aUuid), null);
		if(!orderedlist.isEmpty()) {
			result = orderedlist.get(0);
		}
		return result;
	}
	
	@Override
	public List<IIdentifier> getByAssetId(String aAssetId) {
		return queryPaged(new AssetIdProvider(this, aAssetId), "creationTime ASC");
	}

	@Override
	public IFile createFileAsset(String aAssetUrl, String aAssetId, String aMimeType, String aMetaData) {
		IFile result = InterfaceFactory.virtuosoFile(aAssetUrl, aAssetId, -1.0, aMimeType, aMetaData);
		initAsset((IEngVAsset) result);
		return result;
	}

	@Override
	public ISegmentedAsset createSegmentedAsset( String aAssetId, String aMetadata) {
		// Creates an empty HLS record without parsing any manifest: the URL is null, download keys
		// are on, type is "VOD", version is "3" and the playback manifest is an empty string.
		return createHlsFile(aAssetId, null, aMetadata, true, "VOD", "3", "");
	}
	
	
	@Override
	public ISegmentedAsset createMPDSegmentedAsset(URL aManifestUrl, int aDesiredVideoBandwidth, int aDesiredAudioBandwidth, String aAssetId, String aMetaData, boolean aAddToQueue, @Nullable  IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {

		// non-positive bandwidths are replaced by 1
		if (aDesiredVideoBandwidth <= 0) {
			aDesiredVideoBandwidth = 1;
		}
		if (aDesiredAudioBandwidth <= 0) {
			aDesiredAudioBandwidth = 1;
		}
		// Anonymous callbacks can only capture effectively final locals, so the parsed asset is
		// passed back through this mutable holder.
		final IdentifierHolder holder = new IdentifierHolder();
    	final CountDownLatch latch = new CountDownLatch(1);
		try {
			// didParseSegment returns each segment's own remote path, so no segment is rewritten,
			// and willAddToQueue does nothing. Only complete matters here, because it stores the
			// result and releases the waiting caller.
			parseMpdManifest(new ISegmentedAssetFromParserObserver() {
				@Override
				public String didParseSegment(ISegment aSeg) {
					return aSeg.getRemotePath();	
				}
				@Override
				public void willAddToQueue(ISegmentedAsset aSegmentedAsset) {
				}
				
				@Override
				public void complete(ISegmentedAsset aMPDFile, int aError, boolean queued) {
						holder.identifier = aMPDFile;
						latch.countDown();	
				}}, aManifestUrl, aDesiredVideoBandwidth, aDesiredAudioBandwidth, aAssetId, aMetaData, aAddToQueue, assetPermissionObserver);
			// Blocks the calling thread until complete runs. Every path in parseMpdManifest,
			// including parser errors and population failures, ends in notifyComplete, which calls
			// complete.
			latch.await();
		} catch (Exception e) {
			CnCLogger.Log.d("Exception in createMPDSegmentedAsset: This exception is handled and reported for the sake of tracking.", e);
    		// Reached only when an exception escapes parsing or the wait; the holder then keeps
    		// whatever complete stored, or null.
    		latch.countDown();
		}
		// The holder stores an IIdentifier, so the result is cast back to the segmented asset
		// type; null means parsing or population failed.
		return holder.identifier==null ? null : (ISegmentedAsset) holder.identifier;
	}
	
	@Override
	public void createMPDSegmentedAssetAsync(ISegmentedAssetFromParserObserver aObserver, URL aManifestUrl, int aDesiredVideoBandwidth, int aDesiredAudioBandwidth, String aAssetId, String aMetaData, boolean aAddToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
		// non-positive bandwidths are replaced by 1
		if (aDesiredVideoBandwidth <= 0) {
			aDesiredVideoBandwidth = 1;
		}
		if (aDesiredAudioBandwidth <= 0) {
			aDesiredAudioBandwidth = 1;
		}
		// Same bandwidth normalisation as the synchronous form, but the result reaches
		// aObserver.complete on the parser or populate thread, and the caller does not wait.
		parseMpdManifest(aObserver, aManifestUrl, aDesiredVideoBandwidth, aDesiredAudioBandwidth, aAssetId, aMetaData, aAddToQueue, assetPermissionObserver);
	}
	
	
	/**
	 * Flow: the parser reads the manifest URL, onManifestParseComplete converts it into a stream
	 * description for the desired bandwidths and configured audio codecs, and startMpdPopulate
	 * runs a PopulateTask. Its PopulateObserver then rewrites segment paths, queues the asset when
	 * asked and reports completion.
	 */
	private void parseMpdManifest(final ISegmentedAssetFromParserObserver aObserver, URL aManifestURL, final int aDesiredVideoBandwidth, final int aDesiredAudioBandwidth, final String aAssetId, final String aMetadata, final boolean aAddToQueue, @Nullable  IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
		
		
		MpdManifestParser.MPDManifestParserObserver observer = new MpdManifestParser.MPDManifestParserObserver() {
			
			@Override
			public void onManifestParseComplete(IMpdManifest aManifest) {
				
				/* we have the manifest now populate the asset */
				PopulateObserver populateObserver = new PopulateObserver() {

					@Override
					public void onSegmentedFileReady(VirtuosoSegmentedFile aVirtuosoSegmentedFile) {
						int errorCode = 0;
						if (null != aVirtuosoSegmentedFile) {
							// Raw data segments are skipped, which only this MPD path does; the
							// other segments are offered to didParseSegment.
							List<ISegment> segments = aVirtuosoSegmentedFile.getAllSegments(context);
							for(ISegment segment: segments) {
								IEngVirtuosoFileSegment internalSegment = (IEngVirtuosoFileSegment) segment;
								if(internalSegment.isRawDataSegment()) {
									// skip raw data segments
									continue;
								}
								// Only when the observer returns a path different from the current
								// remote path is the segment changed and written back with
								// update(context, true).
								String path = aObserver.didParseSegment(segment);
								if (!path.equals(segment.getRemotePath())) {
									internalSegment.setRemotePath(path);
									internalSegment.update(context, true);
								}
							}
						} else {
							errorCode = 6; // populate failed
						}
						// When queueing is not requested this stays false. When queueing is
						// requested, result.queued is the reported value instead.
						boolean addedToQueue = aAddToQueue;
						// Filled by the queue observer before queue.add returns, because addAt
						// waits on the permission FutureTask and then calls queueAsset, which
						// calls the observer. If addAt catches an exception, the observer is never
						// called, and the defaults (not queued, not permitted, no asset, code 0)
						// remain.
						final QueuePermissionResult result = new QueuePermissionResult();
						if (aAddToQueue) {
							// As in the HSS and HLS paths, willAddToQueue is called only for a
							// populated file.
							if (null != aVirtuosoSegmentedFile) {
								if (null != aObserver) {
									aObserver.willAddToQueue(aVirtuosoSegmentedFile);
								}
								try {
									queue.add(aVirtuosoSegmentedFile, new IQueue.IQueuedAssetPermissionObserver() {
										@Override
										public void onQueuedWithAssetPermission(boolean addedToQueue, boolean permitted,  IAsset aAssetAdded, int assetPermissionErrorCode) {
											result.queued = addedToQueue;
											result.permitted = permitted;
											result.asset = aAssetAdded;
											result.errorCode = assetPermissionErrorCode;
										}
									});
								} catch (Exception e) {
									CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
									// Error code 1001 reports that queue.add threw, and the asset
									// is then reported as not queued.
									errorCode = 1001;
									addedToQueue = false;
								}
							} else {
								addedToQueue = false;
							}
						}
						// With aAddToQueue true, the permission observer's queued flag is
						// reported; otherwise addedToQueue is false. Error code 6 is used when
						// population returned no file.
						notifyComplete(aObserver, aVirtuosoSegmentedFile, errorCode, aAddToQueue ? result.queued : addedToQueue);
						// Runs after complete, and only for a non-null file, even when queueing
						// was not asked; in that case it receives the defaults false, false, null
						// and 0.
						if (null != aVirtuosoSegmentedFile && (assetPermissionObserver != null)) {
							assetPermissionObserver.onQueuedWithAssetPermission(result.queued, result.permitted,result.asset, result.errorCode);
						}
					}
				};
				VirtuosoMediaPresentationDescription curStream = null;
				try {
					// convert selects the streams that fit the desired video and audio bandwidths
					// and the configured audio codecs. A ParserException is reported as error 3
					// through onError, and population never starts.
					curStream = ((VirtuosoMediaPresentationDescription) aManifest).convert(aDesiredVideoBandwidth, aDesiredAudioBandwidth, settings.getAudioCodecsToDownload());
				} catch (ParserException e) {
					String[] acodecs =settings.getAudioCodecsToDownload(); 
					onError(3, "no streams match desirec codecs: " +
							(acodecs != null ? TextUtils.join(",", acodecs) : ""));
					return;
				}
				startMpdPopulate(populateObserver, curStream, aDesiredVideoBandwidth, aDesiredAudioBandwidth, aAssetId, aMetadata);
			}
			
			@Override
			public void onError(int aError, String aMessage) {
				CnCLogger.Log.d("Error on manifest parser - { error: " + aError + ", msg:" + aMessage +"}");
				// Reports failure with a null asset, so writeManifestFiles writes no files and
				// only forwards the error code to complete.
				notifyComplete(aObserver, null, aError, false);; 
			}
		};
		// Starts parsing the manifest URL; the outcome arrives through either
		// onManifestParseComplete or onError on the observer built above.
		MPDManifestParser.parseTask(aManifestURL, observer);
		
	}
	
	
	@Override
	public ISegmentedAsset createHSSSegmentedAsset(URL aManifestUrl, int aDesiredVideoBandwidth, int aDesiredAudioBandwidth, String aAssetId, String aMetaData, boolean aAddToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
		// non-positive bandwidths are replaced by 1
		if (aDesiredVideoBandwidth <= 0) {
			aDesiredVideoBandwidth = 1;
		}
		if (aDesiredAudioBandwidth <= 0) {
			aDesiredAudioBandwidth = 1;
		}
		// Same blocking pattern as createMPDSegmentedAsset: the holder receives the asset in
		// complete, and the latch releases this thread.
		final IdentifierHolder holder = new IdentifierHolder();
    	final CountDownLatch latch = new CountDownLatch(1);
		try {
			parseHssManifest(new ISegmentedAssetFromParserObserver() {
				@Override
				public String didParseSegment(ISegment aSeg) {
					return aSeg.getRemotePath();	
				}
				@Override
				public void willAddToQueue(ISegmentedAsset aSegmentedAsset) {
				}
				
				@Override
				public void complete(ISegmentedAsset aHssFile, int aError, boolean queued) {
						holder.identifier = aHssFile;
						latch.countDown();

				}}, aManifestUrl, aDesiredVideoBandwidth, aDesiredAudioBandwidth, aAssetId, aMetaData, aAddToQueue, assetPermissionObserver);
			latch.await();
		} catch (Exception e) {
			CnCLogger.Log.d("Exception in createHLSSegmentedAsset: This exception is handled and reported for the sake of tracking.", e);
    		latch.countDown();
		}
		return holder.identifier==null ? null : (ISegmentedAsset) holder.identifier;
	}
	
	@Override
	public void createHSSSegmentedAssetAsync(ISegmentedAssetFromParserObserver aObserver, URL aManifestUrl, int aDesiredVideoBandwidth, int aDesiredAudioBandwidth, String aAssetId, String aMetaData, boolean aAddToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
		// non-positive bandwidths are replaced by 1
		if (aDesiredVideoBandwidth <= 0) {
			aDesiredVideoBandwidth = 1;
		}
		if (aDesiredAudioBandwidth <= 0) {
			aDesiredAudioBandwidth = 1;
		}
		parseHssManifest(aObserver, aManifestUrl, aDesiredVideoBandwidth, aDesiredAudioBandwidth, aAssetId, aMetaData, aAddToQueue, assetPermissionObserver);
	}
	
	
	/**
	 * Same flow as parseMpdManifest except that the parsed manifest goes straight to
	 * startHssPopulate with no codec conversion, and every segment, with none skipped, is offered
	 * to didParseSegment.
	 */
	private void parseHssManifest(final ISegmentedAssetFromParserObserver aObserver, URL aManifestURL, final int aDesiredVideoBandwidth, final int aDesiredAudioBandwidth, final String aAssetId, final String aMetadata, final boolean aAddToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
		
		
		HssManifestParser.HSSManifestParserObserver observer = new HssManifestParser.HSSManifestParserObserver() {
			
			@Override
			public void onManifestParseComplete(IHssManifest aManifest) {
				
				/* we have the manifest now populate the asset */
				PopulateObserver populateObserver = new PopulateObserver() {

					@Override
					public void onSegmentedFileReady(VirtuosoSegmentedFile aVirtuosoSegmentedFile) {
						
						int errorCode = 0;
						// A null file means PopulateTask failed and has already deleted the
						// partial rows; error code 6 is reported.
						if (null != aVirtuosoSegmentedFile) {
							List<ISegment> segments = aVirtuosoSegmentedFile.getAllSegments(context);
							for(ISegment segment: segments) {
								String path = aObserver.didParseSegment(segment);
								if (!path.equals(segment.getRemotePath())) {
									IEngVirtuosoFileSegment internalSegment = (IEngVirtuosoFileSegment) segment;
									internalSegment.setRemotePath(path);
									internalSegment.update(context, true);
								}
							}
						} else {
							errorCode = 6; // populate failed
						}
						boolean addedToQueue = aAddToQueue;
						final QueuePermissionResult result = new QueuePermissionResult();
						if (aAddToQueue) {
							if (null != aVirtuosoSegmentedFile) {
								if (null != aObserver) {
									aObserver.willAddToQueue(aVirtuosoSegmentedFile);
								}
								try {
									queue.add(aVirtuosoSegmentedFile, new IQueue.IQueuedAssetPermissionObserver() {
										@Override
										public void onQueuedWithAssetPermission(boolean addedToQueue, boolean permitted,  IAsset aAssetAdded, int assetPermissionErrorCode) {
											result.queued = addedToQueue;
											result.permitted = permitted;
											result.asset = aAssetAdded;
											result.errorCode = assetPermissionErrorCode;
										}
									});
								} catch (Exception e) {
									CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
									errorCode = 1001;
									addedToQueue = false;
								}
							} else {
								addedToQueue = false;
							}
						}
						notifyComplete(aObserver, aVirtuosoSegmentedFile, errorCode, aAddToQueue ? result.queued : addedToQueue);	
						if (null != aVirtuosoSegmentedFile && (assetPermissionObserver != null)) {
							assetPermissionObserver.onQueuedWithAssetPermission(result.queued, result.permitted, result.asset, result.errorCode);
						}
					}
				};
				// The parser must deliver an HssManifestAdapter, because PopulateTask needs its
				// URL to create the record.
				startHssPopulate(populateObserver, (HssManifestAdapter) aManifest, aDesiredVideoBandwidth, aDesiredAudioBandwidth, aAssetId, aMetadata);	
			}
			
			@Override
			public void onError(int aError, String aMessage) {
				CnCLogger.Log.d("Error on manifest parser - { error: " + aError + ", msg:" + aMessage +"}");
				notifyComplete(aObserver, null, aError, false);; 
			}
		};
		HSSManifestParser.parseTask(aManifestURL, observer);
		
	}
	
	/**
	 * Mutable result shared between the queue observer and the code after queue.add. Its defaults
	 * mean not queued, not permitted, no asset and error code 0.
	 */
	private class QueuePermissionResult {
		boolean queued = false;
		boolean permitted = false;
		IAsset asset = null;
		int errorCode;
	}
	
	@Override
	public ISegmentedAsset createHLSSegmentedAsset(URL aManifestUrl, final int aDesiredBitRate, final String aAssetId, final String aMetaData, final boolean aDownloadEncryptionkeys, boolean aAddToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
		// a non-positive bitrate is replaced by 1
		int bandwidth = aDesiredBitRate <= 0 ? 1 : aDesiredBitRate;
		final IdentifierHolder holder = new IdentifierHolder();
    	final CountDownLatch latch = new CountDownLatch(1);
		try {
			parseHlsManifest(new ISegmentedAssetFromParserObserver() {
				@Override
				public String didParseSegment(ISegment aSeg) {
					return aSeg.getRemotePath();	
				}
				@Override
				public void willAddToQueue(ISegmentedAsset aSegmentedAsset) {
				}
				
				@Override
				public void complete(ISegmentedAsset aHlsFile, int aError, boolean queued) {
						holder.identifier = aHlsFile;
						latch.countDown();	
				}}, aManifestUrl, null, bandwidth, aAssetId, aMetaData, aDownloadEncryptionkeys, aAddToQueue, null, 2, null, null, assetPermissionObserver);
			// Released by complete, which every branch of parseHlsManifestTree reaches, including
			// variant selection failures and malformed URLs.
			latch.await();
		} catch (Exception e) {
			CnCLogger.Log.d("Exception in createHLSSegmentedAsset: This exception is handled and reported for the sake of tracking.", e);
    		latch.countDown();
		}
		return holder.identifier==null ? null : (ISegmentedAsset) holder.identifier;
	}
	
	@Override
	public void createHLSSegmentedAssetAsync(ISegmentedAssetFromParserObserver aObserver, URL aManifestUrl, int aDesiredBitRate, String aAssetId, String aMetaData, boolean aDownloadEncryptionkeys, boolean aAddToQueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
		// a non-positive bitrate is replaced by 1
		if (aDesiredBitRate <= 0) {
			aDesiredBitRate = 1;
		}
		// Same arguments as the synchronous form, but the result reaches aObserver.complete on the
		// parser or populate thread.
		parseHlsManifest(aObserver, aManifestUrl, null, aDesiredBitRate, aAssetId, aMetaData, aDownloadEncryptionkeys, aAddToQueue, null, 2, null, null, assetPermissionObserver);
	}
	
	/**
	 * Whether the codecs contain one of the configured audio codecs; true if none are configured
	 */
	private boolean isAudioCodecAllowed(String codecs) {
		// Substring match: allowed "mp4a" accepts "avc1.4d401f,mp4a.40.2". A null or empty list
		// allows every codec; otherwise a variant without CODECS is not allowed.
		final String[] allowedAudioCodecs = settings.getAudioCodecsToDownload();
		if (allowedAudioCodecs == null || allowedAudioCodecs.length == 0) {
			return true;
		}
	    boolean result = false;
		if (allowedAudioCodecs != null && allowedAudioCodecs.length > 0) {
		    for (String allowed : allowedAudioCodecs) {
	           	if (codecs != null && codecs.contains(allowed)) {
	           		result = true;
	           		break;
	           	}
		    }
		}
		return result;
	}
	
	/**
	 * Creates the per-request state shared by every recursive step: the pending rendition list and
	 * a map that holds the raw text of the top-level manifest. The top-level URL string is the map
	 * key, so only that download is cached.
	 */
	private void parseHlsManifest(final ISegmentedAssetFromParserObserver aObserver, URL aManifestURL, final VirtuosoSegmentedFile aExisting, final int aDesiredBitRate, final String aAssetId, final String aMetadata, final boolean aDownloadEncryptionKeys, final boolean aAddToQueue, final String aCodecs, final int aManifestType, final String aSubFolder, final Object aTrackInfo, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
		/* start parsing the manifest */
		final List<IHlsMediaInfo> mediaPlaylists = new ArrayList<IHlsMediaInfo>();
		final Map<String, String> cachedManifests = new HashMap<>();
		parseHlsManifestTree(aObserver, aManifestURL, aExisting, aDesiredBitRate, aAssetId, aMetadata, aDownloadEncryptionKeys, aAddToQueue, aCodecs, aManifestType, aSubFolder, aTrackInfo, assetPermissionObserver, aManifestURL.toString(), cachedManifests, mediaPlaylists);
	}
	
	/**
	 * Each call starts one parse. For a master playlist, onPlaylistParseComplete picks one variant
	 * and starts a parse of it; for a media playlist, onManifestParseComplete populates the file.
	 * After population, any pending renditions are parsed one at a time into the same file, and
	 * completion is reported once the list is empty.
	 */
	private void parseHlsManifestTree(final ISegmentedAssetFromParserObserver aObserver, URL aManifestURL, final VirtuosoSegmentedFile aExisting, final int aDesiredBitRate, final String aAssetId, final String aMetadata, final boolean aDownloadEncryptionKeys, final boolean aAddToQueue, final String aCodecs, final int aManifestType, final String aSubFolder, final Object aTrackInfo, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver, final String aManifestUrlKey, final Map<String, String> cachedManifests, final List<IHlsMediaInfo> mediaPlaylists) {

		/* start parsing the manifest */
		HlsManifestParser.M3u8ParserObserver observer = new HlsManifestParser.M3u8ParserObserver() {
			@Override
			public void onError(int aError, String aMessage) {
					notifyComplete(aObserver, null, aError, false);;
			}
			@Override
			public void onPlaylistParseComplete(IHlsMediaInfo[] aMedInfoArr, IHlsPlaylistInfo[] aPlInfoArr, Playlist topLevelplaylist) {
				// The pending rendition list is rebuilt from this master playlist alone, so
				// entries from an earlier master parse cannot leak in.
				mediaPlaylists.clear();
				
				/* iterate and get the lowest and the highest below the desired bitrate */
				IHlsPlaylistInfo lowest = null;
				IHlsPlaylistInfo highest = null;
				IHlsPlaylistInfo closest = null;					

				// An exact bandwidth match wins and stops the scan; otherwise the highest
				// bandwidth below the target is used, and failing that the lowest overall. With
				// allowed variants of 400k, 800k and 1.2M, a 1M target picks 800k, a 300k target
				// picks 400k, and an 800k target stops at 800k.
				for(IHlsPlaylistInfo info: aPlInfoArr) {
					if (isAudioCodecAllowed(info.getCodecs())) {
						if (info.getBandWidth() == aDesiredBitRate) {
							closest = info;
							break;
						}
						if ((null == highest || info.getBandWidth() > highest.getBandWidth()) && info.getBandWidth() < aDesiredBitRate) {
							highest = info;
						}
						if (null == lowest || info.getBandWidth() < lowest.getBandWidth()) {
							lowest = info;
						}
					}
				}
				if(closest == null ) {
					closest = highest != null ? highest : lowest;
				}
				// No variant passed the codec filter, or the playlist had none. Error 3 is
				// reported with the configured codec list when one exists, or with a no-playlists
				// message otherwise.
				if (closest == null) {
					String[] acodecs = settings.getAudioCodecsToDownload();
					if (acodecs != null && acodecs.length > 0) {
						this.onError(3, "no streams match desirec codecs: " + TextUtils.join(",", acodecs));
					} else {
						this.onError(3, "manifest contains no playlists");
					}
					return;
				}
				/* now iterate through the mediainfos and find - subs and audio */
				for(IHlsMediaInfo info: aMedInfoArr) {
					// A subtitle rendition is kept only when its group ID matches the chosen
					// variant's subtitle group, compared without regard to case.
					if("subtitles".equalsIgnoreCase(info.getType()) && !TextUtils.isEmpty(closest.getSubtitleGroup()) && closest.getSubtitleGroup().equalsIgnoreCase(info.getGroupID())) {
						mediaPlaylists.add(info);
					} else if ("audio".equalsIgnoreCase(info.getType())) {
						// An audio rendition is kept when any codec-allowed variant, not just the
						// chosen one, names its group; the break adds each rendition at most once.
						for (IHlsPlaylistInfo pi : aPlInfoArr) {
							if (isAudioCodecAllowed(pi.getCodecs())) {
							   	if (!TextUtils.isEmpty(pi.getAudioGroup()) && pi.getAudioGroup().equalsIgnoreCase(info.getGroupID())) {
							   		mediaPlaylists.add(info);
							   		break;
							   	}
							}
						}
					}
				}

				try {
					// Parses the chosen variant as a media playlist, manifest type 2, passing its
					// bandwidth and codecs and the variant itself as track info. No existing file
					// is passed, so a new record is created for it.
					parseHlsManifestTree(aObserver, closest.getURI().toURL(), null, closest.getBandWidth(), aAssetId, aMetadata, aDownloadEncryptionKeys, aAddToQueue, closest.getCodecs(), 2, null, closest, assetPermissionObserver, aManifestUrlKey, cachedManifests, mediaPlaylists);
				} catch (MalformedURLException e) {
					// A variant URI that cannot become a URL is reported as error 5 with no asset.
					notifyComplete(aObserver, null, 5, false);
				}
			}
			
			@Override
			public void onManifestParseComplete(IHlsManifest aManifest) {
				
				/* we have the manifest now populate the asset */
				PopulateObserver populateObserver = new PopulateObserver() {


					@Override
					public void onSegmentedFileReady(VirtuosoSegmentedFile aVirtuosoSegmentedFile) {
					
						/* see if there is more parsing to do */
						boolean addedToQueue = aAddToQueue;
						int errorCode = 0;
						CnCLogger.Log.d("Populate complete.  Still have " + mediaPlaylists.size() + " manifests to finish.");
						// An empty rendition list means the variant and every rendition have been
						// populated, so this branch finishes: segment paths are rewritten, the
						// asset is optionally queued, and completion is reported.
						if(mediaPlaylists.isEmpty()) {
							if (null != aVirtuosoSegmentedFile) {
								// getSegments is used here, whereas the HSS and MPD paths call
								// getAllSegments.
								List<ISegment> segments = aVirtuosoSegmentedFile.getSegments(context);
								for(ISegment segment: segments) {
									String path = aObserver.didParseSegment(segment);
									if (!path.equals(segment.getRemotePath())) {
										IEngVirtuosoFileSegment internalSegment = (IEngVirtuosoFileSegment) segment;
										internalSegment.setRemotePath(path);
										internalSegment.update(context, true);
									}
								}
							} else {
								errorCode = 6; // populate failed
							}
							final QueuePermissionResult result = new QueuePermissionResult();
							if (aAddToQueue) {
								if (null != aVirtuosoSegmentedFile) {
									if (null != aObserver) {
										aObserver.willAddToQueue(aVirtuosoSegmentedFile);
									}
									try {
										queue.add(aVirtuosoSegmentedFile, new IQueue.IQueuedAssetPermissionObserver() {
											@Override
											public void onQueuedWithAssetPermission(boolean addedToQueue, boolean permitted,  IAsset aAssetAdded, int assetPermissionErrorCode) {
												result.queued = addedToQueue;
												result.permitted = permitted;
												result.asset = aAssetAdded;
												result.errorCode = assetPermissionErrorCode;
											}
										});
									} catch (Exception e) {
										CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
										errorCode = 1001;
										addedToQueue = false;
									}
								} else {
									addedToQueue = false;
								}
							}
							// The cached master text, when present, is passed on so
							// writeManifestFiles can save it as original_manifest and look for
							// extra streams in it.
							String manifest = null;
							if (aManifestUrlKey != null && cachedManifests.containsKey(aManifestUrlKey)) {
								manifest = cachedManifests.get(aManifestUrlKey);
							}
							notifyComplete(aObserver, aVirtuosoSegmentedFile, errorCode, aAddToQueue ? result.queued : addedToQueue, manifest);
							if (null != aVirtuosoSegmentedFile && (assetPermissionObserver != null)) {
								assetPermissionObserver.onQueuedWithAssetPermission(result.queued, result.permitted, result.asset, result.errorCode);
							}

						} else {
							// Renditions are taken from the front, so they are parsed in the order
							// the master playlist listed them.
							IHlsMediaInfo info = mediaPlaylists.get(0);
							mediaPlaylists.remove(0);
							try {
								// the media info may have no URL
								URL url = null;
								if (info.getURI() !=null && !TextUtils.isEmpty(info.getURI().toString())) {
									url = info.getURI().toURL();
								}
								// The populated file is passed as the existing file, so the
								// rendition's segments are added to the same record, with the
								// rendition's own manifest type, sub-folder and track info.
								parseHlsManifestTree(aObserver, url, aVirtuosoSegmentedFile, aDesiredBitRate, aAssetId, aMetadata, aDownloadEncryptionKeys, aAddToQueue, aCodecs, info.getManifestType(), info.getSubFolder(), info, assetPermissionObserver, aManifestUrlKey, cachedManifests, mediaPlaylists);
							} catch (MalformedURLException e) {
								// A malformed rendition URI stops the chain and reports error 5
								// with no asset, so the remaining renditions are not parsed.
								CnCLogger.Log.e("Invalid ext-x-media URL", e);
								notifyComplete(aObserver, null, 5, false);
							}
						}
					}
			
					};

				CnCLogger.Log.d("Populating manifest from " + ((HlsManifestAdapter)aManifest).getUrl());

				// The existing file is null for a variant parse and is the already-populated file
				// for each rendition parse.
				startHlsPopulate(populateObserver, aExisting, (HlsManifestAdapter) aManifest, aDesiredBitRate, aAssetId, aMetadata, aDownloadEncryptionKeys, aCodecs);
			}

			@Override
			public void onManifestDownloadComplete(String manifestUrl, String manifest) {
				// Keeps only the download whose URL equals the top-level key; variant and
				// rendition downloads have other URLs and are ignored.
				if (aManifestUrlKey != null && aManifestUrlKey.equals(manifestUrl)) {
					cachedManifests.put(aManifestUrlKey, manifest);
				}
			}
		};
		// Starts the parse; manifest type, sub-folder and track info come from the caller, which
		// is either the entry method or a previous step.
		HLSManifestParser.parseTask(aManifestURL, observer, aManifestType, aSubFolder, aTrackInfo);
	}
	/**
	 * With no manifest text, writeManifestFiles writes no original_manifest and adds no extra
	 * streams.
	 */
	private void notifyComplete(ISegmentedAssetFromParserObserver aObserver, ISegmentedAsset aAsset, int aError, boolean aAdded) {
		writeManifestFiles(aObserver, aAsset,aError,aAdded, null);
	}

	private void notifyComplete(ISegmentedAssetFromParserObserver aObserver, ISegmentedAsset aAsset, int aError, boolean aAdded, String aManifest) {
		writeManifestFiles(aObserver, aAsset, aError, aAdded, aManifest);
	}

	/**
	 * For a non-null asset this saves the original manifest when text is given, rebuilds a master
	 * playlist from the RootManifest rows stored for the asset's uuid, adds matching sibling
	 * streams and writes generated_manifest. complete is then called whether or not an asset
	 * exists.
	 */
	private void writeManifestFiles(final ISegmentedAssetFromParserObserver aObserver, final ISegmentedAsset aAsset, int aError, boolean aAdded, String manifestToCache) {
		if(null != aAsset) {
			// cache the manifest if we need to
			if (!TextUtils.isEmpty(manifestToCache)) {
				// The file name is appended directly to the asset's base directory string.
				File f = new File(aAsset.getLocalBaseDir() + "original_manifest");
				try {
					if (!f.exists()) {
						f.createNewFile();
					}
					Sink sink = Okio.sink(f);
					try {
						// The text is written as UTF-8 and flushed, and the sink is closed in
						// finally; an IOException is only printed, and completion still goes
						// ahead.
						Okio.buffer(sink).writeUtf8(manifestToCache).flush();
					} finally {
						sink.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}


			}


			Cursor c = null;
			StringBuilder sb = new StringBuilder();
			String newline = "\r\n";
			int pos = 0;
			String lastStreamLine = null;
			ArrayList<String> audioGroups = new ArrayList<>();
			String lastStreamUri = null;
			try {
				// Reads the stored playlist lines with their language, type and sub-folder for
				// this asset, ordered by type descending.
				c = context.getContentResolver().query(RootManifest.RootManifestColumns.CONTENT_URI(authority), new String[] {"line", "lang", "type", "sub_folder"}, "uuid=?", new String[]{aAsset.getUuid()}, "type DESC");
				if (null != c && c.getCount() > 0) {
					// The header is written only when rows exist, so an asset with no RootManifest
					// rows leaves the builder empty and no generated_manifest is written.
					sb.append("#EXTM3U");
					sb.append(newline);
					while(c.moveToNext()) {
						String line = c.getString(0);
						if(line.startsWith("#EXT-X-MEDIA:")) {
							String language = c.getString(1);
							if(null == language) {
								language = "";
							}
							String subFolder = c.getString(3);
							if (subFolder == null) {
								subFolder = "";
							}
							String folderPath = subFolder;
							if (!folderPath.endsWith("/")) {
								folderPath = folderPath + "/";
							}
							int type = c.getInt(2);
							// The URI_TAG placeholder becomes a URL-encoded relative path. With
							// sub-folder "a", type 3, language "en" and authority "p",
							// "a/p.m3u8?type=3&lang=en&sub=a" becomes
							// "a%2Fp.m3u8%3Ftype%3D3%26lang%3Den%26sub%3Da". An empty sub-folder
							// gives "/p.m3u8?type=3&lang=en&sub=".
							line = line.replace("URI_TAG", URLEncoder.encode(folderPath + authority+".m3u8?type="+type+"&lang="+language+"&sub="+subFolder, "UTF-8"));
							if(type == 3) {
								// The group-id of each type 3 media line is collected; later a
								// sibling stream is accepted only if its AUDIO group is in this
								// list.
								Map<String, String> attribs = M3u8ParseUtils.parseMediaInfLine(line);
								audioGroups.add(attribs.get("group-id"));
							}
						}
						sb.append(line);
						sb.append(newline);
						// Each stream line is followed by a placeholder URI line ending in
						// ".m3u8?type=<type>". pos moves to the last character of that line's
						// CRLF, so inserting at pos+1 lands just after the most recently written
						// stream entry. lastStreamLine keeps the first stream line written.
						if(line.startsWith("#EXT-X-STREAM-INF:")) {
							sb.append("##REPLACE_WTIH_LOCALHOST_PATH##");
							sb.append(".m3u8?type="+c.getInt(2));
							sb.append(newline);
							pos = sb.lastIndexOf(newline);
							pos+=1;
							if (lastStreamLine == null) {
								lastStreamLine = line;
							}
						}
					}
				} 
			} catch (Exception e) {
				CnCLogger.Log.e("problem retrieving root cursor",e);
			} finally {
				if(c!=null && !c.isClosed()) {
					c.close();
					c = null;
				}
			}

			// Add any additional streams that contain supported audio video
			if (manifestToCache != null) {
				ArrayList<String> streamsToAdd = new ArrayList<>();
				Scanner s = new Scanner(manifestToCache);
				while (s.hasNextLine()) {
					String testLine = s.nextLine();
					if (testLine.equals(lastStreamLine)) {
						lastStreamUri = s.nextLine();
						break;
					}
				}
				s = new Scanner(manifestToCache);
				while (s.hasNextLine()) {
					String testLine = s.nextLine();
					if (!testLine.equals(lastStreamLine)) {
						if (testLine.startsWith("#EXT-X-STREAM-INF:")) {
							String streamTmp = s.nextLine();
							// Example: if the master lists one URI twice with AUDIO groups "g1"
							// and "g2", the chosen line carries "g1", and "g2" was collected from
							// the media lines, then the "g2" line is added.
							if (streamTmp.equals(lastStreamUri)) {
								Map<String, String> attrs = M3u8ParseUtils.parseStreamInfLine(testLine);

								// should be supported audio and video so check codecs
								boolean supportedAudioGroup = audioGroups.contains(attrs.get("audio"));
								boolean codecsAllowed = isAudioCodecAllowed(attrs.get("codecs"));
								if (supportedAudioGroup && codecsAllowed) {
									streamsToAdd.add(testLine);
								}
							}
						}
					}
				}

				// Extra streams are inserted only if at least one was found and at least one
				// stream line was written; each gets a type=2 placeholder URI line.
				if(streamsToAdd.size() > 0 && pos != 0) {
					StringBuilder sbnew = new StringBuilder();
					for (String stream : streamsToAdd) {
						sbnew.append(stream).append(newline);
						sbnew.append("##REPLACE_WTIH_LOCALHOST_PATH##.m3u8?type=2");
						sbnew.append(newline);
					}
					sb.insert(pos+1,sbnew.toString());
				}
			}

			
			// Written only when the RootManifest query produced rows; IOException is printed, and
			// completion still follows.
			if(sb.length()>0) {
				File f = new File(aAsset.getLocalBaseDir() + "generated_manifest");
				try {
					if (!f.exists()) {
						f.createNewFile();
					}
					//write the generated manifest file
					String path = sb.toString();
					Sink sink = Okio.sink(f);
					try {
						Okio.buffer(sink).writeUtf8(path).flush();
					} finally {
						sink.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		} 
		// Reached for both success and failure. Exceptions thrown by the caller's callback are
		// logged so they do not escape into the parser or populate thread.
		if(null != aObserver) {
			try {
				aObserver.complete(aAsset, aError, aAdded);
			} catch (Exception e) {
				CnCLogger.Log.e("unable to perform callback",e);
			}
		}
	}

	private void startHlsPopulate(PopulateObserver observer, VirtuosoSegmentedFile aExisting, HlsManifestAdapter hlsManifest, int aDesiredBitRate, final String aAssetId, final String aMetadata, final boolean aDownloadEncryptionkeys, String aCodecs) {
		// A null observer is rejected before any thread starts. Each call then starts a separate
		// PopulateTask thread, which creates or reuses the record.
		if (observer == null) { throw new NullPointerException("observer"); }
		PopulateTask task = new PopulateTask(observer, aExisting, hlsManifest, aDesiredBitRate, aAssetId, aMetadata, aDownloadEncryptionkeys, aCodecs);
		task.start();
	}
	
	private void startHssPopulate(PopulateObserver observer, HssManifestAdapter hssManifest, int aDesiredVideoBandwidth, int aDesiredAudioBandwidth, final String aAssetId, final String aMetadata) {
		if (observer == null) { throw new NullPointerException("observer"); }
		PopulateTask task = new PopulateTask(observer, hssManifest, aDesiredVideoBandwidth, aDesiredAudioBandwidth, aAssetId, aMetadata);
		task.start();
	}
	
	private void startMpdPopulate(PopulateObserver observer, VirtuosoMediaPresentationDescription mpdData, int aDesiredVideoBandwidth, int aDesiredAudioBandwidth, final String aAssetId, final String aMetadata) {
		if (observer == null) { throw new NullPointerException("observer"); }
		PopulateTask task = new PopulateTask(observer, mpdData, aDesiredVideoBandwidth, aDesiredAudioBandwidth, aAssetId, aMetadata);
		task.start();
	}
	
	/**
	 * Background thread that creates the database record unless an existing one was supplied,
	 * populates it from whichever manifest field is set, and reports to the observer. manifestPath
	 * carries the metadata string and path carries the codecs string.
	 */
	private class PopulateTask extends Thread {

		PopulateObserver observer;
		HlsManifestAdapter hlsManifest;
		HssManifestAdapter hssManifest;
		VirtuosoMediaPresentationDescription mpdDescription;
		VirtuosoSegmentedFile mAssetPrototype;
		int videoBitRate;
		int audioBitRate;
		String path;
		String manifestPath;
		String assetId;
		boolean encryptionKeys;
		
		/**
		 * Shared base constructor: all manifest fields start null, the video rate starts at
		 * Integer.MAX_VALUE and the audio rate at 0; each public constructor then sets exactly one
		 * manifest field.
		 */
		PopulateTask(PopulateObserver observer, String aAssetId, final String aMetadata, final boolean aDownloadEncryptionkeys, String aCodecs) {
			this.observer = observer;
			this.hlsManifest = null;
			this.videoBitRate = Integer.MAX_VALUE;
			this.manifestPath = aMetadata;
			this.assetId = aAssetId;
			this.encryptionKeys = aDownloadEncryptionkeys;
			this.path = aCodecs;
			this.audioBitRate = 0;
			this.hssManifest = null;
			mAssetPrototype = null;
			mpdDescription = null;
		}
		
		/**
		 * The existing file is kept as the prototype, so renditions are populated into the record
		 * created for the variant instead of a new one.
		 */
		PopulateTask(PopulateObserver observer, VirtuosoSegmentedFile aExisting, HlsManifestAdapter aManifest, int aDesiredBitRate, final String aAssetId, final String aMetadata, final boolean aDownloadEncryptionkeys, String aCodecs) {
			this(observer, aAssetId, aMetadata, aDownloadEncryptionkeys, aCodecs);
			this.hlsManifest = aManifest;
			this.videoBitRate = aDesiredBitRate;
			this.audioBitRate = 0;
			mAssetPrototype = aExisting;
		}
		
		/**
		 * The HSS and MPD constructors never set a prototype, so run always creates a new record
		 * for them, with key download off and no codecs.
		 */
		PopulateTask(PopulateObserver observer, HssManifestAdapter hssManifest, int aDesiredVideoBandwidth, int aDesiredAudioBandwidth, final String aAssetId, final String aMetadata) {
			this(observer, aAssetId, aMetadata, false, null);
			this.hssManifest = hssManifest;
			this.videoBitRate = aDesiredVideoBandwidth;
			this.audioBitRate = aDesiredAudioBandwidth;
		}
		
		PopulateTask(PopulateObserver observer, VirtuosoMediaPresentationDescription streamData, int aDesiredVideoBandwidth, int aDesiredAudioBandwidth, final String aAssetId, final String aMetadata) {
			this(observer, aAssetId, aMetadata, false, null);
			this.mpdDescription = streamData;
			this.videoBitRate = aDesiredVideoBandwidth;
			this.audioBitRate = aDesiredAudioBandwidth;
		}
		
		@Override
		public void run() {
			try {
				// Checked in order HLS, HSS, MPD; the record is inserted by the create method
				// before population, so a population failure leaves rows for the catch block to
				// delete.
				if (hlsManifest != null) {
					VirtuosoSegmentedFile hls = mAssetPrototype;
					if (hls == null) {
						// The raw manifest text becomes the new record's playback manifest; the
						// type and version fall back to "VOD" and "3" when empty.
						hls = createHlsFile(assetId, hlsManifest.getUrl().toString(), manifestPath, encryptionKeys, hlsManifest.getType(), hlsManifest.getVersion(), hlsManifest.getRawManifest());
					}
					hls.populate(hlsManifest, videoBitRate, path);
					observer.onSegmentedFileReady(hls);
					
				} else if (hssManifest != null) {
					VirtuosoSegmentedFile hss = mAssetPrototype;
					if (hss == null) {
						hss = createHssFile(assetId, hssManifest.getUrl().toString(), manifestPath);
					}
					hss.populate(hssManifest, videoBitRate, audioBitRate, path);
					observer.onSegmentedFileReady(hss);
					
				} else if(mpdDescription != null) { 
					/* MPD */
					VirtuosoSegmentedFile mpd = mAssetPrototype;
					if (mpd == null) {
						mpd = createMpdFile(assetId, mpdDescription.originalUrl, manifestPath);
					}
					mpd.populateFromMpd(mpdDescription, videoBitRate, audioBitRate, path);
					observer.onSegmentedFileReady(mpd);
				}
				
			} catch (Exception e) {
				// Failure recovery: deletes the /content rows still marked pending with errorType
				// 0 and no fragments, narrowed to this assetId when one is known, then reports a
				// null file. With assetId "x" the selection gains " AND assetId =?" with argument
				// "x"; without one, such rows of any asset are removed.
				ArrayList<Integer> ids = new ArrayList<>();
				ArrayList<String> assetIds = new ArrayList<>();
				Log.e("PopulateTask", "exception  populate manifest", e);
				
				String query = "";
				String[] args = null;
				if (null != assetId) {
					query = " AND assetId =?";
					args = new String[] {assetId};
				}
				ContentResolver resolver = context.getContentResolver();

                Cursor c = null;
                try {
                	/* flush the partial db rows */
                    c = resolver.query(Uri.parse("content://" + authority + "/content"), new String[] {BaseColumns._ID, "assetId"}, "pending=1 AND errorType = 0 AND hlsFragmentCount= 0" + query, args ,BaseColumns._ID + " ASC");
                    
                    // A null cursor throws here and is caught below, leaving the id lists empty so
                    // nothing is deleted.
                    boolean gogogo = c.moveToFirst();
                    int idIndex = c.getColumnIndex(BaseColumns._ID);
                    int assetIdIndex = c.getColumnIndex("assetId");
                    while(gogogo) {
						ids.add(c.getInt(idIndex));
						assetIds.add(c.getString(assetIdIndex));
                        gogogo = c.moveToNext();
                    }
                
                } catch (Exception err) {
                	CnCLogger.Log.e("Issue during recovery from failed asset populate.");
                } finally {
                	if(c!=null) {
                		c.close();
                	}
                }
                for(int id : ids) {
                	// Rows are deleted one at a time by _ID, after the cursor is closed.
                	resolver.delete(Uri.parse("content://" + authority +"/content"), BaseColumns._ID +"=" + id, null);
                }
                
                /* if the observer is connected we should call it with null */
                boolean sent = false;
				// The observer hears the failure (a null file). If no asset id was given, or if
				// that call throws, a parse-failed broadcast goes out for each deleted row's
				// asset id.
				if (null != observer) {
					try {
						observer.onSegmentedFileReady(null);
						sent = true;
					} catch (Exception exception) {
						CnCLogger.Log.w("Did not inform observer succesfully when populate failed " + exception.getMessage());
                    }
				}
				if (!sent || assetId == null) {
					for (String deleteMe:assetIds ) {
						Bundle b = new Bundle();
						b.putString("notification_file", deleteMe);
						// Each broadcast carries one deleted row's assetId under
						// "notification_file" and is addressed to the client message receiver
						// class.
						CommonUtil.Broadcasts.sendBroadcast(authority + ".NOTIFICATION_MANIFEST_PARSE_FAILED", b, VirtuosoContentBox.ClientMessageReceiver.class);
					}
				}
			}
		}
		
	}

	/**
	 * Provider that returns no data; subclasses override the methods they need.
	 */
	class NullAssetProvider implements IAssetProvider {
		/**
		 * queryPaged calls only the four-argument getCursor, so the anonymous subclasses below
		 * override just that method, and the other methods keep returning null.
		 */
		@Override
		public Cursor getCursor() {return null;}
		@Override
		public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {return null;}
		@Override
		public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {return null;}
		@Override
		public Uri CONTENT_URI() {return null;}
	}
	
	/**
	 * Cursors come from /assets/deferred, while getList pages over the separate /content/deferred
	 * path.
	 */
	public final class Deferred implements IAssetProvider {
		@Override
		public final Uri CONTENT_URI() {
			return Uri.parse("content://" 
					+ authority 
					+ "/assets/deferred" );
		}
		
		private final Uri contentDeferredUri() {
			return Uri.parse("content://" 
					+ authority 
					+ "/content/deferred" );
		}
		
		@Override
		public Cursor getCursor() {
			return getCursor(null, null, null, null);
		}
		
		@Override
		public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
			return getCursor(projection, selection, selectionArgs, null);
		}
		
		@Override
		public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
			return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
		}
		
		/**
		 * @return the list of deferred entries
		 */
		public List<IIdentifier> getList() {
			// Pages through /content/deferred, oldest creationTime first.
			return queryPaged(new NullAssetProvider() {
				@Override
				public Cursor getCursor(String[] projection,
										 String selection,
										 String[] selectionArgs, String sort) {
					return context.getContentResolver().query(contentDeferredUri(), projection, selection, selectionArgs, sort);
				}
			}, "creationTime ASC");
		}	
	} 
	
	/**
	 * Cursors come from /assets/downloaded, while getList pages over /internal/downloaded.
	 */
	public final class Downloaded implements IAssetProvider {
		@Override
		public final Uri CONTENT_URI() {
			return Uri.parse("content://" 
					+ authority 
					+ "/assets/downloaded" );
		}
		
		private final Uri internalDownloadedUri() {
			return Uri.parse("content://" 
					+ authority 
					+ "/internal/downloaded" );
		}
		
		@Override
		public Cursor getCursor() {
			return getCursor(null, null, null, null);
		}
		
		@Override
		public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
			return getCursor(projection, selection, selectionArgs, null);
		}
		
		@Override
		public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
			return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
		}
		
		public List<IIdentifier> getList() {
			// Pages through /internal/downloaded, oldest creationTime first.
			return queryPaged(new NullAssetProvider() {
				@Override
				public Cursor getCursor(String[] projection,
									 String selection,
									 String[] selectionArgs, String sort) {
					return context.getContentResolver().query(internalDownloadedUri(), projection, selection, selectionArgs, sort);
				}
			}, "creationTime ASC");
		}	
	}
	
	/**
	 * Cursors come from /assets/expiredAssets, while getList pages over /internal/expiredAssets.
	 */
	public final class Expired implements IAssetProvider {
		@Override
		public final Uri CONTENT_URI() {
			return Uri.parse("content://" 
					+ authority 
					+ "/assets/expiredAssets" );
		}
		
		private final Uri internalExpiredUri() {
			return Uri.parse("content://" 
					+ authority 
					+ "/internal/expiredAssets" );
		}
		
		@Override
		public Cursor getCursor() {
			return getCursor(null, null, null, null);
		}
		
		@Override
		public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
			return getCursor(projection, selection, selectionArgs, null);
		}
		
		@Override
		public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
			return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
		}
		
		public List<IIdentifier> getList() {
			// Expired entries are ordered by modifyTime, not creationTime like the other lists.
			return queryPaged(new NullAssetProvider() {
				@Override
				public Cursor getCursor(String[] projection,
									 String selection,
									 String[] selectionArgs, String sort) {
					return context.getContentResolver().query(internalExpiredUri(), projection, selection, selectionArgs, sort);
				}
			}, "modifyTime ASC");
		}	
	}
	
	
   /**
    * Download queue operations, all expressed as provider updates on /queue and /download paths.
    * Most write paths carry a suffix chosen by the backplane setting, and the provider reacts to
    * the path it receives.
    */
   public final class Queue implements IQueue {
        
    	/*
    	 * Queue inner class, wrapping implementation details for the download queue
    	 */
		
	    @Override
	    public final Uri CONTENT_URI() {
	    	return Uri.parse("content://" 
					+ authority 
					+ "/queue/queuedAssets" );
	    }
	        
	    /**
	     * Used with an appended row id in resetErrors to read one content row before it is reset.
	     */
	    private final Uri contentHashUri() {
	    	return Uri.parse("content://" 
					+ authority 
					+ "/content/#" );
	    }
	    
		private final Uri internalQueueUri() {
			return Uri.parse("content://" 
					+ authority 
					+ "/internal/queue/queuedAssets" );
		}
	    
		private final String permissionSuffix() {
			// Read each time a URI is built, so a changed setting applies to the next call. With
			// the setting on, "/queue/add" becomes "/queue/addrpq".
			if (backplaneSettings.getRequirePermissionWhenQueued()) {
				return "rpq";
			}
			return "";
		}
	    private final Uri addUri() {
			return Uri.parse("content://" 
					+ authority 
					+ ("/queue/add" + permissionSuffix()) );
		}
	    
	    private final Uri moveUri() {
			return Uri.parse("content://" 
					+ authority 
					+ ("/queue/move" + permissionSuffix()) );
		}
	    
	    private final Uri resetUri() {
			return Uri.parse("content://" 
					+ authority 
					+ ("/queue/reset" + permissionSuffix()) );
		}

		/**
		 * Queue reset URI with the given suffix
		 * @param suffix the suffix appended to the reset path
		 * @return the reset URI
		 */
		private final Uri resetUriWithSuffix(String suffix) {

			return Uri.parse("content://"
					+ authority
					+ ("/queue/reset" + suffix) );
		}
	    
	    private final Uri flushUri() {
	    	return Uri.parse("content://" 
					+ authority 
					+ "/queue/flush" );
	    }
	    
	    private final Uri nextDownloadUri() {
	    	return Uri.parse("content://" 
					+ authority 
					+ ("/download/next"  + permissionSuffix()) );
	    }
	    
	    private final Uri internalUpdateUri() {
			return Uri.parse("content://" 
					+ authority 
					+ "/internal/update" );
		}
		
		/**
		 * Chosen over /internal/update when updateFromDownloader is called with silent set to
		 * true.
		 */
		private final Uri silentUpdateUri() {
			return Uri.parse("content://" 
					+ authority 
					+ "/internal/silentupdate" );
		}
	    
	    private final Uri completeUri() {
	    	return Uri.parse("content://" 
					+ authority 
					+ ("/download/complete" + permissionSuffix()) );
	    }
	    
	    private final Uri errorUri() {
	    	return Uri.parse("content://" 
					+ authority 
					+ ("/download/error" + permissionSuffix()) );
	    }
		
		private final Uri maxErrorUri() {
			return Uri.parse("content://" 
					+ authority 
					+ ("/download/maxerror" + permissionSuffix()) );
		}
	    
	    /**
	     * Package-visible, and it carries no permission suffix.
	     */
	    final Uri observerChangeUri() {
	    	return Uri.parse("content://" 
					+ authority 
					+ "/queue/observerchange" );
	    }
	    
	    @Override
	    public Cursor getCursor() {
	    	return getCursor(null, null, null, null);
	    }
  	
    	@Override
    	public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
    		return getCursor(projection, selection, selectionArgs, null);
    	}
  	
    	@Override
    	public  Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
    		return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
    	}
		
	
		/**
		 * Return the content state for a specific asset id 
		 */
		public int contentstate(int aId) {
			// Reads the contentState column of /content/<id>; -1 is returned when the row is
			// missing, the cursor is null, or the query throws.
			int result = -1;
			/*
			 * Fetch the content state for a given asset id 
			 */
			Cursor c = null;
			try {
				c = context.getContentResolver().query(ContentUris.withAppendedId(Uri.parse(buildContentUri(authority) + "/content"), aId), new String[] {"contentState"}, null, null, null);
	        	if (null == c || !c.moveToFirst()) {
	        		result = -1;
	        	} else {		
	        		result = c.getInt(0);
	        		c.close();
	        		c = null;
	        	}
			} catch (Exception e) {
				CnCLogger.Log.e("Problem retrieving state", e);
				result = -1;
			} finally {
	        	if(c!=null && !c.isClosed()) {
	        		c.close();
	        		c = null;
	        	}
			}
			return result;
		}
		
		
		@Override
		public int size () {
			int count = 0;
			Cursor c = null;
			try {
				c = context.getContentResolver().query(this.CONTENT_URI(), new String[] {BaseColumns._ID}, null, null, null);
				if(null != c) {
					count = c.getCount();
				}
			} finally {
				if(c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
			}
	    	return count;
		}
		
		public int maxErroredCount() {
			int count = 0;
			Cursor c = null;
			try {
				// "errorCount>2" counts entries with 3 or more errors, which includes the entries
				// queueAsset forces to an errorCount of 3.
				c = context.getContentResolver().query(this.CONTENT_URI(), new String[] {BaseColumns._ID}, "errorCount>2", null, null);
				if(null != c) {
					count = c.getCount();
				}
			} finally {
				if(c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
			}
	    	return count;
		}
		
		public int deniedAccountCount() {
			int count = 0;
			Cursor c = null;
			try {
				// Counts queued rows whose downloadPermissionCode equals -61.
				c = context.getContentResolver().query(this.CONTENT_URI(), new String[] {BaseColumns._ID}, "downloadPermissionCode=-61", null, null);
				if(null != c) {
					count = c.getCount();
				}
			} finally {
				if(c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
			}
	    	return count;
		}
		
		
		public int deniedAssetCount() {
			int count = 0;
			Cursor c = null;
			try {
				// Counts queued rows whose downloadPermissionCode equals -62.
				c = context.getContentResolver().query(this.CONTENT_URI(), new String[] {BaseColumns._ID}, "downloadPermissionCode=-62", null, null);
				if(null != c) {
					count = c.getCount();
				}
			} finally {
				if(c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
			}
	    	return count;
		}
		
		public int deniedAssetCopiesCount() {
			int count = 0;
			Cursor c = null;
			try {
				// Counts queued rows whose downloadPermissionCode equals -64.
				c = context.getContentResolver().query(this.CONTENT_URI(), new String[] {BaseColumns._ID}, "downloadPermissionCode=-64", null, null);
				if(null != c) {
					count = c.getCount();
				}
			} finally {
				if(c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
			}
	    	return count;
		}

		/**
		 * @return the list of entries in the queue ordered by queue position
		 */
    public List<IIdentifier> getList() {
    	// Pages through /internal/queue/queuedAssets ordered by queuePosition ascending, so the
    	// list is in queue order.
    	List<IIdentifier> result = queryPaged(new NullAssetProvider() {
			@Override
			public Cursor getCursor(String[] projection,
	 								 String selection,
	 								 String[] selectionArgs, String sort) {
				return context.getContentResolver().query(internalQueueUri(), projection, selection, selectionArgs, sort);
			}
    	}, "queuePosition ASC");
    	return result;
    }	
    	
		/**
		 * Add an asset to the end of the download queue.
		 * @param aAsset the asset to queue
		 */
	    @Override
	    public void add(IAsset aAsset) {
	    	
	    	// Integer.MAX_VALUE is passed as the position for an append, and no observer is
	    	// notified.
	    	addAt(aAsset, Integer.MAX_VALUE, null);
	    }

		/**
		 * @see #add(IAsset)
		 * @param asset the asset to queue
		 * @param observer an observer notified with the result of queuing
		 */
		@Override
		public void add(IAsset asset, @Nullable IQueue.IQueuedAssetPermissionObserver observer) {
			// Same append position; the observer receives the queue and permission outcome once
			// the permission request finishes.
			addAt(asset, Integer.MAX_VALUE, observer);
		}

		/**
		 * Add an asset to the download queue.
		 * @param aAsset the asset to queue
		 * @param aPosition the position in the queue for this asset
		 */
		@Override
		public void addAt(IAsset aAsset, int aPosition) {
			addAt(aAsset, aPosition, null);
	    }
	    

		/**
		 * Runs the permission decision off the caller's thread; addAt wraps it in a FutureTask,
		 * posts it with CommonUtil.post and blocks on get().
		 */
		private final class PermissionRequestTask implements Callable<IAssetPermission> {
			private final IEngVAsset asset;

			PermissionRequestTask(@NonNull IEngVAsset assetParam) {
				this.asset = assetParam;
			}

			IAssetPermission requestPermission() throws Exception {
				boolean needsToRequestPermission = false;
				// Permission is needed only when the backplane feature is enabled and at least one
				// limit is set (any value above -1), or when the settings always require a
				// request.
				if (!backplaneSettings.getBackplaneFeatureDisabled()) {
						if (backplaneSettings.getMaxDownloadsPerAccount() > -1 ||
								backplaneSettings.getMaxDownloadsPerAsset() > -1 ||
								backplaneSettings.getMaxCopiesPerAsset() > -1 ||
								settings.alwaysRequestPermission() ||
								asset.getAssetDownloadLimit() > -1
								)
							needsToRequestPermission = true;
				}

				IAssetPermission response;
				// When permission is required at queue time, the backplane requests run
				// synchronously in order (end permission, removals, then start permission),
				// sharing one Bundle. The start response sets the asset's permission code and, on
				// denial, its download status.
				if (needsToRequestPermission && backplaneSettings.getRequirePermissionWhenQueued()) {
					/* synchronous request */
					Bundle data = new Bundle();
					new DownloadEndPermissionRequest(context, authority).executeToJson(context, data);
					new DownloadsRemovedRequest(context, authority).executeToJson(context, data);



					DownloadStartPermissionRequest preqone = new DownloadStartPermissionRequest(context, authority, asset.getAssetId(), asset.getUuid(), asset.getAssetDownloadLimit());
					preqone.executeToJson(context, data);
					response = preqone.getAssetPermission();
					asset.setPermissionResponse(response);
					asset.setDownloadPermissionCode(response.getResponseCode());
					if(response.isDenied()) {
						asset.setDownloadStatus(response.getAssetStatus());
					}
					// The asset's last stored response is what is returned, which is the one set
					// from the start request just above.
					response = asset.getLastPermissionResponse();


				}  else if (needsToRequestPermission) {
					// When permission is needed but not required at queue time, a response is
					// built with Integer.MAX_VALUE as its first argument. isQueueableErrorCode
					// accepts MAX_VALUE only when that setting is still off.
					response = new AssetPermissionResponse(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
					asset.setPermissionResponse(response);
				} else {
					// When no permission is needed, the response is built with -1 as its first
					// argument, which both code checks accept.
					response = new AssetPermissionResponse(-1, Integer.MIN_VALUE, Integer.MIN_VALUE);
					asset.setPermissionResponse(response);
				}
				return response;
			}

			@Override
			public IAssetPermission call() throws Exception {
				return requestPermission();
			}

		}
		
		private boolean isQueueableErrorCode(int errorCode) {
			// Decides whether a queue row is written: codes -1, 0, 13, 14 and 17 are written,
			// MAX_VALUE is written only when permission is not required at queue time, and
			// anything else, e.g. -62, is refused.
			switch(errorCode) {
			case -1:
			case 0:
			case 13:
			case 14:
			case 17:
				return true;
			case Integer.MAX_VALUE:
				return !backplaneSettings.getRequirePermissionWhenQueued();
				
			default:
				return false;
			}
		}

		private boolean isDirectQueueableCode(int errorCode) {
			// Narrower check, reported to the observer as "permitted": only -1, 0 and, on the same
			// condition, MAX_VALUE pass. So code 13 is queued but reported as not permitted.
			switch(errorCode) {
			case -1:
			case 0:
				return true;
			case Integer.MAX_VALUE:
				return !backplaneSettings.getRequirePermissionWhenQueued();

			default:
				return false;
			}
		}
		private void queueAsset(final IAsset asset, int aPosition, int errorCode, @Nullable IQueuedAssetPermissionObserver observer) {
			// The row's own values plus the queue position are sent to the add URI; the observer
			// is called afterwards whether or not the row was written.
			boolean permitted = isQueueableErrorCode(errorCode);
			if (permitted) { 
				ContentValues queueEntry = toContentValues(asset);
				queueEntry.put("queuePosition", aPosition);
				/* informaton on the last permission response */
				IEngVAsset engVAsset = (IEngVAsset)asset;
				int dpCode = engVAsset.getDownloadPermissionCode();
				// A code of -1 stores no permission data. Any other code is stored with the
				// encoded permission response, and a nonzero code also stores the asset's download
				// status as errorType.
				if (dpCode != -1) {

					queueEntry.put("downloadPermissionCode", engVAsset.getDownloadPermissionCode());
					if(dpCode != 0) {
						queueEntry.put("errorType", asset.getDownloadStatus());
						/* mark these denials as having reached the max error count */
						if(dpCode == -62 ||
								dpCode == -300 ||
								 dpCode == -64
								) {
							// Codes -62, -300 and -64 get an errorCount of 3, which
							// maxErroredCount counts and which resetErrors treats as having
							// reached the maximum.
							queueEntry.put("errorCount", 3);
						}
					}

					queueEntry.put("downloadPermissionResponse", engVAsset.getBase64AssetPermission());
				}
				context.getContentResolver().update(ContentUris.withAppendedId(addUri(), asset.getId()), queueEntry, null, null);
				// Each successful queue write also triggers the expiry broadcast.
				sendExpiryBroadcast();
				//
				// Analytics event
				//
		        String type = null;
		        // Any connection that isCell does not report as cellular is logged as "wifi".
		        if (CommonUtil.NetworkHelpers.isCell(CommonUtil.getApplicationContext()))
		        	type = "cellular";
		        else
		        	type = "wifi";
				IEngVEvent event = InterfaceFactory.virtuosoEvent("queue_for_download", asset.getAssetId(), type);
				eventInstance.addEvent(event);
			}
			if (null != observer) {
				observer.onQueuedWithAssetPermission(permitted, isDirectQueueableCode(errorCode), asset, errorCode);
			}
		}
		
		@Override
		public void addAt(final IAsset aAsset, final int aPosition, @Nullable IQueue.IQueuedAssetPermissionObserver observer) {
			/* now check for the permissions for this asset */
			if (null == aAsset) {
				// A null asset returns at once, without calling the observer.
				return;
			}

			// The cast requires an engine asset; the calling thread then blocks in get() until the
			// posted task finishes.
			FutureTask<IAssetPermission> queueingTask = new FutureTask<>(new PermissionRequestTask((IEngVAsset) aAsset));
			CommonUtil.post(queueingTask);

			try {
				IAssetPermission response = queueingTask.get();
				queueAsset(aAsset, aPosition, response.getPermission(), observer);
			} catch (Exception e) {
				// A failed or interrupted permission request is only printed: no queue row is
				// written and the observer is not called.
				e.printStackTrace();
			}
		}

		/**
		 * Move the asset's position in the queue.
		 * @param aAsset the asset to be moved
		 * @param aNewPosition the new queue position for the asset.
		 */
		@Override
		public void move(IAsset aAsset, int aNewPosition) {
			/* update the asset and its queue position */
			if(null == aAsset) {
				return;
	        }
			// Sends the asset's full values together with the new position, whereas move(int, int)
			// sends only the position.
			updatePosition(aAsset.getId(), aNewPosition, toContentValues(aAsset));
		}

		/**
		 * Move the asset's position in the queue.
		 * @param aId the local id of the asset to be moved
		 * @param aNewPosition the new queue position for the asset.
		 */
		@Override
	    public void move(int aId, int aNewPosition) {
	    	updatePosition(aId, aNewPosition, null);
	    }
	    
	    /**
		* Flush the download queue.
		*/
		@Override
		public void flush() {

			// The flush update is bracketed by change notifications on /downloads/flush and
			// /downloads/flush_complete; deleteAll uses the same pair.
			context.getContentResolver().notifyChange(Uri.parse("content://" + authority + "/downloads/flush"),
																				null);
			context.getContentResolver().update(flushUri(), new ContentValues(), null, null);
	    	/* signal completion of the flush */
			context.getContentResolver().notifyChange(Uri.parse("content://" + authority + "/downloads/flush_complete"), null);
		}

		/**
		 * Reset the errors of the specified asset.
		 * Reports an internal event if the asset had reached the max error count.
		 * @param aId the asset id
		 * @return true if success false otherwise
		 */
		@Override
		public boolean resetErrors(int aId) {
			// True only when the reset update changes exactly one row. If the row had 3 or more
			// errors beforehand, a max_error_reset event is also recorded through a new
			// EventInstance.
			boolean result = false;

			Cursor c = null;
			try {
				 c = context.getContentResolver().query(ContentUris.withAppendedId(contentHashUri(), aId), null, null, null, null);
				if( null != c && c.moveToFirst()) {
					// The row is turned into an asset first so its error count can be read before
					// the reset clears it.
					IAsset asset = (IAsset) identifierFromCursor(c);
					c.close();
					c = null;
					boolean hadMaxErrors = asset.getErrorCount() >= 3;
					/* do the update */
					result = (context.getContentResolver().update(ContentUris.withAppendedId(resetUri(), aId), new ContentValues(), null, null) == 1);
					/* if this was a max error - report it */
					if(result && hadMaxErrors ) {
						/* report an internal event to the engine */
						CnCLogger.Log.d("Reporting max errors reset log event.");
						EventInstance event = new EventInstance(context, authority);
						event.addEvent(InterfaceFactory.virtuosoEvent("max_error_reset", asset.getAssetId()));
					}
				} else {
					// When the row cannot be read, the reset is still attempted, but no event is
					// recorded.
					result = (context.getContentResolver().update(ContentUris.withAppendedId(resetUri(), aId), new ContentValues(), null, null) == 1);
				}

			} catch (Exception e) {
				CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking.",e);
			} finally {
				if (null != c && !c.isClosed()) {
					c.close();
					c = null;
				}
			}

			return result;
		}

		private void updatePosition(int aId, int aNewPosition, ContentValues values) {	
			// A null argument is replaced by fresh values; a caller's values object is changed in
			// place by adding queuePosition.
			if(values == null) {
				values = new ContentValues();
			}
			// update the queue position
			values.put("queuePosition", aNewPosition);
	    	context.getContentResolver().update(ContentUris.withAppendedId(moveUri(), aId), values, null, null);
		}

		/**
		 * The "perm", "mad", "mda" and "mac" reset updates all send empty values, and any
		 * exception is logged rather than thrown.
		 */
		public void resetAllPermissionsOnAssets() {
			try {
				context.getContentResolver().update(resetUriWithSuffix("perm"), new ContentValues(), null, null);
			} catch (Exception e) {
				CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking.",e);
			}
		}

		public void resetMADPermissionsOnAssets () {
			try {
				context.getContentResolver().update(resetUriWithSuffix("mad"), new ContentValues(), null, null);
			} catch (Exception e) {
				CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking.",e);
			}
		}

		public void resetMDAPermissionsOnAssets () {
			try {
				context.getContentResolver().update(resetUriWithSuffix("mda"), new ContentValues(), null, null);
			} catch (Exception e) {
				CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking.",e);
			}
		}

		public void resetMACPermissionsOnAssets () {
			try {
				context.getContentResolver().update(resetUriWithSuffix("mac"), new ContentValues(), null, null);
			} catch (Exception e) {
				CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking.",e);
			}
		}

		/**
		 * Reads the next-download path ordered by queuePosition and returns the first row, or null
		 * when there is none or the query fails.
		 */
		public IIdentifier getNextDownload() {
			/* return the next download */
			IIdentifier asset = null;
			Cursor c = null;
			try {
				c = context.getContentResolver().query(nextDownloadUri(), null, null, null, "queuePosition ASC");
				if(null != c && c.moveToFirst()) {
					asset = identifierFromCursor(c);
					c.close();
					c = null;
				}
				
			} catch (Exception err) {
				CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking.",err);
			} finally {
				if (null != c && !c.isClosed()) {
					c.close();
					c = null;
				}
			}
			return asset;
		}

		/*****************************************************************************
		 * Entity update methods
		 ***************************************************************************/

		/**
		 *  Update the entity in the database and the queue
		 */
		public boolean updateFromDownloader(IEngVAsset engVAsset, boolean silent) {
			// Sends the asset's full values; the result is true when at least one row changed.
			return updateRecord(ContentUris.withAppendedId(silent ? silentUpdateUri(): internalUpdateUri(), engVAsset.getId()), toContentValues(engVAsset));

		}

		/**
		 * Mark the asset as complete in the database and the queue
		 */

		public boolean markComplete(IEngVAsset aAsset) {
			// The complete path carries the permission suffix like the other /download paths.
			return updateRecord(ContentUris.withAppendedId(completeUri(), aAsset.getId()), toContentValues(aAsset));
		}

		/**
		 * Mark the asset as errored in the database and the queue
		 */
		public boolean markErrored(IEngVAsset aAsset) {
				// An errorCount below DownloaderImpl.MAX_DOWNLOAD_ERRORS goes to the error path;
				// at or above it, the maxerror path is used.
				return updateRecord(ContentUris.withAppendedId(aAsset.getErrorCount() < DownloaderImpl.MAX_DOWNLOAD_ERRORS ? errorUri() : maxErrorUri(), aAsset.getId()), toContentValues(aAsset));
		}
	    
    } //end of queue class

    
	
	/**
	 * Request deletion of the asset, removing its downloaded content.
	 * @param aAsset the asset to delete
	 */
		@Override
		public void delete(IAsset aAsset) {
			// All delete methods go through requestDelete and differ only in the reason code: user
			// here, remote for remotedelete, internal for internalDelete.
			if (null == aAsset) {return;}// nothing to do
			requestDelete(context, aAsset.getId(), FileManager.DELETION_REASON_USER);
	}
	
	/**
	 * Update an asset record in the provider database with the provided values 
	 * @return true if a record was updated, false otherwise
	 */
	@Override
	public boolean update(IAsset asset) {
		// Writes only these editable fields plus modifyTime, in seconds from milliseconds divided
		// by 1000; a successful update triggers the expiry broadcast.
		boolean result = false;
		if (asset != null) {
			ContentValues cv = new ContentValues();
			Long modifyTime = new Date().getTime()/1000;
			cv.put("modifyTime", modifyTime);
			cv.put("description", asset.getMetadata());
			cv.put("endWindow", asset.getEndWindow());
			cv.put("startWindow", asset.getStartWindow());
			cv.put("eap", asset.getEap());
			cv.put("ead", asset.getEad());
			cv.put("customHeaders", CommonUtil.bundleToJsonString(asset.getCustomHeaders(), "headers"));
			cv.put("firstPlayTime", asset.getFirstPlayTime());
			cv.put("assetDownloadLimit", asset.getAssetDownloadLimit());
			// The update URI is keyed by the asset's local id, so an asset whose insert failed (id
			// -1) changes no row and returns false.
			result = updateRecord(ContentUris.withAppendedId(updateUri(), asset.getId()), cv);
			if (result) {
				sendExpiryBroadcast();
			}
		}
		return result;
	}

    /**
	 * Request deletion of the asset identified by aId, removing its downloaded content.
	 * @param aId a unique id for the asset, most likely provided with IAsset.getId()
	 */
    @Override
    public void delete(int aId) {
		// Deletes by local row id with the user reason.
		requestDelete(context, aId, FileManager.DELETION_REASON_USER);
    }

    /**
     * 
     * Used internally for flagging remote deletions
     * @param aAsset the asset to delete
     */
    public void remotedelete(IAsset aAsset) {
		// The asset must be non-null here, since its id is read without a check.
		requestDelete(context, aAsset.getId(), FileManager.DELETION_REASON_REMOTE);
    }

	
	/**
	 * Trigger the internal delete of the passed asset
	 */
	public void internalDelete(IAsset aAsset) {
		requestDelete(context, aAsset.getId(), FileManager.DELETION_REASON_INTERNAL);
	}

	/**
	 * Trigger the internal delete of the passed asset id
	 */
	public void internalDelete(int aAssetId) {
		requestDelete(context, aAssetId, FileManager.DELETION_REASON_INTERNAL);
	}
	/**
	 * Set the asset to expire with an update to the entity in the database.  
	 * @param aAsset the asset to expire.
	 */
    @Override
    public void expire(IAsset aAsset) {
    	// A null asset is ignored; otherwise expiry is delegated by local id.
    	if (null == aAsset) return;
    	expire(aAsset.getId());
    }

    /**
     * Expire the asset with the given index
     * @param aId the asset index
     */
	@Override
	public void expire(int aId) {
		// Sends empty values to /assets/expire/<id>; the provider applies the expiry.
		context.getContentResolver().update(ContentUris.withAppendedId(expireUri(), aId), new ContentValues(), null, null);
	}
    
	/**
	 * Perform the delete all assets operation
	 */
    @Override
    public void deleteAll() {
    	// The default delete-all passes false as the account-switch flag.
    	deleteAll(false);
    }
	/**
	 * Perform the delete all assets operation
	 */
    public void deleteAll(boolean switch_account) {
    	//delete all assets
    	context.getContentResolver().notifyChange(Uri.parse("content://" + authority + "/downloads/flush"), null);
    	// DeleteAllCommand does the removal between the flush and flush_complete notifications.
    	new DeleteAllCommand(switch_account).init(context, authority).execute();
		context.getContentResolver().notifyChange(Uri.parse("content://" + authority + "/downloads/flush_complete"), null);
		
    }

	/**
	 * Record that the asset has been played offline, and report viewed assets when the network is connected.
	 * @param aAsset the played asset
	 */
	@Override
	public void recordOfflinePlay( IAsset aAsset ) {
		// A viewed row with assetId and uuid is always inserted. Only when connected is a report
		// task posted, and the method does not wait for it.
		if (null != aAsset) {
			ContentValues vals = new ContentValues();
			vals.put("assetId", aAsset.getAssetId());
			vals.put("uuid", aAsset.getUuid());
			context.getContentResolver().insert(AssetViewed.Columns.CONTENT_URI(authority), vals);
			if (CommonUtil.NetworkHelpers.isConnected(context)) {
				FutureTask<Void> asyncAssetViewAction = new FutureTask<Void>(new ReportViewedTask());
				CommonUtil.post(asyncAssetViewAction);
			}
		}
	}

	@Override
	public void  recordOfflinePlay( int aId) {
		// Looks the row up by local id; a missing row or one that is not an IAsset is ignored.
		IIdentifier ident = this.get(aId);
		if(null != ident && ident instanceof IAsset) {
			this.recordOfflinePlay((IAsset)ident);
		}
	}
	
	
    /* **********************************************************************
	 *  Helper Methods
	 * ********************************************************************** */
			
		/**
		 * Request an asset delete
		 * @param ctx the application context
		 * @param entityId
		 * 	  	the asset id for deletion
		 * @param deletionReason 
		 * 		the reason for the deletion
		 */
    private void requestDelete(Context ctx, int entityId, int deletionReason) {
    	// The delete is an update on /assets/delete/<id> carrying delete_reason. The service is
    	// then told, by broadcast, to process deferred subscriptions.
    	CnCLogger.Log.i("requesting delete on " + entityId);
    	ContentValues cv = new ContentValues();
    	cv.put("delete_reason", deletionReason);
    	ctx.getContentResolver().update(ContentUris.withAppendedId(deleteUri(), entityId), cv, null, null);
    	Bundle data = new Bundle();
		data.putString("com.briridor.virtuososdk.client.pckg", authority);

		CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS", data, VirtuosoService.ServiceMessageReceiver.class);
    }
    
    private boolean updateRecord(Uri aUri, ContentValues aContentValues) {
    	int count = 0;
    	try {
    		// Any exception is logged and counted as zero rows, so callers only see true or false.
    		count = context.getContentResolver().update(aUri, aContentValues, null, null);
    	} catch (Exception e) {
    		CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
    	}
    	
    	if (count > 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    private List<IIdentifier> queryPaged(IAssetProvider aAssetProvider, String aSortOrder) {
    	List<IIdentifier> assetList = new ArrayList<IIdentifier>();
    	// " LIMIT start, rows" is appended to the sort order, which relies on the provider placing
    	// the sort text at the end of its SQL. A null or empty sort becomes "_ID ASC".
    	String orderBy = TextUtils.isEmpty(aSortOrder) ? BaseColumns._ID + " ASC"+" LIMIT " : aSortOrder +" LIMIT ";
    	int start = 0;
    	int rows = PAGE_SIZE;
    	String limit = start + ", " + rows;
    	Cursor c = null;
    	try {
    		c = aAssetProvider.getCursor(null, null, null, orderBy + limit);
    		
    		// With 600 rows the queries use LIMIT 0, 250, then 250, 250, then 500, 250, and a
    		// fourth empty page ends the loop. A null cursor ends it as well.
    		while (c != null && c.getCount() > 0) {
				CnCLogger.Log.dev(IAssetProvider.class.getName(),
						"retrieving paged results: [" + c.getCount() + ", " + limit + "]");
    			if (c.moveToFirst() == true) {
    				do {	
    					// A row with an unrecognised contentType adds a null entry to the list.
    					assetList.add(identifierFromCursor(c));
    				} while (c.moveToNext() == true);
    			}
    			start = start + rows;
    			limit = start + ", " + rows;
    			c.close();
    			c = aAssetProvider.getCursor(null, null, null, orderBy + limit);
    		}
    	} catch (Exception e) {
    		// An exception ends paging, and the rows gathered so far are still returned.
    		CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
    	} finally {
    		if(c != null && !c.isClosed()) {
    			c.close();
    			c = null;
    		}
    	}
		return assetList;
    }
    
   	/**
   	 * Send an expiry broadcast to the SDK service message receiver.
   	 */
   	private void sendExpiryBroadcast() {
   		Intent intent = new Intent(authority + "." + "virtuoso.intent.action.ACTION_PROCESS_EXPIRY");
		// The explicit component delivers the broadcast only to the service's message receiver
		// class.
		intent.setComponent(new ComponentName(context, VirtuosoService.ServiceMessageReceiver.class));
		context.sendBroadcast(intent);
   	}
    
 	/**
 	 * Create an IIdentifier from a cursor row
 	 * @param cursor the cursor from which to extract the data
 	 * @return the identifier created from the supplied data
 	 */
	private static IIdentifier identifierFromCursor(Cursor cursor){
		// contentType 1 becomes a file and 4 a segmented asset, the same codes initAsset checks;
		// any other value is logged and yields null.
		int type = cursor.getInt(cursor.getColumnIndex("contentType"));
		IIdentifier ret = null;
		if(type == 1) {
			ret = InterfaceFactory.virtuosoFile(cursor);
						
		} else if (type == 4) {
			ret = InterfaceFactory.virtuosoSegmented(cursor);
		} else {
			CnCLogger.Log.e("Unknown identifier type " + type);
		}
		return ret;
	}
	
	


	
	/**
	 * Mutable slot written by the completion callbacks and read after the latch releases the
	 * waiting thread.
	 */
	private class IdentifierHolder {
		IIdentifier identifier = null;
	}



    /* **********************************************************************
	 *  INSERTS
	 * ********************************************************************** */
    
	/**
     * Create and insert an hls asset record into the database
     */
	VirtuosoSegmentedFile createHlsFile(String assetId,
                                               String assetUrl,
                                               String metadata,
                                               boolean downloadKeys,
                                               String type,
                                               String version,
                                               String requestPath) {
        // Empty type and version default to "VOD" and "3". The asset URL is set only when given,
        // and the request path becomes the playback manifest before initAsset inserts the row.
        VirtuosoSegmentedFile result;
        VirtuosoSegmentedFile f = (VirtuosoSegmentedFile)InternalInterfaceFactory.virtuosoHLSFile(assetId, metadata, downloadKeys, TextUtils.isEmpty(type) ? "VOD" : type, TextUtils.isEmpty(version) ? "3" : version);
        result = f;
        if(null != assetUrl) {
        	f.setAssetUrl(assetUrl);
        }
		f.playbackManifest = requestPath;
        initAsset(f);
        return result;
    }
    
    
    /**
     * Create and insert an hss asset record into the database
     */
    VirtuosoSegmentedFile createHssFile(String assetId, String assetUrl, String metadata) {
        // Builds the HSS object and sets its URL when given; initAsset then assigns the directory
        // and expiry window and inserts the row.
        VirtuosoSegmentedFile result;
        VirtuosoSegmentedFile f = (VirtuosoSegmentedFile)InternalInterfaceFactory.virtuosoHSSFile(assetId, metadata);
        result = f;
        if(null != assetUrl) {
        	f.setAssetUrl(assetUrl);
        }
        initAsset(f);
        return result;
    }
    
    
    /**
     * Create and insert an mpd asset record into the database
     */
    VirtuosoSegmentedFile createMpdFile(String assetId, String assetUrl, String metadata) {
    	// Builds the MPD object and sets its URL when given; initAsset then assigns the directory
    	// and expiry window and inserts the row.
    	VirtuosoSegmentedFile result;
    	VirtuosoSegmentedFile f = (VirtuosoSegmentedFile)InternalInterfaceFactory.virtuosoMPDFile(assetId, metadata);
    	result = f;
    	if(null != assetUrl) {
	    	f.setAssetUrl(assetUrl);
	    }
	    initAsset(f);
	    return result;   
    }
    
    private void initAsset(IEngVAsset f) {
		// The directory is obtained before the insert; type 4 stores it as the segmented base
		// directory and type 1 as the file path.
		f.setClientProviderAuth(authority);
    	String dir = VirtuosoContentBox.getAssetDirectory(f, context.getContentResolver(), authority, context);
    	if (f.getType() == 4) {
    		IEngVSegmentedFile seg = (IEngVSegmentedFile) f;
    		seg.setLocalBaseDir(dir);
    	} else if (f.getType() == 1) {
    		((IEngVFile)f).setFilePath(dir);
    	}
		// The start window is now in seconds and the end window is Long.MAX_VALUE; the
		// expiry-after-download and expiry-after-play values come from the backplane settings.
		long now = new Date().getTime()/1000;
		f.setStartWindow(now);
		f.setEndWindow(Long.MAX_VALUE);
		f.setEad(backplaneSettings.getExpiryAfterDownload());
		f.setEap(backplaneSettings.getExpiryAfterPlay());
    	int id = -1;
    	try
    	{
    		ContentValues cv = toContentValues(f);
    		cv.put("modifyTime", now);
    		cv.put("creationTime", now);
    		CnCLogger.Log.d("inserting into db:  " + f.getUuid());
    		id = Integer.parseInt(context.getContentResolver().insert(contentUri(), cv).getPathSegments().get(1));
    	} catch (Exception e) {
    		CnCLogger.Log.e("Asset Creation failed ", e);
    	}
    	f.setId(id);
    }




	private ContentValues toContentValues(IAsset asset) {
		ContentValues values = null;
		// Engine assets supply their own full value set; any other IAsset gets only the listed
		// editable fields, and a segmented one also gets bitrate, audio bitrate, target duration
		// and segment count.
		if (asset instanceof IEngVAsset) {
			values = ((IEngVAsset) asset).getContentValues();
		} else {
			values = new ContentValues();
		
			if(null != asset) {
				values.put("firstPlayTime", asset.getFirstPlayTime());
				values.put("description", asset.getMetadata());
				values.put("startWindow", asset.getStartWindow());
				values.put("ead", asset.getEad());
				values.put("eap", asset.getEap());
				values.put("endWindow", asset.getEndWindow());
				values.put("customHeaders", CommonUtil.bundleToJsonString(asset.getCustomHeaders(), "headers"));
				values.put("assetDownloadLimit", asset.getAssetDownloadLimit());
			}
			if(asset instanceof ISegmentedAsset) {
				ISegmentedAsset segmentedAsset = (ISegmentedAsset)asset;
				values.put("bitrate", segmentedAsset.getBitRate());
				values.put("audio_bitrate", segmentedAsset.getAudioBitRate());
				values.put("targetDuration", segmentedAsset.getTargetDuration());
				values.put("hlsFragmentCount", segmentedAsset.getTotalSegments());
				values.put("assetDownloadLimit", asset.getAssetDownloadLimit());
			} else if(asset instanceof IFile) {
			}
		}
		return values;
	}
	
	/**
	 * A task to report assets viewed to the Virtuoso API on a background thread.  This is a helper task class for Assets.recordOfflinePlay
	 */
	private final class ReportViewedTask implements Callable<Void> {

		ReportViewedTask() {

		}

		Void reportViewed() throws Exception {
			try {
				Bundle data = new Bundle();
				new AssetsViewedRequest(context, authority).executeToJson(context, data);
			} catch (Exception e) {
				CnCLogger.Log.v("Caught exception trying to report asset viewed " + e.toString());
	        }
			
			return null;
		}

		@Override
		public Void call() throws Exception {
			return reportViewed();
		}

	}

	/**
	 * Provider over /managed/root; the list methods narrow rows by selections built here, and
	 * updates go to /managed/update/<id>.
	 */
	public final class ManagedFeedFiles implements IAssetProvider {
		@Override
		public final Uri CONTENT_URI() {
			return Uri.parse("content://" 
					+ authority 
					+ "/managed/root" );
		}
		
		public final Uri CONTENT_MANAGED_UPDATE_URI() {
			return Uri.parse("content://" 
					+ authority 
					+ "/managed/update" );
		}
		
		@Override
		public Cursor getCursor() {
			return getCursor(null, null, null, null);
		}
		
		@Override
		public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
			return getCursor(projection, selection, selectionArgs, null);
		}
		
		@Override
		public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
			return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
		}
		
		/**
		 * @return the list of managed feed subscriptions
		 */
		public List<IIdentifier> getList() {
			// Pages through every managed row with no subscription filter, oldest first.
			return queryPaged(this, "creationTime ASC");
		}	
		
		/**
		 * Get a list of subscribed assets for a feed
		 * @param aFeeduuid the feed uuid
		 * @return the list of feed subscriptions
		 */
		public List<IIdentifier> getList(final String aFeeduuid) {
			return queryPaged(new NullAssetProvider() {
				@Override
				public Cursor getCursor(String[] projection,
										String selection,
										String[] selectionArgs, String sort) {
					// Only subscribed rows are returned; a non-empty feed uuid adds "feedUuid=?"
					// bound to it, and an empty or null uuid returns subscribed rows of every
					// feed.
					String localSelection = "subscribed=1";
					String[] localArgs = null;
					if (!TextUtils.isEmpty(aFeeduuid)) {
						localSelection = localSelection
								+ " AND "
								+ "feedUuid=?";
						localArgs = new String[]{aFeeduuid};
					}
					return context.getContentResolver().query(CONTENT_URI(), projection, localSelection, localArgs, sort);
				}

				@Override
				public Uri CONTENT_URI() {
					return ManagedFeedFiles.this.CONTENT_URI();
				}
			}, "creationTime ASC");

		}
	
		/**
		* Returns the downloaded list of assets created from feed subscriptions.
		* @param aFeeduuid the feed uuid filter, null for no filtering
		* @return the list of subscribed feed assets
		*/
		public List<IIdentifier> getDownloadedList(final String aFeeduuid) {
			return queryPaged(new NullAssetProvider() {
				@Override
				public Cursor getCursor(String[] projection,
									 String selection,
									 String[] selectionArgs, String sort) {
					// Downloaded means subscribed, not pending, errorType other than 11 and
					// contentState 0, optionally for one feed.
					String localSelection = "subscribed=1 AND pending=0 AND errorType != 11 AND contentState=0";
					String[] localArgs = null;
					if (!TextUtils.isEmpty(aFeeduuid)) {
						localSelection = localSelection
								+ " AND "
								+ "feedUuid=?";
						localArgs = new String[] {aFeeduuid};
					}
					return context.getContentResolver().query(CONTENT_URI(), projection, localSelection, localArgs, sort);
				}

				@Override
				public Uri CONTENT_URI() {
					return ManagedFeedFiles.this.CONTENT_URI();
				}
			}, "creationTime ASC");
		}
	
		/**
		* Get a list of subscriber feed files that are queued.
		* @param aFeeduuid the feed uuid
		* @return the list of subscribed feed assets
		*/
		public List<IIdentifier> getQueuedList(final String aFeeduuid) {
		
			return queryPaged(new NullAssetProvider() {
				@Override
				public Cursor getCursor(String[] projection,
									 String selection,
									 String[] selectionArgs, String sort) {
					// Queued means subscribed, pending, errorType other than 0 and contentState 0,
					// optionally for one feed.
					String localSelection = "subscribed=1 AND pending=1 AND errorType != 0 AND contentState=0";
					String[] localArgs = null;
					if (!TextUtils.isEmpty(aFeeduuid)) {
						localSelection = localSelection
								+ " AND "
								+ "feedUuid=?";
						localArgs = new String[] {aFeeduuid};
					}
					return context.getContentResolver().query(CONTENT_URI(), projection, localSelection, localArgs, sort);
				}

				@Override
				public Uri CONTENT_URI() {
					return ManagedFeedFiles.this.CONTENT_URI();
				}
			}, "creationTime ASC");
		}
	
		public boolean update(IEngVAsset aAsset) {
			// Sends the asset's full values to the managed update path; true when at least one row
			// changed.
			return updateRecord(ContentUris.withAppendedId(CONTENT_MANAGED_UPDATE_URI(), aAsset.getId()), toContentValues(aAsset));
		}
		
    	public boolean manageAsset(String feeduuid, int asset_id) {
    		// Marks a row as subscribed and ties it to the feed uuid, leaving every other column
    		// as it was.
    		ContentValues cv = new ContentValues();
    		cv.put("subscribed", 1);
    		cv.put("feedUuid", feeduuid);
    		return updateRecord(ContentUris.withAppendedId(CONTENT_MANAGED_UPDATE_URI(), asset_id), cv);
    	}
	
}


/**
 * Provider for automatically created feed assets that are deferred.
 */
public final class DeferredFeedFiles implements IAssetProvider {
		/**
		 * Provider over /feed/deferred for automatically created feed assets.
		 */
		@Override
		public final Uri CONTENT_URI() {
			return Uri.parse("content://" 
					+ authority 
					+ "/feed/deferred" );
		}
		
		@Override
		public Cursor getCursor() {
			return getCursor(null, null, null, null);
		}
		
		@Override
		public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
			return getCursor(projection, selection, selectionArgs, null);
		}
		
		@Override
		public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
			return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
		}
		
		/**
		 * @return the list of feed assets ready to be managed
		 */
		public List<IIdentifier> getList(final String aFeeduuid) {
			return queryPaged(new NullAssetProvider() {
				@Override
				public Cursor getCursor(String[] projection,
									 String selection,
									 String[] selectionArgs, String sort) {
					// autoCreated=1 selects the automatically created rows; a non-empty feed uuid
					// narrows them to that feed.
					String localSelection = "autoCreated=1";
					String[] localArgs = null;
					if (!TextUtils.isEmpty(aFeeduuid)) {
						localSelection = localSelection
								+ " AND "
								+ "feedUuid=?";
						localArgs = new String[] {aFeeduuid};
					}
					return context.getContentResolver().query(CONTENT_URI(), projection, localSelection, localArgs, sort);
				}

				@Override
				public Uri CONTENT_URI() {
					return DeferredFeedFiles.this.CONTENT_URI();
				}
			}, "creationTime ASC");
		}
		
		public List<IIdentifier> getList() {
			// Pages through every row of /feed/deferred without the autoCreated filter.
			return queryPaged(this, "creationTime ASC");
		}
}

public final class Feeds implements IAssetProvider {
		/**
		 * Provider over the /feed table, with a single feed read through /feed/cid/<uuid> and a
		 * row updated through /feed/<id>.
		 */
		@Override
		public final Uri CONTENT_URI() {
			return Uri.parse("content://" 
					+ authority 
					+ "/feed" );
		}
		
		private final Uri feedCountUri() {
			return Uri.parse("content://"
					+ authority
					+ "/" + "feedCount");
		}
		
		private final Uri feedUri(String uuid) {
			return Uri.parse("content://"
					+ authority
					+ "/feed/cid/" + uuid );
		}
		
		
		private final Uri feedUriById(long rowId) {
			return ContentUris.withAppendedId(CONTENT_URI(), rowId);
		}
		
		@Override
		public Cursor getCursor() {
			return getCursor(null, null, null, null);
		}
		
		@Override
		public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
			return getCursor(projection, selection, selectionArgs, null);
		}
		
		@Override
		public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
			return queryCursorWithArgs(CONTENT_URI(), projection, selection, selectionArgs, sort);
		}
		
		/**
		 * @param aUUID the uuid of the feed
		 * @return the feed, null if the uuid is empty
		 */
		public VirtuosoFeed get(final String aUUID) {
			VirtuosoFeed feed = null;
			// Only an empty uuid gives null; when no row matches, a feed object holding just the
			// uuid is returned without loading anything.
			if (TextUtils.isEmpty(aUUID)) {
				return null;
			}
			Cursor c = null;
			feed = new VirtuosoFeed(aUUID);
			try {
				c = context.getContentResolver().query(feedUri(aUUID), null, null, null, null);
				if(c != null){
					if(c.moveToFirst()){
						feed.loadFromCursor(c);
					}
					c.close();
					c = null;
				}
			} finally {
				if(c != null && !c.isClosed()) {
					c.close();
				}
			}
			return feed;
		}
		
		/**
		 * Return number of all feeds in the db
		 * @return a long representing the number of feeds in the db
		 */
		public long count() {
		    long result = 0;
			Cursor c = null;
			try
			{
				// The count is read from the first column of the first row of /feedCount; a query
				// failure is logged and leaves 0.
				c = queryCursor(feedCountUri());
	        	if(null != c && c.moveToFirst()) {
	        		result = c.getLong(0);
	        		c.close();
	        		c = null;
	        	}
			} catch (Exception e) {
				CnCLogger.Log.d("This exception is handled gracefully.  Reporting for tracking purposes.", e);
			} finally {
				if(c!=null && !c.isClosed()) {
	        		c.close();
	        	}
			}
			CnCLogger.Log.d("Feed count is: " + result);
	    	return result;
		}
		
		/**
		 * Return whether feed subscriptions exist
		 * @return true if at least one subscribed feeds exist, false otherwise
		 */
		public boolean hasSubscriptions() {
		    // True when /feedCount reports at least one feed.
		    return count()>0;
		}
		
		/**
		 * Return a list of feeds that have been subscribed to.
		 * @return list of feeds
		 */
		public List<IIdentifier> getList() {
			List<IIdentifier> feeds = new ArrayList<IIdentifier>();
			// Same paging scheme as queryPaged, ordered by _ID, but each row becomes a
			// VirtuosoFeed built directly from the cursor.
			String orderBy = (BaseColumns._ID +" ASC LIMIT ");
			int start = 0;
			int rows = PAGE_SIZE;
			String limit = start + ", " + rows;
			Cursor c = null;
			try{
				c = getCursor(null, null, null, orderBy + limit);
	    		
	    		while (c != null && c.getCount() > 0) {
    				CnCLogger.Log.i(Feeds.class.getName(),
							"retrieving paged results: [" + c.getCount() + ", " + limit + "]");
	    			if (c.moveToFirst() == true) {
	    				do {	
	    					VirtuosoFeed item = new VirtuosoFeed(c);
	    					feeds.add(item);
	    				} while (c.moveToNext() == true);
	    			}
	    			start = start + rows;
	    			limit = start + ", " + rows;
	    			c.close();
	    			c = null;
	    			c = getCursor(null, null, null, orderBy + limit);
	    		}
	    	} catch (Exception e) {
	    		CnCLogger.Log.d("This exception is handled gracefully.  Reporting for tracking purposes.", e);
	    	}
			finally {
	    		if(c != null && !c.isClosed()) {
	    			c.close();
	    		}
	    	}
			return feeds;
		}
		
		
		/**
		 * Given a feed return list of assets in the feed
		 * @param feed the feed
		 * @return a list of assets
		 */
		public List<IIdentifier> getAssets(VirtuosoFeed feed) {
			// Returns the subscribed managed rows for the feed's uuid.
			return managedFeedFiles.getList(feed.getUuid());
		}
		
		
		/**
		 * Save a feed entity to the db
		 * @param feed the feed to update in the db
		 */
		public boolean save(VirtuosoFeed feed) {
			boolean success = false;
			// A new feed is inserted and takes its id from the second path segment of the returned
			// URI; an existing feed is updated by id. A count other than 1 is logged, and any
			// positive count counts as success.
			if(feed.isNew()) {
				try {
					feed.setId(Integer.parseInt(context.getContentResolver().insert(CONTENT_URI(), feed.getContentValues()).getPathSegments().get(1)));
					success = true;
				} catch (Exception e) {
					CnCLogger.Log.e("feed Creation failed ", e);
				}
			} else {
				try {
					int count = context.getContentResolver().update(feedUriById(feed.getId()), feed.getContentValues(), null, null);
					if (count != 1) {
						CnCLogger.Log.e("feed update for("+ feed.getId() +") failed " + count);
					}
					success = (count > 0);	
					
				} catch (Exception e) {
					CnCLogger.Log.e("feed update failed ", e); 
				}
				
			}
			return success;
		}


    	private Cursor queryCursor(Uri aUri) {
    		return queryCursorWithArgs(aUri, null, null, null, null);
    	}
    	
    	private Cursor queryCursorWithArgs(Uri aUri, String aProjection[], String aSelection, String[] aSelectionArgs, String aSortOrder ) {
    		return context.getContentResolver().query(aUri, aProjection, aSelection, aSelectionArgs, aSortOrder);
    	}
}

}

/**
 * Provider for the list of all assets ordered by creation time.
 */
final class ListAssetsProvider implements IAssetProvider {

	/**
	 * Package-level providers hold the parent Assets so they can use its context and authority;
	 * this one queries the same /assets/root view as Assets.getCursor.
	 */
	private Assets parent = null;
	
	public ListAssetsProvider( Assets parent ) {
		this.parent = parent;
	}
	
	public Uri CONTENT_URI() {
		return parent.CONTENT_URI();
	}
	
	public Cursor getCursor() {
		return getCursor(null, null, null, null);
	}
	
	public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
		return getCursor(projection, selection, selectionArgs, null);
	}
	
	public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
		return parent.context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
	}
}

final class AllAssetsProvider implements IAssetProvider {
	
	private Assets parent = null;
	
	public AllAssetsProvider( Assets parent ) {
		this.parent = parent;
	}
	
	public Uri CONTENT_URI() {
		// Queries the whole /content table, which is what listAll pages through.
		return Uri.parse("content://" + parent.authority + "/content");
	}

	public Cursor getCursor() {
		return getCursor(null, null, null, null);
	}
	
	public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
		return getCursor(projection, selection, selectionArgs, null);
	}
	
	public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
		return parent.context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
	}
}

final class IdAssetProvider implements IAssetProvider {
	
	private Assets parent = null;
	private int aId = 0;
	
	public IdAssetProvider( Assets parent, int aId ) {
		this.parent = parent;
		this.aId = aId;
	}
	
	public Uri CONTENT_URI() {
		// Targets a single /content/<id> row; get(int) pages it with the default _ID order.
		return ContentUris.withAppendedId(Uri.parse("content://" + parent.authority + "/content"), aId);
	}

	public Cursor getCursor() {
		return getCursor(null, null, null, null);
	}
	
	public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
		return getCursor(projection, selection, selectionArgs, null);
	}
	
	public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
		return parent.context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
	}
}

final class UuidAssetProvider implements IAssetProvider {
	
	private Assets parent = null;
	private String aUuid = null;
	
	public UuidAssetProvider( Assets parent, String aUuid ) {
		this.parent = parent;
		this.aUuid = aUuid;
	}
	
	public Uri CONTENT_URI() {
		// The uuid is appended to /assets/uuid/ as given, without encoding.
		return Uri.parse("content://" + parent.authority + "/assets/uuid/" + aUuid);
	}

	public Cursor getCursor() {
		return getCursor(null, null, null, null);
	}
	
	public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
		return getCursor(projection, selection, selectionArgs, null);
	}
	
	public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
		return parent.context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
	}
}

final class AssetIdProvider implements IAssetProvider {
	
	private Assets parent = null;
	private String aAssetId = null;
	
	public AssetIdProvider( Assets parent, String aAssetId ) {
		this.parent = parent;
		this.aAssetId = aAssetId;
	}
	
	public Uri CONTENT_URI() {
		// The asset id is encoded with Uri.encode, so "a b/c" becomes "a%20b%2Fc" and stays one
		// path segment.
		return Uri.parse("content://" + parent.authority + "/assets/assetid/" + Uri.encode(aAssetId));
	}

	public Cursor getCursor() {
		return getCursor(null, null, null, null);
	}
	
	public Cursor getCursor (String[] projection, String selection, String[] selectionArgs) {
		return getCursor(projection, selection, selectionArgs, null);
	}
	
	public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
		return parent.context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sort);
	}
}
