package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: an app creates Virtuoso; the content box it builds binds the download service and serves the
 * settings, the asset manager and the backplane over the app's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoCreationTest {

	@Test
	public void newVirtuosoBuildsTheContentBoxOverTheProvider() throws Exception {
		Virtuoso virtuoso = new Virtuoso(VirtuosoTestHost.createService());
		VirtuosoTestHost.idle();

		assertTrue(virtuoso.getService().isBound());
		virtuoso.getSettings().setBatteryThreshold(0.25f).save();
		Cursor row = VirtuosoTestHost.service.get().getContentResolver().query(Uri.parse("content://com.briridor.virtuososdk.test/settings"), null, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(25, row.getInt(row.getColumnIndex("batteryThreshold")));
		row.close();
		assertEquals(0, virtuoso.getAssetManager().getQueue().size());
		assertEquals(0, virtuoso.getBackplane().getAuthenticationStatus());
		try {
			virtuoso.getBackplane().sync();
			fail("sync before startup");
		} catch (BackplaneException expected) {
		}
	}
}
