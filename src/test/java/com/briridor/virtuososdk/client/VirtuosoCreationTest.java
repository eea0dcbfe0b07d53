package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: an app creates Virtuoso; the content box it builds serves the asset manager, the settings and the
 * backplane from the app's provider and binds the download service.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoCreationTest {

	@Test
	public void newVirtuosoBuildsTheContentBoxOverTheProvider() throws Exception {
		Virtuoso virtuoso = new Virtuoso(VirtuosoTestHost.createService());
		VirtuosoTestHost.idle();

		assertTrue(virtuoso.getService().isBound());
		virtuoso.getSettings().setBatteryThreshold(0.5f).save();
		assertEquals(0.5f, new Virtuoso(VirtuosoTestHost.service.get()).getSettings().getBatteryThreshold(), 0.001f);
		assertEquals(0, virtuoso.getAssetManager().getQueue().size());
		assertNull(virtuoso.getBackplane().getSettings().getURL());
	}
}
