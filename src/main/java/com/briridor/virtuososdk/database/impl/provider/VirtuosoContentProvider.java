package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.manager.FileManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves content://AUTHORITY/... over the database of {@link VSdkDb}. Table paths read and write
 * their table; the asset lists are views of the file table; the queue, download and asset action
 * paths change asset rows the way their callers in Assets expect. The public /assets/... and
 * /queue/... cursors are wrapped for clients, every other cursor is the raw row.
 */
public class VirtuosoContentProvider extends ContentProvider {

	/** An asset in the download queue: pending, given a status other than not pending (0), not marked for deletion. */
	private static final String QUEUED = "pending=1 AND errorType<>0 AND contentState=0";
	/** An asset created but not queued. */
	private static final String DEFERRED = "pending=1 AND errorType=0 AND contentState=0";
	/** A completed asset that is not expired or marked for deletion. */
	private static final String DOWNLOADED = "pending=0 AND errorType<>11 AND contentState=0";
	private static final String EXPIRED = "errorType=11";
	/** A queued asset that can be downloaded now: below the maximum error count and inside its window. */
	private static final String NEXT = QUEUED + " AND errorCount<? AND startWindow<=? AND endWindow>?";
	/** When permission is asked at queue time, an asset whose permission was denied waits for a reset. */
	private static final String NEXT_RPQ = NEXT + " AND downloadPermissionCode>=-1";

	private static final int CONTENT = 1;
	private static final int CONTENT_ID = 2;
	private static final int CONTENT_CID = 3;
	private static final int CONTENT_DEFERRED = 4;
	private static final int ASSETS_ROOT = 5;
	private static final int ASSETS_UUID = 6;
	private static final int ASSETS_ASSETID = 7;
	private static final int ASSETS_DEFERRED = 8;
	private static final int ASSETS_DOWNLOADED = 9;
	private static final int ASSETS_EXPIRED = 10;
	private static final int QUEUE = 11;
	private static final int INTERNAL_ROOT = 12;
	private static final int INTERNAL_DOWNLOADED = 13;
	private static final int INTERNAL_EXPIRED = 14;
	private static final int INTERNAL_QUEUE = 15;
	private static final int MANAGED_ROOT = 16;
	private static final int FEED_DEFERRED = 17;
	private static final int DOWNLOAD_NEXT = 18;
	private static final int QUEUE_ADD = 19;
	private static final int QUEUE_MOVE = 20;
	private static final int QUEUE_RESET = 21;
	private static final int QUEUE_RESET_PERMISSIONS = 22;
	private static final int QUEUE_FLUSH = 23;
	private static final int DOWNLOAD_COMPLETE = 24;
	private static final int ASSET_UPDATE = 25;
	private static final int ASSET_EXPIRE = 26;
	private static final int ASSET_DELETE = 27;
	private static final int ASSETS_DELETE_ALL = 28;
	private static final int FEED = 29;
	private static final int FEED_ID = 30;
	private static final int FEED_CID = 31;
	private static final int FEED_COUNT = 32;
	private static final int FRAGMENT = 33;
	private static final int FRAGMENT_ID = 34;
	private static final int FRAGMENT_PARENT = 35;
	private static final int MANIFEST = 36;
	private static final int SETTINGS = 37;
	private static final int BACKPLANE = 38;
	private static final int REGISTRY = 39;
	private static final int EVENT = 40;
	private static final int DOWNLOAD_END = 41;
	private static final int DOWNLOAD_REMOVED = 42;
	private static final int ASSET_VIEWED = 43;
	private static final int LICENSE = 44;
	private static final int LICENSE_UUID = 45;
	private static final int COOKIES = 46;

	private String authority;
	private UriMatcher matcher;

	/**
	 * The table a path reads or writes and the rows the path itself selects.
	 */
	private static final class Target {
		final String table;
		final String where;
		final String[] args;

		Target(String table, String where, String... args) {
			this.table = table;
			this.where = where;
			this.args = args.length > 0 ? args : null;
		}
	}

	/**
	 * The authority is the one the app gives the provider in its manifest, or the client package
	 * meta-data when the provider info has none.
	 */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		authority = (null != info && !TextUtils.isEmpty(info.authority)) ? info.authority : CommonUtil.getAuthority(context);
		super.attachInfo(context, info);
	}

	@Override
	public boolean onCreate() {
		VSdkDb.init(getContext(), authority);
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		add(CONTENT, "content");
		add(CONTENT_ID, "content/#");
		add(CONTENT_CID, "content/cid/*");
		add(CONTENT_DEFERRED, "content/deferred");
		add(ASSETS_ROOT, "assets/root");
		add(ASSETS_UUID, "assets/uuid/*");
		add(ASSETS_ASSETID, "assets/assetid/*");
		add(ASSETS_DEFERRED, "assets/deferred");
		add(ASSETS_DOWNLOADED, "assets/downloaded");
		add(ASSETS_EXPIRED, "assets/expiredAssets");
		add(QUEUE, "queue/queuedAssets");
		add(INTERNAL_ROOT, "internal/root");
		add(INTERNAL_DOWNLOADED, "internal/downloaded");
		add(INTERNAL_EXPIRED, "internal/expiredAssets");
		add(INTERNAL_QUEUE, "internal/queue/queuedAssets");
		add(MANAGED_ROOT, "managed/root");
		add(FEED_DEFERRED, "feed/deferred");
		add(DOWNLOAD_NEXT, "download/next", "download/nextrpq");
		add(QUEUE_ADD, "queue/add/#", "queue/addrpq/#");
		add(QUEUE_MOVE, "queue/move/#", "queue/moverpq/#");
		add(QUEUE_RESET, "queue/reset/#", "queue/resetrpq/#");
		add(QUEUE_RESET_PERMISSIONS, "queue/resetperm", "queue/resetmda", "queue/resetmad", "queue/resetmac");
		add(QUEUE_FLUSH, "queue/flush");
		add(DOWNLOAD_COMPLETE, "download/complete/#", "download/completerpq/#");
		// error and maxerror store the engine's values; the error count they carry decides,
		// through the next download selection, whether the asset is tried again.
		add(ASSET_UPDATE, "download/error/#", "download/errorrpq/#", "download/maxerror/#", "download/maxerrorrpq/#",
				"internal/update/#", "internal/silentupdate/#", "assets/update/#", "managed/update/#");
		add(ASSET_EXPIRE, "assets/expire/#");
		add(ASSET_DELETE, "assets/delete/#");
		add(ASSETS_DELETE_ALL, "assets/delete", "assets/switch_delete");
		add(FEED, "feed");
		add(FEED_ID, "feed/#");
		add(FEED_CID, "feed/cid/*");
		add(FEED_COUNT, "feedCount");
		add(FRAGMENT, "fragment");
		add(FRAGMENT_ID, "fragment/#");
		add(FRAGMENT_PARENT, "fragment/parent/*");
		add(MANIFEST, "manifest");
		add(SETTINGS, "settings");
		add(BACKPLANE, "backplane");
		add(REGISTRY, "registry");
		add(EVENT, "event");
		add(DOWNLOAD_END, "dend");
		add(DOWNLOAD_REMOVED, "dremoved");
		add(ASSET_VIEWED, "assetviewed");
		add(LICENSE, "license");
		add(LICENSE_UUID, "license/uuid/*");
		add(COOKIES, "cookies");
		return true;
	}

	private void add(int code, String... paths) {
		for (String path : paths) {
			matcher.addURI(authority, path, code);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = matcher.match(uri);
		Target target = target(code, uri);
		if (code == COOKIES && PersistentCookies.QUERY_URI_STRING.equals(selection)) {
			// Cookie rows are keyed "uri|name": this selection asks for the rows of the uri in its argument.
			String prefix = selectionArgs[0] + PersistentCookies.SP_KEY_DELIMITER;
			selection = "substr(_id, 1, length(?))=?";
			selectionArgs = new String[] { prefix, prefix };
		}
		String where = DatabaseUtils.concatenateWhere(target.where, selection);
		String[] args = args(target, selectionArgs);
		if (TextUtils.isEmpty(sortOrder) && (code == QUEUE || code == INTERNAL_QUEUE || code == DOWNLOAD_NEXT)) {
			sortOrder = "queuePosition ASC";
		}
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			if (code == FEED_COUNT) {
				return db.query(target.table, new String[] { "COUNT(*)" }, where, args, null, null, null);
			}
			if (code >= ASSETS_ROOT && code <= QUEUE) {
				// The wrappers compute the playlist from the file path and need the window and size
				// columns, so the whole row is read whatever the client asked for.
				Cursor cursor = db.query(target.table, new String[] { "*", "filePath AS playlist" }, where, args, null, null, sortOrder);
				if (code == QUEUE) {
					return new QueuedAssetCursorWrapper(cursor, authority, null != projection ? projection : AssetCursorWrapper.CLIENT_FULL_PROJECTION());
				}
				// Without a projection every column is given, as Assets builds assets from these rows.
				return new AssetCursorWrapper(cursor, authority, null != projection ? projection : cursor.getColumnNames());
			}
			return db.query(target.table, projection, where, args, null, null, sortOrder);
		} finally {
			helper.releaseDatabase();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = matcher.match(uri);
		Target target = target(code, uri);
		long id;
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			id = db.insert(target.table, null, values);
		} finally {
			helper.releaseDatabase();
		}
		if (id < 0) {
			return null;
		}
		notify(changes(target, uri));
		// Callers read the new id as the last path segment: /content/<id>, /feed/<id>, /settings/<id>.
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Fragments and cookies come in bulk: one transaction, one notification. Cookies replace the
	 * row of the same key.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int code = matcher.match(uri);
		Target target = target(code, uri);
		int count = 0;
		int conflict = code == COOKIES ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE;
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				for (ContentValues value : values) {
					if (db.insertWithOnConflict(target.table, null, value, conflict) >= 0) {
						count++;
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			helper.releaseDatabase();
		}
		notify(changes(target, uri));
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = matcher.match(uri);
		Target target = target(code, uri);
		// The silent update writes what the engine keeps to itself and tells no one.
		boolean silent = code == ASSET_UPDATE && "silentupdate".equals(uri.getPathSegments().get(1));
		boolean assetTable = VSdkDb.FILE_TABLE_NAME.equals(target.table) && !silent;
		Set<Uri> changes = new LinkedHashSet<Uri>();
		int count;
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				String heads = assetTable ? heads(db) : null;
				count = update(db, code, uri, target, values, selection, selectionArgs, changes);
				// The service switches its download when the head of the queue changes.
				if (null != heads && !heads.equals(heads(db))) {
					changes.add(path("dq/switch"));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			helper.releaseDatabase();
		}
		if (count > 0 && !silent) {
			changes.addAll(changes(target, uri));
		}
		notify(changes);
		return count;
	}

	private int update(SQLiteDatabase db, int code, Uri uri, Target target, ContentValues values, String selection, String[] selectionArgs, Set<Uri> changes) {
		int count;
		switch (code) {
		case QUEUE_ADD:
		case QUEUE_MOVE: {
			Integer position = values.getAsInteger("queuePosition");
			// An asset not pending a download enters the queue as pending; a denied asset keeps
			// the status its permission request gave it. A move keeps the queued status.
			Integer status = values.getAsInteger("errorType");
			if (null == status || status == 0) {
				if (code == QUEUE_ADD) {
					values.put("errorType", 1);
				} else {
					values.remove("errorType");
				}
			}
			count = db.update(target.table, values, target.where, target.args);
			// Integer.MAX_VALUE, as add uses, places the asset at the end.
			renumberQueue(db, Long.parseLong(target.args[0]), null == position ? Integer.MAX_VALUE : position);
			break;
		}
		case QUEUE_RESET: {
			ContentValues reset = new ContentValues();
			reset.put("errorCount", 0);
			if (uri.getPathSegments().get(1).endsWith("rpq")) {
				// A denied asset is skipped by the next download until its permission is asked again.
				reset.put("downloadPermissionCode", -1);
			}
			count = db.update(target.table, reset, target.where, target.args);
			break;
		}
		case QUEUE_RESET_PERMISSIONS: {
			// mda: account denials (-61), mad: asset denials (-62), mac: copies denials (-64), perm: all three.
			String kind = uri.getLastPathSegment();
			String[] denials = "resetmda".equals(kind) ? new String[] { "-61" }
					: "resetmad".equals(kind) ? new String[] { "-62" }
					: "resetmac".equals(kind) ? new String[] { "-64" }
					: new String[] { "-61", "-62", "-64" };
			ContentValues reset = new ContentValues();
			reset.put("downloadPermissionCode", -1);
			reset.put("errorCount", 0);
			reset.put("errorType", 1);
			count = db.update(target.table, reset,
					target.where + " AND downloadPermissionCode IN (" + TextUtils.join(",", Collections.nCopies(denials.length, "?")) + ")", denials);
			break;
		}
		case QUEUE_FLUSH: {
			// Flushed assets leave the queue and stay as deferred assets.
			ContentValues flush = new ContentValues();
			flush.put("errorType", 0);
			count = db.update(target.table, flush, target.where, target.args);
			renumberQueue(db, -1, 0);
			break;
		}
		case DOWNLOAD_COMPLETE:
			values.put("pending", 0);
			values.put("errorType", 10);
			count = db.update(target.table, values, target.where, target.args);
			renumberQueue(db, -1, 0);
			changes.add(path("assets/downloaded"));
			break;
		case ASSET_EXPIRE:
		case ASSET_DELETE: {
			boolean queued = false;
			boolean trackedDownload = false;
			String assetId = null;
			String uuid = null;
			Cursor row = db.query(target.table, new String[] { "pending", "errorType", "contentState", "downloadPermissionCode", "assetId", "uuid" },
					target.where, target.args, null, null, null);
			try {
				if (row.moveToFirst()) {
					queued = row.getInt(0) == 1 && row.getInt(1) != 0 && row.getInt(2) == 0;
					// A download started with the backplane's permission is reported when it is removed.
					trackedDownload = row.getInt(0) == 0 && row.getInt(1) == 10 && row.getInt(3) >= 0;
					assetId = row.getString(4);
					uuid = row.getString(5);
				}
			} finally {
				row.close();
			}
			ContentValues mark = new ContentValues();
			boolean remote = false;
			if (code == ASSET_EXPIRE) {
				mark.put("errorType", 11);
				mark.put("contentState", File.CONTENT_STATE_EXPIRED);
			} else {
				Integer reason = values.getAsInteger("delete_reason");
				remote = null != reason && reason == FileManager.DELETION_REASON_REMOTE;
				boolean internal = null != reason && reason == FileManager.DELETION_REASON_INTERNAL;
				mark.put("contentState", remote ? File.CONTENT_STATE_FOR_DELETE_REMOTE
						: internal ? File.CONTENT_STATE_FOR_DELETE_INTERNAL : File.CONTENT_STATE_FOR_DELETE);
			}
			count = db.update(target.table, mark, target.where, target.args);
			if (count > 0) {
				if (code == ASSET_DELETE && trackedDownload) {
					ContentValues removed = new ContentValues();
					removed.put("assetId", assetId);
					removed.put("uuid", uuid);
					db.insert(VSdkDb.DOWNLOAD_REMOVED_TABLE_NAME, null, removed);
				}
				// A queued asset is the engine's to stop and remove; any other goes straight to the
				// file manager.
				changes.add(path(!queued ? "assets/deletion" : remote ? "dq/remoteremoval" : "dq/removal"));
				renumberQueue(db, -1, 0);
			}
			break;
		}
		default:
			count = db.update(target.table, values, DatabaseUtils.concatenateWhere(target.where, selection), args(target, selectionArgs));
			break;
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = matcher.match(uri);
		Target target = target(code, uri);
		int count;
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			if (code == ASSETS_DELETE_ALL) {
				db.delete(VSdkDb.FRAGMENT_TABLE_NAME, null, null);
			}
			count = db.delete(target.table, DatabaseUtils.concatenateWhere(target.where, selection), args(target, selectionArgs));
		} finally {
			helper.releaseDatabase();
		}
		if (count > 0) {
			notify(changes(target, uri));
		}
		return count;
	}

	/**
	 * The table and rows of a path; unknown paths are refused.
	 */
	private Target target(int code, Uri uri) {
		switch (code) {
		case CONTENT:
		case ASSETS_ROOT:
		case INTERNAL_ROOT:
		case ASSETS_DELETE_ALL:
			return new Target(VSdkDb.FILE_TABLE_NAME, null);
		case CONTENT_ID:
		case QUEUE_ADD:
		case QUEUE_MOVE:
		case QUEUE_RESET:
		case DOWNLOAD_COMPLETE:
		case ASSET_UPDATE:
		case ASSET_EXPIRE:
		case ASSET_DELETE:
			return new Target(VSdkDb.FILE_TABLE_NAME, "_id=?", uri.getLastPathSegment());
		case CONTENT_CID:
		case ASSETS_UUID:
			return new Target(VSdkDb.FILE_TABLE_NAME, "uuid=?", uri.getLastPathSegment());
		case ASSETS_ASSETID:
			return new Target(VSdkDb.FILE_TABLE_NAME, "assetId=?", uri.getLastPathSegment());
		case CONTENT_DEFERRED:
		case ASSETS_DEFERRED:
			return new Target(VSdkDb.FILE_TABLE_NAME, DEFERRED);
		case ASSETS_DOWNLOADED:
		case INTERNAL_DOWNLOADED:
			return new Target(VSdkDb.FILE_TABLE_NAME, DOWNLOADED);
		case ASSETS_EXPIRED:
		case INTERNAL_EXPIRED:
			return new Target(VSdkDb.FILE_TABLE_NAME, EXPIRED);
		case QUEUE:
		case INTERNAL_QUEUE:
		case QUEUE_RESET_PERMISSIONS:
		case QUEUE_FLUSH:
			return new Target(VSdkDb.FILE_TABLE_NAME, QUEUED);
		case MANAGED_ROOT:
			return new Target(VSdkDb.FILE_TABLE_NAME, "subscribed=1");
		case FEED_DEFERRED:
			return new Target(VSdkDb.FILE_TABLE_NAME, "autoCreated=1 AND " + DEFERRED);
		case DOWNLOAD_NEXT:
			return new Target(VSdkDb.FILE_TABLE_NAME, uri.getLastPathSegment().endsWith("rpq") ? NEXT_RPQ : NEXT, nextArgs());
		case FEED:
		case FEED_COUNT:
			return new Target(VSdkDb.FEED_TABLE_NAME, null);
		case FEED_ID:
			return new Target(VSdkDb.FEED_TABLE_NAME, "_id=?", uri.getLastPathSegment());
		case FEED_CID:
			return new Target(VSdkDb.FEED_TABLE_NAME, "feedUuid=?", uri.getLastPathSegment());
		case FRAGMENT:
			return new Target(VSdkDb.FRAGMENT_TABLE_NAME, null);
		case FRAGMENT_ID:
			return new Target(VSdkDb.FRAGMENT_TABLE_NAME, "_id=?", uri.getLastPathSegment());
		case FRAGMENT_PARENT:
			return new Target(VSdkDb.FRAGMENT_TABLE_NAME, "parentUuid=?", uri.getLastPathSegment());
		case MANIFEST:
			return new Target(VSdkDb.ROOT_MANIFEST_TABLE_NAME, null);
		case SETTINGS:
			return new Target(VSdkDb.SETTINGS_TABLE_NAME, null);
		case BACKPLANE:
			return new Target(VSdkDb.BACKPLANE_TABLE_NAME, null);
		case REGISTRY:
			return new Target(VSdkDb.REGISTRY_TABLE_NAME, null);
		case EVENT:
			return new Target(VSdkDb.EVENT_TABLE_NAME, null);
		case DOWNLOAD_END:
			return new Target(VSdkDb.DOWNLOAD_END_TABLE_NAME, null);
		case DOWNLOAD_REMOVED:
			return new Target(VSdkDb.DOWNLOAD_REMOVED_TABLE_NAME, null);
		case ASSET_VIEWED:
			return new Target(VSdkDb.ASSET_VIEWED_TABLE_NAME, null);
		case LICENSE:
			return new Target(VSdkDb.LICENSE_TABLE_NAME, null);
		case LICENSE_UUID:
			return new Target(VSdkDb.LICENSE_TABLE_NAME, "uuid=?", uri.getLastPathSegment());
		case COOKIES:
			return new Target(VSdkDb.COOKIES_TABLE_NAME, null);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * The arguments of the path's rows followed by the caller's.
	 */
	private static String[] args(Target target, String[] selectionArgs) {
		return null == selectionArgs ? target.args : DatabaseUtils.appendSelectionArgs(target.args, selectionArgs);
	}

	/**
	 * Arguments of the next download selection: the maximum error count and the time now, in
	 * seconds as the windows are stored.
	 */
	private static String[] nextArgs() {
		String now = Long.toString(System.currentTimeMillis() / 1000);
		return new String[] { String.valueOf(DownloaderImpl.MAX_DOWNLOAD_ERRORS), now, now };
	}

	/**
	 * The heads of the queue with and without permission asked at queue time.
	 */
	private String heads(SQLiteDatabase db) {
		return head(db, NEXT) + "/" + head(db, NEXT_RPQ);
	}

	private long head(SQLiteDatabase db, String next) {
		Cursor c = db.query(VSdkDb.FILE_TABLE_NAME, new String[] { "_id" }, next, nextArgs(), null, null, "queuePosition ASC, _id ASC", "1");
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Numbers the queued assets 0..n-1 in their order, placing aId, when it is queued, at
	 * aPosition (clamped to the queue). Assets out of the queue go back to Integer.MAX_VALUE.
	 */
	private void renumberQueue(SQLiteDatabase db, long aId, int aPosition) {
		ContentValues values = new ContentValues();
		values.put("queuePosition", Integer.MAX_VALUE);
		db.update(VSdkDb.FILE_TABLE_NAME, values, "NOT (" + QUEUED + ") AND queuePosition<>?", new String[] { String.valueOf(Integer.MAX_VALUE) });
		List<Long> ids = new ArrayList<Long>();
		boolean queued = false;
		Cursor c = db.query(VSdkDb.FILE_TABLE_NAME, new String[] { "_id" }, QUEUED, null, null, null, "queuePosition ASC, _id ASC");
		try {
			while (c.moveToNext()) {
				if (c.getLong(0) == aId) {
					queued = true;
				} else {
					ids.add(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		if (queued) {
			ids.add(Math.max(0, Math.min(aPosition, ids.size())), aId);
		}
		for (int i = 0; i < ids.size(); i++) {
			values.put("queuePosition", i);
			db.update(VSdkDb.FILE_TABLE_NAME, values, "_id=? AND queuePosition<>?", new String[] { String.valueOf(ids.get(i)), String.valueOf(i) });
		}
	}

	/**
	 * A write notifies its own URI; a write to the assets also notifies the public asset and queue
	 * lists.
	 */
	private Set<Uri> changes(Target target, Uri uri) {
		Set<Uri> changes = new LinkedHashSet<Uri>();
		changes.add(uri);
		if (VSdkDb.FILE_TABLE_NAME.equals(target.table)) {
			changes.add(path("assets/root"));
			changes.add(path("queue/queuedAssets"));
		}
		return changes;
	}

	private Uri path(String path) {
		return Uri.parse("content://" + authority + "/" + path);
	}

	/**
	 * Sent once the database is released, as observers may read it on this thread.
	 */
	private void notify(Set<Uri> changes) {
		for (Uri change : changes) {
			getContext().getContentResolver().notifyChange(change, null);
		}
	}
}
