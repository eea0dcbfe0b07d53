package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import com.briridor.virtuososdk.client.extensions.PrivateVirtuoso;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: getService() binds the download service and reads the engine through its binder, and the app's onPause/onResume unbind and bind it; PrivateVirtuoso's throttle reaches the
 * setting the download engine reads.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoServiceCallsTest {

	@Test
	public void serviceCallsReachTheDownloadEngine() throws Exception {
		final PrivateVirtuoso virtuoso = new PrivateVirtuoso(VirtuosoTestHost.createService());
		VirtuosoTestHost.idle();
		final IService service = virtuoso.getService();
		assertTrue(service.isBound());
		// pause and resume through this binder: service/ServiceBindTest

		virtuoso.setDownloadThrottle(PrivateVirtuoso.DOWNLOAD_THROTTLE_SLOW);
		assertEquals(PrivateVirtuoso.DOWNLOAD_THROTTLE_SLOW, virtuoso.getDownloadThrottle());
		assertEquals(PrivateVirtuoso.DOWNLOAD_THROTTLE_SLOW, VirtuosoContentBox.getThrottleDownload(VirtuosoTestHost.service.get(), "com.briridor.virtuososdk.test"));

		// the app's lifecycle unbinds and binds the service again
		virtuoso.onPause();
		assertFalse(service.isBound());
		final boolean[] connected = {false};
		service.setConnectionObserver(new IService.IConnectionObserver() {
			public void connected() {
				connected[0] = true;
			}
			public void disconnected() {
			}
		});
		virtuoso.onResume();
		VirtuosoTestHost.idle();
		assertTrue(connected[0]);
	}
}
