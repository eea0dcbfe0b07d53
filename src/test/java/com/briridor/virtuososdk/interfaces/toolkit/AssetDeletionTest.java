/*
 * Tests deleting an asset through IAssetManager while a VirtuosoService, built by Robolectric,
 * serves the app's binds. The service's licence is marked invalid, so its engine stays blocked.
 * Each test records assetDeleted ids through an app observer. waitFor idles the main looper until
 * the expected id arrives, and the test then checks that the asset's lookup returns null. The
 * cases are a plain asset, a queued asset, and a queued asset deleted before any service exists.
 * The SDK database is released after each test.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: a delete through IAssetManager marks the asset; the service's file manager hears of it, removes the
 * asset and the app's observer is told. The service runs, its engine behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDeletionTest {

	/**
	 * The provider authority, used both for the content URIs queried below and for
	 * BackplaneSettings.
	 */
	private static final String AUTHORITY = "com.briridor.virtuososdk.test";

	@After
	public void releaseDatabase() {
		// Runs after every test so the next test's service opens the database again.
		VSdkDb.release();
	}

	@Test
	public void deleteMarksTheAssetAndTheDeletionObserversRemoveIt() throws Exception {
		// seen first, before the file manager's pass removes the row
		List<String> marked = observeMarks();
		Virtuoso virtuoso = new Virtuoso(createService());
		IAssetManager manager = virtuoso.getAssetManager();
		List<Integer> deleted = observeDeletions(virtuoso);
		IFile kept = manager.createFileAsset("http://127.0.0.1/kept.mp4", "kept", "video/mp4", null);
		IFile file = manager.createFileAsset("http://127.0.0.1/a.mp4", "a", "video/mp4", null);

		manager.delete(file);

		// Formatted as observeMarks builds it: the id, a colon, then the content state.
		assertTrue(marked.contains(file.getId() + ":" + File.CONTENT_STATE_FOR_DELETE));
		assertTrue(waitFor(deleted, file.getId()));
		// Only the deleted asset goes; the asset created alongside it stays.
		assertNull(manager.get(file.getId()));
		assertNotNull(manager.get(kept.getId()));
	}

	@Test
	public void deletedQueuedAssetReachesTheDeletionObserversThroughTheEngine() throws Exception {
		Virtuoso virtuoso = new Virtuoso(createService());
		IAssetManager manager = virtuoso.getAssetManager();
		List<Integer> deleted = observeDeletions(virtuoso);
		IFile file = manager.createFileAsset("http://127.0.0.1/q.mp4", "q", "video/mp4", null);
		// Queued, so the delete must go through the engine and also empty the queue.
		manager.getQueue().add(file);

		manager.delete(file.getId());

		assertTrue(waitFor(deleted, file.getId()));
		assertNull(manager.get(file.getId()));
		assertEquals(0, manager.getQueue().size());
	}

	@Test
	public void queuedAssetDeletedWhileNoServiceRunsIsRemovedOnceTheServiceStarts() throws Exception {
		// No service is bound yet, so the delete can only mark the asset.
		IAssetManager manager = ManifestJobs.assetManager();
		IFile file = manager.createFileAsset("http://127.0.0.1/q.mp4", "q", "video/mp4", null);
		manager.getQueue().add(file);
		manager.delete(file);
		// The observer is added before the service starts, so it hears the removal the service
		// does on start.
		List<Integer> deleted = observeDeletions(new Virtuoso(RuntimeEnvironment.getApplication()));

		// Starting the service is what triggers the removal of the asset marked earlier.
		createService();
		assertTrue(waitFor(deleted, file.getId()));
		assertNull(manager.get(file.getId()));
	}

	/**
	 * The service the app's bind creates; registered with a refused licence, so its engine stays blocked.
	 */
	private static Application createService() {
		Application app = RuntimeEnvironment.getApplication();
		// External storage is reported mounted before the service is created.
		ShadowEnvironment.setExternalStorageState("mounted");
		Intent intent = new Intent(app, VirtuosoService.class).setAction(Common.START_VIRTUOSO_SERVICE);
		VirtuosoService service = Robolectric.buildService(VirtuosoService.class, intent).create().get();
		// Makes the app's bindService for VirtuosoService connect to this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class), service.onBind(intent));
		// An invalid licence keeps the engine blocked, so deletions go through the deletion
		// observers only.
		BackplaneSettings.getInstance(app, AUTHORITY).setAuthenticatedWithInvalidLicense();
		// Runs the work the service posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	private static List<Integer> observeDeletions(Virtuoso virtuoso) {
		final List<Integer> deleted = new ArrayList<Integer>();
		virtuoso.addObserver(new Observers.IAssetObserver() {
			public void downloadStarted(IIdentifier asset) {}
			public void downloadProgress(IIdentifier asset) {}
			public void downloadComplete(IIdentifier asset) {}
			public void downloadStopped(IIdentifier asset, int stopReason) {}
			public void assetExpired(int id) {}
			public void assetDeleted(int id) {
				deleted.add(id);
			}
		});
		return deleted;
	}

	/**
	 * The rows marked for deletion ("id:contentState") each time the deletion URI is notified.
	 */
	private static List<String> observeMarks() {
		final List<String> marks = new ArrayList<String>();
		final Application app = RuntimeEnvironment.getApplication();
		app.getContentResolver().registerContentObserver(Uri.parse("content://" + AUTHORITY + "/assets/deletion"), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				// Each notification re-reads every row whose contentState is not 0, so marks can
				// repeat; the test only checks contains.
				Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/content"),
						new String[] { "_id", "contentState" }, "contentState<>0", null, null);
				while (c.moveToNext()) {
					marks.add(c.getInt(0) + ":" + c.getInt(1));
				}
				c.close();
			}
		});
		return marks;
	}

	private static boolean waitFor(List<Integer> deleted, int id) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s, each idling the main looper so posted callbacks
		// run.
		for (int i = 0; i < 200 && !deleted.contains(id); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checked once more because the loop also ends on its limit.
		return deleted.contains(id);
	}
}
