package com.briridor.virtuososdk.database.impl.provider;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.manager.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The provider rules the asset jobs rest on: next download selection, queue numbering, delete reasons.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoContentProviderTest {

	private static final String BASE = "content://com.briridor.virtuososdk.test/";
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * Shared by all observers from observe(). Entries appear in the order onChange is called.
	 */
	private final List<Uri> notified = new ArrayList<Uri>();

	@After
	public void releaseDatabase() {
		VSdkDb.release();
	}

	@Test
	public void nextDownloadSkipsMaxErroredClosedWindowsAndWithRpqDenied() {
		// In seconds, the unit asset() uses for startWindow.
		long now = System.currentTimeMillis() / 1000;
		asset(0, 1, 0, 0, -1);          // created, not queued
		asset(1, 1, 3, 0, -1);          // reached the maximum error count
		// Its window opens an hour from now, so it is not yet eligible.
		long notOpen = asset(2, 1, 0, 0, -1);
		update("content/" + notOpen, "startWindow", now + 3600);
		long closed = asset(3, 1, 0, 0, -1);
		// Its window ended one second ago.
		update("content/" + closed, "endWindow", now - 1);
		long errored = asset(4, 1, 2, 5, -62); // errored below the maximum, its permission denied
		long plain = asset(5, 1, 0, 1, 0);

		// Rows 0 to 3 are passed over. The errored row at position 4 sorts ahead of the plain row
		// at 5, so neither an error count below the maximum nor the -62 code keeps it out of
		// download/next.
		assertEquals(errored, next("download/next"));
		// nextrpq leaves out the -62 row, so the plain row at position 5 is returned.
		assertEquals(plain, next("download/nextrpq"));
		update("content/" + plain, "errorCount", 3);
		// With errorCount at 3, the maximum that row 1 shows, the last candidate is gone and
		// next() returns -1.
		assertEquals(-1, next("download/nextrpq"));
	}

	@Test
	public void queueAddMoveAndRemovalRenumberAndSwitchOnANewHead() {
		// Integer.MAX_VALUE marks an asset as outside the queue, as the flush assertion below
		// shows.
		long a = asset(Integer.MAX_VALUE, 1, 0, 0, -1);
		long b = asset(Integer.MAX_VALUE, 1, 0, 0, -1);
		long c = asset(Integer.MAX_VALUE, 1, 0, 0, -1);
		observe("dq/switch");
		// Adding with MAX_VALUE appends. The first add, onto an empty queue, makes a the head at
		// 0.
		update("queue/add/" + a, "queuePosition", Integer.MAX_VALUE);
		update("queue/add/" + b, "queuePosition", Integer.MAX_VALUE);
		assertEquals(1, notified.size()); // only the first add made a new head
		// Adding at position 1 inserts c there and pushes b from 1 to 2.
		update("queue/add/" + c, "queuePosition", 1);
		assertPositions(a, 0, c, 1, b, 2);

		// Moving b to 0 shifts a and c down by one. b becomes the new head, so dq/switch fires a
		// second time.
		update("queue/move/" + b, "queuePosition", 0);
		assertPositions(b, 0, a, 1, c, 2);
		assertEquals(2, notified.size());
		// A target past the end (7 with three items) lands at the last position, 2, and c moves up
		// to 1.
		update("queue/move/" + a, "queuePosition", 7);
		assertPositions(b, 0, c, 1, a, 2);

		// c leaves the queue (MAX_VALUE) and the gap closes. The head b is unchanged, so no switch
		// is notified.
		delete(c, FileManager.DELETION_REASON_USER);
		assertPositions(b, 0, a, 1, c, Integer.MAX_VALUE);
		assertEquals(2, notified.size());
		// Flush sets every position to MAX_VALUE, which counts as a head change and is the third
		// notification.
		resolver.update(Uri.parse(BASE + "queue/flush"), new ContentValues(), null, null);
		assertPositions(b, Integer.MAX_VALUE, a, Integer.MAX_VALUE, c, Integer.MAX_VALUE);
		assertEquals(3, notified.size());
	}

	@Test
	public void deleteReasonsMarkTheContentStateAndNotifyTheirObservers() {
		// The arguments are position, pending, errorCount, errorType and permission. Only this row
		// has both errorType 10 and permission 0.
		long user = asset(Integer.MAX_VALUE, 0, 0, 10, 0);
		long remote = asset(Integer.MAX_VALUE, 0, 0, 10, -1);
		long internal = asset(Integer.MAX_VALUE, 1, 0, 0, -1);
		long queued = asset(0, 1, 0, 1, -1);
		long queuedRemote = asset(1, 1, 0, 1, -1);
		observe("assets/deletion");
		observe("dq/removal");
		observe("dq/remoteremoval");

		// Each reason stores its own contentState constant, checked below.
		delete(user, FileManager.DELETION_REASON_USER);
		delete(remote, FileManager.DELETION_REASON_REMOTE);
		delete(internal, FileManager.DELETION_REASON_INTERNAL);
		assertEquals(File.CONTENT_STATE_FOR_DELETE, value(user, "contentState"));
		assertEquals(File.CONTENT_STATE_FOR_DELETE_REMOTE, value(remote, "contentState"));
		assertEquals(File.CONTENT_STATE_FOR_DELETE_INTERNAL, value(internal, "contentState"));
		// Three deletes of unqueued assets give three notifications, the first of them on
		// assets/deletion.
		assertEquals(3, notified.size());
		assertEquals(Uri.parse(BASE + "assets/deletion"), notified.get(0));

		// Queued assets, at positions 0 and 1, notify the queue removal path for their reason. A
		// user delete goes to dq/removal and a remote one to dq/remoteremoval, at list indexes 3
		// and 4.
		delete(queued, FileManager.DELETION_REASON_USER);
		delete(queuedRemote, FileManager.DELETION_REASON_REMOTE);
		assertEquals(Uri.parse(BASE + "dq/removal"), notified.get(3));
		assertEquals(Uri.parse(BASE + "dq/remoteremoval"), notified.get(4));

		// only the completed download the backplane permitted is reported as removed
		Cursor removed = resolver.query(Uri.parse(BASE + "dremoved"), new String[] { "assetId" }, null, null, null);
		assertEquals(1, removed.getCount());
		removed.moveToFirst();
		// asset() named this row "asset" plus its row id.
		assertEquals("asset" + user, removed.getString(0));
		removed.close();
	}

	/**
	 * Client columns at the index that an unrequested current size or playlist column has in the
	 * table row read their own values.
	 */
	@Test
	public void unrequestedSizeAndPlaylistColumnsLeaveClientIndexesAlone() {
		// errorCount 2 is the value the projection below expects at the currentSize index.
		long id = asset(Integer.MAX_VALUE, 0, 2, 0, -1);
		// Sets a content type and a current size of 5000, so the unrequested columns hold values
		// that differ from the requested ones.
		update("content/" + id, "contentType", 1);
		update("content/" + id, "currentSize", 5000);
		Uri uri = Uri.parse(BASE + "assets/assetid/asset" + id);
		Cursor full = resolver.query(uri, null, null, null, null);
		List<String> rowColumns = Arrays.asList(full.getColumnNames());
		full.close();
		int size = rowColumns.indexOf("currentSize");
		int playlist = rowColumns.indexOf("playlist");
		// The length covers the larger of the two indexes. For example, currentSize at 9 and
		// playlist at 12 give 13 slots.
		String[] projection = new String[Math.max(size, playlist) + 1];
		// Every other slot asks for _id. Only the two indexes that currentSize and playlist take
		// in an unprojected row get other columns.
		for (int i = 0; i < projection.length; i++) {
			projection[i] = "_id";
		}
		projection[size] = "errorCount";
		projection[playlist] = "assetId";

		Cursor c = resolver.query(uri, projection, null, null, null);
		assertTrue(c.moveToFirst());
		// Both getLong and getInt must return errorCount 2, not the 5000 stored in currentSize.
		assertEquals(2, c.getLong(size));
		assertEquals(2, c.getInt(size));
		assertEquals("asset" + id, c.getString(playlist));
		c.close();
	}

	/**
	 * Inserts an asset row as Assets does and names its assetId after its row id.
	 */
	private long asset(int position, int pending, int errorCount, int errorType, int permission) {
		ContentValues values = new ContentValues();
		values.put("uuid", java.util.UUID.randomUUID().toString());
		values.put("queuePosition", position);
		values.put("pending", pending);
		values.put("errorCount", errorCount);
		values.put("errorType", errorType);
		values.put("downloadPermissionCode", permission);
		// The window opened ten seconds ago, so the row counts as inside it unless a test changes
		// startWindow or endWindow.
		values.put("startWindow", System.currentTimeMillis() / 1000 - 10);
		// The row id is parsed from the returned Uri and used to name the assetId. For example, id
		// 3 gives "asset3".
		long id = ContentUris.parseId(resolver.insert(Uri.parse(BASE + "content"), values));
		update("content/" + id, "assetId", "asset" + id);
		return id;
	}

	private void update(String path, String column, Object value) {
		ContentValues values = new ContentValues();
		// Every value is written as a string, whatever its type. The test fails unless exactly one
		// row changes.
		values.put(column, String.valueOf(value));
		assertEquals(1, resolver.update(Uri.parse(BASE + path), values, null, null));
	}

	private void delete(long id, int reason) {
		ContentValues values = new ContentValues();
		values.put("delete_reason", reason);
		// Unlike update(), the number of changed rows is not checked.
		resolver.update(Uri.parse(BASE + "assets/delete/" + id), values, null, null);
	}

	private long next(String path) {
		// Ordered by queuePosition, so the first row has the lowest position. An empty cursor
		// gives -1.
		Cursor c = resolver.query(Uri.parse(BASE + path), null, null, null, "queuePosition ASC");
		try {
			return c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : -1;
		} finally {
			c.close();
		}
	}

	private long value(long id, String column) {
		Cursor c = resolver.query(Uri.parse(BASE + "content/" + id), new String[] { column }, null, null, null);
		try {
			c.moveToFirst();
			// Precondition: the row exists and has the requested column.
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Takes id and position pairs. For example, (a, 0, c, 1) checks a at 0 and c at 1. An odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	private void assertPositions(long... idAndPosition) {
		for (int i = 0; i < idAndPosition.length; i += 2) {
			assertEquals("position of " + idAndPosition[i], idAndPosition[i + 1], value(idAndPosition[i], "queuePosition"));
		}
	}

	private void observe(String path) {
		// With notifyForDescendants false, only changes to exactly this Uri are recorded. A null
		// Handler means onChange runs on the notifying thread.
		resolver.registerContentObserver(Uri.parse(BASE + path), false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				notified.add(uri);
			}
		});
	}
}
