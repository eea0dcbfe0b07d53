package com.briridor.virtuososdk.queue;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.Feed;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.subscriptions.ISubscriptionsService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;

/**
 * This class is responsible for scanning the root list of queued and expired content
 * to determine what should be downloaded and what can be deleted, then adding and deleting
 * content to update the queues.
 */
public class QueueManager
{
	private Context context;
	private String authority;

	private static boolean testDataEnabled = false; // only set to true to add test data during startup
	public final static String QUEUE_MANAGER_THREAD_NAME = "Queue Manager";

	// only one instance of FeedScanThread can run at once.
	private FeedScanThread scanThread;

	public QueueManager(Context context, String authority)
	{
		this.context = context;
		this.authority = authority;
	}
	
	/**
	 * The null check runs under this object's lock, so only one scan thread exists at a time. A
	 * call made while a scan runs is dropped, not queued.
	 */
	public synchronized void scan()
	{
		// only one instance of FeedScannThread can run at once.
		if (scanThread == null)
		{
			scanThread = new FeedScanThread(context, authority, scanListener);
			scanThread.start();
		}
	}
	
	// Listener for FeedScanThread. Nulls out scanThread field on completion.
	private interface ScanListener {
		void onScanFinished();
	}
	private ScanListener scanListener = new ScanListener() {
		
		@Override
		synchronized public void onScanFinished() {
			// Called from the scan thread when it ends. Clearing the field lets the next scan()
			// start a fresh thread.
			synchronized (QueueManager.this) {
				scanThread = null;
			}
		}
	};

	/***
	 * A Thread that reads through the auto-created roots, decides if they should be queued
	 * or immediately deleted, and then queues and deletes then as appropriate.
	 */
	static class FeedScanThread extends Thread
	{
		private Context context;
		private String authority;
		private Settings settings = null;
		private Assets assets = null;

		private final String[] projection = null;

		private ScanListener listener;
		private ServiceConnection serviceConnection;
		private volatile boolean bound;
		private ISubscriptionsService subscriptionsService;

		private final boolean testMode = false;

		public FeedScanThread(Context context, String authority, ScanListener listener)
		{
			this.context = context;
			this.authority = authority;
			this.listener = listener;
		}

		private void setScanning(boolean doScan)
		{
		}

		@Override
		public void run()
		{
			// bind to the subscription service. If we cant stop now.
            if (!bindSubscriptionService())
			{
				CnCLogger.Log.d("No subscription service found, not processing queue");
				if (listener != null)
				{
					listener.onScanFinished();
				}
				return;
			}

			// Polls every 100 ms until bound is true.
			waitForBinding();
			
			if (testDataEnabled)
			{
				// for DEBUG mode testing only
				addTestData2();
			}

			CnCLogger.Log.i("Scanning unqueued root list");
			
			setScanning(false);
			
			ContentResolver resolver = context.getContentResolver();

			// the list is sorted in order of creation time. This
			// means that we should process the oldest first, and then add them.
			Cursor cursor = null;

			try
			{
				// this gets a list of all feeds
				cursor = resolver.query(Feed.FeedColumns.CONTENT_URI(authority), projection, null, null, "creationTime ASC");

				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					do 
					{
						// this block processes a single feed and queues pending items.
						String feedUuid = cursor.getString(cursor.getColumnIndex("feedUuid"));
						int maxItems = cursor.getInt(cursor.getColumnIndex("maxItems"));
						
						// -1 means the feed uses the global subscription limit.
						if (maxItems == -1)
							maxItems = settings.getMaxAssetsForSubscriptions();
						
						CnCLogger.Log.i("Max items set to: " + maxItems);
						
						int deleteItems = cursor.getInt(cursor.getColumnIndex("deleteItems"));
						boolean canDeleteItems = settings.getCanAutoDeleteForSubscriptions();
						
						// 0 and 1 override the global auto-delete setting. Any other value, such
						// as -1, keeps the global one.
						if (deleteItems == 0)
							canDeleteItems = false;
						else if (deleteItems == 1)
							canDeleteItems = true;
						
						int deletePreDelete = cursor.getInt(cursor.getColumnIndex("deleteItemsAfter"));
						int isSeq = cursor.getInt(cursor.getColumnIndex("downloadSequentially"));

						CnCLogger.Log.i("Delete items set to: " + deleteItems + ", sequential: " + isSeq + ", canDelete: " + canDeleteItems + ", predelete: " + deletePreDelete);

						// deleteItemsAfter == 0 selects delete-before-download.
						// downloadSequentially == 1 marks the feed as sequential.
						processFeed2(feedUuid, maxItems, canDeleteItems, (deletePreDelete == 0), (isSeq == 1));

						CnCLogger.Log.i("processed pending items in feed ID: " + feedUuid);
						
						// The deferred list is read again after processing. The feed is marked as
						// having pending items only if some remain.
						List<IIdentifier> deferrals = assets.getDeferredFeedFiles().getList(feedUuid);
						Feed.Transaction.markPendingItems(context, authority, feedUuid, !deferrals.isEmpty());
						
					} while (cursor.moveToNext());
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
					cursor = null;
				}
				
				// The service is unbound and the listener told even after a failed query, so a
				// later scan() can run again.
				if (serviceConnection != null)
				{
					context.unbindService(serviceConnection);
					subscriptionsService = null;
					bound = false;
				}
				
				if (listener != null)
				{
					listener.onScanFinished();
				}

				CnCLogger.Log.i("Finished scanning unqueued root list");
				
				setScanning(true);
			}
		}

		private void processFeed2(String feedUuid, int maxItems, boolean canDelete, boolean deletePreDelete, boolean isSequential) {
			CnCLogger.Log.i("processFeed(" + feedUuid + ")- maxItems:" + maxItems + ", autoDelete: " + canDelete
					+ ", deleteItemsBeforeDownload: " + deletePreDelete + ", isSequential: " + isSequential);
			
			List<IIdentifier> deferredItems = assets.getDeferredFeedFiles().getList(feedUuid);
			int deferredItemCount = deferredItems.size();
			CnCLogger.Log.i("For feedUuuid: " + feedUuid + ", deferredCount = " + deferredItemCount);
			
			// make first-order pass over new items; remove older items from list if there are too many
			if(deferredItemCount > maxItems) {
				CnCLogger.Log.i("Received a larger number of new assets than max for the feed.");
				// keep only the newest count as indicated by maxItems
				while (deferredItems.size() > maxItems) {
					// if the feed is sequential, take from the end of the list; otherwise, from the start
					IAsset temp = (IAsset) deferredItems.remove(isSequential? deferredItems.size()-1 : 0);
					CnCLogger.Log.i("removed from deferred listing item: " + temp.getAssetId());

					if (!isSequential) {
						CnCLogger.Log.i("Not a sequntial feed. deleting old item: " + temp.getAssetId());
						// for non-sequential downloads, delete the assets we don't need at all
						deleteAsset(temp);
					}
				}
			}
			
			List<IIdentifier> downloadedItems = assets.getManagedFeedFiles().getDownloadedList(feedUuid);
			if (canDelete) {

				CnCLogger.Log.i("For feedUuuid" + feedUuid + " deleteItemsAfterDownload: can delete downloaded size = " + downloadedItems.size());
				while (downloadedItems.size() > maxItems)
				{
					// Trims downloaded items from the head of the list until at most maxItems
					// remain.
					deleteAsset(downloadedItems.remove(0));
				}
			} else {
				CnCLogger.Log.i("For feedUuuid" + feedUuid + " deleteItemsAfterDownload: cannot auto delete");
			}
			/**
			 * Check to see if any slots in the queue were freed up for downloads that will be available.
			 * Here we are handling delete before download and then making sure we are not exceeding max items.
			 */
			// get all the items that are queued but haven't downloaded yet. Always removes head of list to max at top.
			List<IIdentifier> queuedItems = assets.getManagedFeedFiles().getQueuedList(feedUuid);
			// Fetched again, after the deletions above, instead of reusing downloadedItems.
			List<IIdentifier> copyDownloaded = assets.getManagedFeedFiles().getDownloadedList(feedUuid);

			if (deferredItems.size() > 0) {
				int deferredCount = deferredItems.size();
				// The count that would exist if every deferred item were queued.
				int totalItems = queuedItems.size() + copyDownloaded.size() + deferredCount;
				if (canDelete && totalItems > maxItems) {
					// if we can auto delete and the total exceeds max limit. We need items to delete
					if (deletePreDelete) {
						// first check if we have some downloads we can delete
						while (copyDownloaded.size() > 0 && totalItems > maxItems) {
							// delete from the beginning of list
							IAsset toDelete = (IAsset) copyDownloaded.remove(0);
							CnCLogger.Log.i("For feedUuuid" + feedUuid + " pre deleting downloaded asset: " + toDelete.getAssetId());

							deleteAsset(toDelete);
							--totalItems;
						}
						// check again if we can delete any queued items (non-sequential), only if we still need slots.
						while (!isSequential && queuedItems.size() > 0 && totalItems > maxItems) {
							IAsset toDelete = (IAsset) queuedItems.remove(0);
							CnCLogger.Log.i("For feedUuuid" + feedUuid + " pre deleting queued asset: " + toDelete.getAssetId());
							deleteAsset(toDelete);
							--totalItems;
						}
						if (totalItems > maxItems) {
							CnCLogger.Log.i("For feedUuuid" + feedUuid + " pre deleted what we can. can not add more yet");
							deferredItems.clear();
						}
					} else {
						// Without pre-delete, downloaded items stay. Queued items go first, then
						// deferred items are cut to downloadedCount and then until queued plus
						// deferred fit maxItems.
						int downloadedCount = copyDownloaded.size();
						// first dump the queue (assumes queued items are not yet available for deletion)
						while (!isSequential && queuedItems.size() > 0 && totalItems > maxItems) {
							IAsset toDelete = (IAsset) queuedItems.remove(0);
							CnCLogger.Log.i("For feedUuuid" + feedUuid + " pre deleting queued asset: " + toDelete.getAssetId());
							deleteAsset(toDelete);
							--totalItems;
						}
						if (totalItems > maxItems) {
							// then remove from deferredItems until no more than downloadedCount items are left
							while (deferredItems.size() > downloadedCount) {
								IAsset toRemove = (IAsset) deferredItems.remove(isSequential ? deferredItems.size() - 1 : 0);
								// only delete non-sequential items immediately
								if (!isSequential) {
									CnCLogger.Log.i("Not a sequntial feed. 2 deleting older item : " + toRemove.getAssetId());
									deleteAsset(toRemove);
								}
							}
							totalItems = downloadedCount + queuedItems.size() + deferredItems.size();
							// could these two lines be replaced by a single loop (i.e. combine two while loops)?
							while (deferredItems.size() > 0 && (queuedItems.size() + deferredItems.size()) > maxItems) {
								IAsset toRemove = (IAsset) deferredItems.remove(isSequential ? deferredItems.size() - 1 : 0);
								// only delete non-sequential items immediately
								if (!isSequential) {
									CnCLogger.Log.i("Not a sequntial feed. 3 deleting older item : " + toRemove.getAssetId());
									deleteAsset(toRemove);
								}
							}
							// recompute totalItems
							totalItems = downloadedCount + queuedItems.size() + deferredItems.size();
						}
					}
				} else if (totalItems > maxItems && (queuedItems.size() + copyDownloaded.size()) < maxItems) {
					// canDelete is false. new items cannot exceed what will be available.
					int availQueueSlots = maxItems - (queuedItems.size() + copyDownloaded.size());
					// remove excess items from deferredItems
					while (deferredItems.size() > availQueueSlots) {
						IAsset toRemove = (IAsset) deferredItems.remove(isSequential ? deferredItems.size() - 1 : 0);
						// only delete non-sequential items immediately
						if (!isSequential) {
							CnCLogger.Log.i("Not a sequntial feed. 4 deleting older item : " + toRemove.getAssetId());
							deleteAsset(toRemove);
						}
					}
					totalItems = copyDownloaded.size() + queuedItems.size() + deferredItems.size();
				} else if (totalItems > maxItems) {
					// we are over max and the queued and downloaded max
					// this only gets reached when the queued and downloaded total
					// is bigger than max
					CnCLogger.Log.i("CANNOT KEEP ANY ITEMS");
					deferredItems.clear();
					totalItems = copyDownloaded.size() + queuedItems.size() + deferredItems.size();
				} else {
					// keeping all deferred items, no change to total items available
					CnCLogger.Log.i("Keeping all items in deferred list");
					totalItems = copyDownloaded.size() + queuedItems.size() + deferredItems.size();
				}
				// This only logs. The deferred items left are still queued below.
				if (totalItems > maxItems) {
					CnCLogger.Log.e("Feed " + feedUuid + " has more items than max! - " + totalItems);
				}
			}
			
			CnCLogger.Log.i("Attempting to add items to queue for Feed " + feedUuid 
					+ " downloaded: " + copyDownloaded.size() 
					+ " queued: "  + queuedItems.size() 
					+ " deferred: "  + deferredItems.size());
			
			for (IIdentifier aUuid : deferredItems) {
				CnCLogger.Log.i("For feedUuuid: " + feedUuid + ", adding item:" + ((IAsset) aUuid).getAssetId());
                IIdentifier item = aUuid;
                try {
                   	// The subscription service may replace the identifier. On any exception,
                   	// including a null service, the original identifier is queued.
                   	item = subscriptionsService.willQueueIdentifier(item);
                } catch (RemoteException e) {
                   	CnCLogger.Log.e("Could not call into subscriptionsService", e);
                } catch (Exception e) {
                    CnCLogger.Log.e("Caught an exception calling into subscription service", e);
                }

				// Each queued item must be an IAsset, or the cast throws.
				assets.getQueue().add((IAsset) item);
			}
		}
		
		/**
		 * Returns false on any exception without logging. Callers here ignore the result.
		 */
		private boolean deleteAsset(IIdentifier toDelete)
		{
			boolean success = false;
			try {
				assets.internalDelete(toDelete.getId());
				success = true;

			} catch (SecurityException e) {
				
			} catch (NullPointerException e) {
				
			} catch (IllegalArgumentException e) {
				
			} catch (Exception e) {
				
			}
			
			return success;
		}
		
		public boolean bindSubscriptionService()
		{
			// this call is always made from within the run method
			if (settings == null || assets == null) {
                settings = Settings.getInstance(context, authority);
                assets = new Assets(context, authority);
            } else {
                return false;
            }

			serviceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder service) {
					subscriptionsService = ISubscriptionsService.Stub.asInterface(service);
					bound = true;
				}

				public void onServiceDisconnected(ComponentName name) {
					bound = false;
					subscriptionsService = null;
				}
			};

            Class<?> serviceClass = CommonUtil.appsSubscriptionServiceClass(context);

            if (serviceClass == null) {
                CnCLogger.Log.i("No Subscriptions Service - exiting");
                return false;
            }
            Intent boundIntent = new Intent(context, serviceClass);
			// The bind intent targets the app's subscription service class with action authority +
			// ".MANAGE_SUBSCRIPTIONS".
			boundIntent.setAction(authority + ".MANAGE_SUBSCRIPTIONS");
			// true means the bind request was accepted. The service itself is assigned later in
			// onServiceConnected.
			return context.bindService(boundIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// this is only intended for use within the run method.  Do not call from outside this class.
		private void waitForBinding()
		{
			while(!bound)
			{
				try {
					CnCLogger.Log.i("Waiting on Subscription Service binding");
					
					// An interrupt is swallowed and the wait continues.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
				}
			}
		}
		
		private void addTestData2()
		{
			CnCLogger.Log.w("addTestData(): This needs to be turned off in a release build");
			
			ContentValues aFeed = new ContentValues();
			IFile anAsset = null;

			// Build feed reference
			String aFeedUuid= "test_entry";
			aFeed.put("feedUuid", aFeedUuid);
			aFeed.put("bitRate", -1);
			aFeed.put("deleteItems", -1);
			aFeed.put("maxItems", -1);
			aFeed.put("pendingItems", 1);
			aFeed.put("udpateTime", 0);
			
			ContentResolver resolver=context.getContentResolver();
			try 
			{
				Uri id = resolver.insert(Feed.FeedColumns.CONTENT_URI(CommonUtil.getAuthority(context)), aFeed);
				CnCLogger.Log.d("insert " + id);

				anAsset = assets.createFileAsset("http://www.yahoo.com", "abc", "", "");     
				((IEngVFile) anAsset).setAutoCreated(true);
				((IEngVFile) anAsset).setFeedUuid(aFeedUuid);
				((IEngVFile) anAsset).setSubscribed(true);
				assets.update(anAsset);

				try
				{
					sleep(2000);
				}
				catch (InterruptedException e)
				{
					// Ignore - that's odd, but don't crash
				}

				anAsset = assets.createFileAsset("http://www.yandex.com", "def", "", "");
				((IEngVFile) anAsset).setAutoCreated(true);
				((IEngVFile) anAsset).setFeedUuid(aFeedUuid);
				((IEngVFile) anAsset).setSubscribed(true);
				assets.update(anAsset);
			} catch ( Exception e ) {

			}
			
			Cursor cursor = resolver.query(File.FileColumns.CONTENT_URI(authority), null, "parentUuid=?", new String[] {aFeedUuid}, null);
			while( (cursor != null) && cursor.moveToNext() )
			{
				aFeed.clear();

				int errorType = cursor.getInt(cursor.getColumnIndex("errorType"));
				String parentUuid = cursor.getString(cursor.getColumnIndex("parentUuid"));
				String uuid = cursor.getString(cursor.getColumnIndex("pending"));
				String state = cursor.getString(cursor.getColumnIndex("contentState"));
				int deleted = cursor.getInt(cursor.getColumnIndex("subscribed"));
				CnCLogger.Log.i("sample item: " + errorType + " " + parentUuid + " " + uuid + " " + state + " " + deleted);
			}
			if( cursor != null )
			{
				cursor.close();
				cursor = null;
			}
		}
    }
}
