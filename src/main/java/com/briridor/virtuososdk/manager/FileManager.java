package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * FileManager
 * Class that handles the lifecycle of files within the Virtuoso content management system.
 * 
 * 
 */

public class FileManager implements DeletionListener {

    /**
     * These values are stored in FileDeletionObject.mDeleteReason. queryDeletionObjects maps
     * contentState to them, and itemDeleted turns them into the event data strings "remote",
     * "internal" and "user".
     */
    public static int DELETION_REASON_USER = 0;
    public static int DELETION_REASON_REMOTE = 1;
    public static int DELETION_REASON_INTERNAL = 2;

	/**
	 * A snapshot of one content row that the deletion thread acts on. The result is reported back
	 * through itemDeleted.
	 */
	public class FileDeletionObject {
		/**
		 * id of the record
		 */
		public int mId;
		/**
		 * error type of the asset
		 */
		public int mStatus;
		/**
		 * authority for the database we're removing
		 */
		public String mAuthority;
		/**
		 * file path for the record- this is what is deleted
		 */
		public String mFileName;
		/**
		 * uuid of the asset
		 */
		public String mUuid;
		/**
		 * context of the application
		 */
		public Context mContext;
		/**
		 * flag whether to send notification after successful delete or not
		 */
		public boolean mNotify;
		/**
		 * reason for deletion (_USER, _REMOTE, _INTERNAL)
		 */
		public int mDeleteReason;
		/**
		 * state of the asset
		 */
		public int mState;

		/**
		 * Whether the record is to be set removed on completion. Default true.
		 */
		public boolean mOnCompleteSetRemoved;

		public String mAssetId;

		public FileDeletionObject() {
			// -1 means no record. By default there is no notification, the reason is user, and the
			// row is to be set removed when done.
			mId = -1;
			mStatus = 0;
			mAuthority = null;
			mFileName = null;
			mUuid = null;
			mContext = null;
			mNotify = false;
			mDeleteReason = DELETION_REASON_USER;
			mState = 0;
			mOnCompleteSetRemoved = true;
			mAssetId = null;
		}
	}

	/**
	 * class that holds deletion response codes.
	 *
	 * 
	 */
	public final static class DeletionResponse {

		/**
		 * Response code for invalid object
		 */
		public static final int INVALID = 0x0;
		
		/**
		 * Response code for non writable file
		 */
		public static final int NOT_WRITABLE = 0x1;

		/**
		 * Response code for no file object
		 */
		public static final int NO_FILE = 0x2;

		/**
		 * Response code for no file path
		 */
		public static final int NO_PATH = 0x3;

		/**
		 * Response code for failure
		 */
		public static final int FAILURE = 0x4;

		/**
		 * Response code for success
		 */
		public static final int SUCCESS = 0x5;


		private DeletionResponse() {}
	}

	private final Context context;
	private final String authority;
	/**
	 * Guards deletionThread and rerun. deletionThread is non-null only while a non-forced pass
	 * runs; rerun records requests that arrive during that pass.
	 */
	final Object deletionLock;
	DeletionThread deletionThread;

	boolean rerun = false;
	private class DeletionObserver extends ContentObserver {

		public DeletionObserver() {
			// With no Handler, onChange is called directly rather than posted to a looper.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			CnCLogger.Log.i("deletion observer received on Change.");
			FileManager.this.remove();
		}

		@Override
		public void onChange(boolean selfChange) {
			// The single-argument form routes into the same handler.
			this.onChange(selfChange,null);
		}

		void register() {
			CnCLogger.Log.i("registering deletion observer.");
			// notifyForDescendants is true, so a change to any URI below /assets/deletion also
			// triggers a pass.
			context.getContentResolver()
			.registerContentObserver(
					Uri.parse("content://" + authority + "/assets" + "/deletion"), true, this);
		}

		void unregister() {
			CnCLogger.Log.i("unregistering deletion observer.");
			context.getContentResolver()
			.unregisterContentObserver(this);
		}
	}

	DeletionObserver deletionObserver;

	/**
	 * public constructor
	 * @param context context of your application
	 * @param aAuthority the authority of the SDK
	 * 
	 */
	public FileManager(Context context, String aAuthority) {
		this.context = context;
		this.authority = aAuthority;
		deletionLock = new Object();
		deletionObserver = new DeletionObserver();
	}
    
    /**
     * Registers the internal deletion content observer so the file
     * manager may respond to deletion requests.
     */
    public void registerContentObserver() {
    	if(deletionObserver != null)
    		deletionObserver.register();
    }
	
    /**
     * Unregisters the internal deletion content observer to stop
     * the file manager responding to deletion requests.
     */
	public void unregisterContentObserver() {
		if(deletionObserver != null)
			deletionObserver.unregister();
	}

	/**
	 * Queries the database to find any asset record that is ready to be deleted from the
	 * filesystem.
	 */
	private FileDeletionObject[] queryDeletionObjects() {
		List<FileDeletionObject> deletionList = new ArrayList<FileDeletionObject>();
		Cursor cursor = null;

		try {
			ContentResolver resolver = context.getContentResolver();
			// The column order here must match the cursor indices read below: 0 _id, 1 uuid, 2
			// filePath, 3 errorType, 4 contentState, 5 assetId.
			cursor = resolver.query(Uri.parse("content://" + authority + "/content"),
					new String[] { "_id", "uuid", "filePath", "errorType", "contentState", "assetId" },
                    "( removed=0 AND ( errorType=11 OR contentState!=0 )) OR (removed=1 AND ( contentState=2 OR contentState=1 OR contentState=4))", null, null);

			if (cursor != null) {
				// On an empty cursor, isAfterLast is already true, so the loop adds nothing.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					FileDeletionObject deletionObject = new FileDeletionObject();
					deletionObject.mAuthority = authority;
					deletionObject.mContext = context;
					deletionObject.mFileName = cursor.getString(2);
					deletionObject.mId = cursor.getInt(0);
					int state = cursor.getInt(4);
					// contentState 2 maps to REMOTE, 4 to INTERNAL, and any other state to USER.
					if(state == 2) {
						deletionObject.mDeleteReason = DELETION_REASON_REMOTE;
					} else if(state == 4) {
						deletionObject.mDeleteReason = DELETION_REASON_INTERNAL;
					} else {
						deletionObject.mDeleteReason = DELETION_REASON_USER;
					}
					deletionObject.mNotify = true;
					deletionObject.mUuid = cursor.getString(1);

					deletionObject.mStatus = cursor.getInt(3);	
					deletionObject.mState = cursor.getInt(4);
					// A state 0 row (errorType 11) keeps its record, so it is not set removed.
					deletionObject.mOnCompleteSetRemoved = deletionObject.mState != 0;
					deletionObject.mAssetId = cursor.getString(5);

					deletionList.add(deletionObject);
					CnCLogger.Log.i("Found and created deletion object for file at " + deletionObject.mFileName);
					cursor.moveToNext();
				}
			}

		} finally {			if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		}
		

		// This is an empty array when the cursor is null or has no rows.
		return deletionList.toArray(new FileDeletionObject[0]);
	}
	
	/**
	 * Force any Asset Representation that is ready to be deleted remove the file from disk
	 */
	public void remove() {
		CnCLogger.Log.i("Starting remove().");
		synchronized (deletionLock) {
			CnCLogger.Log.i("Passed mDeletionLock in remove().");
			// While a pass is running or a rerun is pending, only the flag is set. deleteComplete
			// then calls remove again, and a fresh query picks up rows added in the meantime.
			if(deletionThread != null || rerun) {
				CnCLogger.Log.i("Already have a file deletion thread or mRerun is true.  Setting mRerun to true and returning.");
				rerun = true;
			} else {
				CnCLogger.Log.i("Calling remove(DeletionObjects[], force).");
				startDeletion(queryDeletionObjects(), false);
			}
		}
		CnCLogger.Log.i("Exited mDeletionLock in remove()");
	}
	

	/**
	 * Forces the file reference by the deletion object to be deleted.
	 * @param fdo the deletion object containing the file.
	 */
	public void remove(FileDeletionObject fdo) {
		CnCLogger.Log.i("Starting remove(DeletionObject).");
		synchronized (deletionLock) {
			CnCLogger.Log.i("Passed mDeletionLock in remove(DeletionObject.  Calling remove(DeletionObjects,force).");
			// A forced single-object deletion starts at once, even alongside a background pass.
			startDeletion(new FileDeletionObject[] { fdo }, true);
		}
		CnCLogger.Log.i("Exited mDeletionLock in remove(DeletionObject).");
	}

	private void startDeletion(FileDeletionObject[] deletionObjects, boolean isForced) {
		synchronized (deletionLock) {
			if(deletionThread == null || isForced) {
				if (!isForced)
					rerun = false;
				CnCLogger.Log.i("Removing files objects from disk: ");
				// Forced threads report to defaultListener, whose deleteComplete does nothing, so
				// they never clear deletionThread or trigger a rerun. Their per-item results still
				// reach itemDeleted.
				DeletionThread deleter = new DeletionThread(isForced ? defaultListener : this);
				deleter.setDeletionObjects(deletionObjects);
				// Only non-forced passes are tracked, so only they block later remove() calls.
				if (!isForced)
					deletionThread = deleter;
				deleter.start();
			} else
				rerun = true;
		}
	}

	@Override
	public void deleteComplete() {
		CnCLogger.Log.i("Starting deleteComplete().");
		synchronized (deletionLock) {
			CnCLogger.Log.i("Passed mDeletionLock in deleteComplete().");
			deletionThread = null;
			// rerun must be cleared before calling remove, which returns early while rerun is
			// true. The lock is reentrant, so calling remove while holding it is allowed.
			if (rerun) {
				CnCLogger.Log.i("mRerun is set.  Resetting mRerun to false and calling remove()");
				rerun = false;
				remove();
			}
		}
		CnCLogger.Log.i("finished deleteComplete().");		
	}

	/**
	 * Called as the deletion thread finishes deleting items
	 */
	@Override
	public void itemDeleted(int rsp, FileDeletionObject deletionObject) {
		CnCLogger.Log.d("Deletion completed with " + rsp);
		if (deletionObject != null) {			
			boolean doClientNotify = true;
			LicenseManager licenseMgr = new LicenseManager();
			switch (rsp) {
			case DeletionResponse.INVALID:
				CnCLogger.Log.w("Invalid deletion request for " + deletionObject.mId + " at " + deletionObject.mFileName);
				// Nothing is updated for an invalid request.
				return;
			// After this warning, control falls through to the same handling as NOT_WRITABLE,
			// NO_FILE and SUCCESS.
			case DeletionResponse.NO_PATH:
				CnCLogger.Log.w("No path provided for " + deletionObject.mId);		
			case DeletionResponse.NOT_WRITABLE:
			case DeletionResponse.NO_FILE:
			case DeletionResponse.SUCCESS:
				// For state 0, nothing in the database changes. The junit assertion throws if
				// mOnCompleteSetRemoved is true. doClientNotify stays true, so ASSET_DELETED is
				// still sent when mNotify is set.
				if (deletionObject.mState == 0)			
					Assert.assertFalse("CONTENT STATE OKAY - but wanting to set removed??", deletionObject.mOnCompleteSetRemoved);
				else if (deletionObject.mState == 1
						|| deletionObject.mState == 2
						|| deletionObject.mState == 4) {
					// For states 1, 2 and 4, the rows are deleted outright. Key removal, the
					// asset_delete event and the ASSET_DELETED broadcast all depend on
					// deleteFromDb2 reporting rows deleted.
					doClientNotify = deleteFromDb2(deletionObject.mId, deletionObject.mUuid);
					if (doClientNotify) {
						CnCLogger.Log.d("deletion okay registering event");
						// License keys are removed under both the uuid and the assetId.
						licenseMgr.withAssetId(deletionObject.mUuid);
						licenseMgr.removeKeys(context);
						licenseMgr.withAssetId(deletionObject.mAssetId);
						licenseMgr.removeKeys(context);
						EventInstance eventInstance = new EventInstance(context, authority);
						IEngVEvent event = InterfaceFactory.virtuosoEvent("asset_delete", deletionObject.mAssetId);
						if(deletionObject.mDeleteReason == DELETION_REASON_REMOTE) {
							event.setData("remote");
						} else if(deletionObject.mDeleteReason == DELETION_REASON_INTERNAL) {
							event.setData("internal");
						} else {
							event.setData("user");
						}
						eventInstance.addEvent(event);
					}
				} else if (deletionObject.mState == 3){
					// For state 3, the row is kept and only flagged removed. ASSET_EXPIRED is sent
					// instead, and the early return skips ASSET_DELETED.
					markRemoved2(deletionObject.mId);
					licenseMgr.withAssetId(deletionObject.mUuid);
					licenseMgr.removeKeys(context);
					licenseMgr.withAssetId(deletionObject.mAssetId);
					licenseMgr.removeKeys(context);
					if (deletionObject.mNotify) {
                        Bundle extras = new Bundle();
                        extras.putString("com.briridor.virtuososdk.client.pckg", authority);
                        extras.putInt("_id", deletionObject.mId);
                        CommonUtil.Broadcasts.sendBroadcastWithContext(authority + "." + "virtuoso.intent.action.ASSET_EXPIRED",
                                extras, context,VirtuosoContentBox.ClientMessageReceiver.class,VirtuosoService.ServiceMessageReceiver.class);
					}
					return;
				} else {	
					// The unexpected state is only logged. doClientNotify is still true, so
					// ASSET_DELETED still goes out when mNotify is set.
					CnCLogger.Log.e("Invalid contentstate of " + deletionObject.mState + " for " + deletionObject.mId);
				}

				if (doClientNotify && deletionObject.mNotify) {
                    Bundle extras = new Bundle();
                    extras.putString("com.briridor.virtuososdk.client.pckg", authority);
                    extras.putInt("_id", deletionObject.mId);
                    extras.putString("assetId", deletionObject.mAssetId);
                    extras.putString("uuid", deletionObject.mUuid);
                    CommonUtil.Broadcasts.sendBroadcastWithContext(authority + "." + "virtuoso.intent.action.ASSET_DELETED",
                            extras, context,VirtuosoService.ServiceMessageReceiver.class,VirtuosoContentBox.ClientMessageReceiver.class);
				}
				break;
			// A state 0 object is retried as a forced single deletion. Any other state triggers a
			// full re-query pass, which becomes a rerun if a pass is already running.
			case DeletionResponse.FAILURE:
				CnCLogger.Log.w("deletion failed for " + deletionObject.mId + " requesting new delete");
				if(deletionObject.mState == 0)
					startDeletion(new FileDeletionObject[] { deletionObject }, true);
				else				
					remove();
				break;
			default:
				CnCLogger.Log.w("Unhandled deletion response code " + rsp);
				break;
			}
		} else {
			CnCLogger.Log.e("Cannot complete deletion for a null object");
		}
	}

	/**
	 * marks a file as removed in the content db
	 * 
	 * @param id the parent asset record id
	 */
	private void markRemoved2(int id) {
		try {
			ContentResolver resolver = context.getContentResolver();
			// The row id is appended to the silentupdate URI. Any exception is logged and not
			// rethrown.
			Uri audioUri = ContentUris.withAppendedId(
					Uri.parse("content://" + authority + "/internal/silentupdate"), id);

			CnCLogger.Log.d("attempting set removed flag on " + id);

			ContentValues updateValues = new ContentValues();
			updateValues.put("removed", 1);

			int rowCount = resolver.update(audioUri, updateValues, null, null);
			CnCLogger.Log.d("set removed on " + rowCount);
		} catch (Exception e) {
			CnCLogger.Log.e("markRemoved(): issue ", e);
		}
	}

	/**
	 * Removes an asset from the db - note this function is only called once we have had a
	 * response and are absolute sure that the file is okay to be deleted.
	 * 
	 * @param id the database id of the asset
	 * @param uuid the representation UUID of the asset
	 * @return true if successfully deleted, false otherwise
	 */
	private boolean deleteFromDb2(int id, String uuid) {
		// Rows are deleted in order: segments by parentUuid, then root manifest rows by uuid, then
		// the asset row by _id.
		try {
			ContentResolver resolver = context.getContentResolver();
			int segCount = 0;
			int rootCount = 0;
			int assetCount = 0;

			CnCLogger.Log.d("attempting to delete segments for " + uuid);
			segCount = resolver.delete(
					FileSegment.SegmentColumns.CONTENT_URI(authority),
					"parentUuid=?",
					new String[] {uuid});
			CnCLogger.Log.d("deleted " + segCount + " segments from the db.");

			CnCLogger.Log.d("attempting to delete from root manifest " + uuid);
			rootCount = resolver.delete(
					RootManifest.RootManifestColumns.CONTENT_URI(authority),
					"uuid=?",
					new String[] {uuid});
			CnCLogger.Log.d("deleted " + rootCount + " records from root");

			CnCLogger.Log.d("attempting to delete " + uuid);
			assetCount = resolver.delete(
					File.FileColumns.CONTENT_URI(authority),
					"_id=" + id,
					null);	
			CnCLogger.Log.d("deleted " + assetCount + " from db.");

			// The root manifest count is left out of the result: 0 segments and 1 asset row give
			// true, and 0 and 0 give false. Any exception also gives false.
			return segCount + assetCount > 0;
		} catch (Exception e) {
			CnCLogger.Log.e("deleteFromDb(): delete issue ", e);
			return false;
		}

	}

	/**
	 * The listener for forced deletions. Item results are forwarded to itemDeleted, but completion
	 * is ignored so the tracked pass state is left alone.
	 */
	DeletionListener defaultListener = new DeletionListener() {

		@Override
		public void deleteComplete() {
		}

		@Override
		public void itemDeleted(int rsp, FileDeletionObject object) {
			FileManager.this.itemDeleted(rsp, object);
		}
	};
}
