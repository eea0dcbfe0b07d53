/*
 * Runs one scenario against a RecordingBackplane on loopback: startup and registration, a
 * push-token refresh, a subscription push message handled by the app's subscription service, and a
 * catalogue item handed to a fresh SubscriptionsManager on a worker thread. The SDK and the test
 * share the app's provider under AUTHORITY and the recorder's log of paths and bodies. Each step
 * waits for the state the one before leaves (authentication status, since time, a recorded path, a
 * stopped service), so the steps must run in this order.
 */
package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.briridor.virtuososdk.TestSubscriptionsService;
import com.briridor.virtuososdk.client.subscriptions.FcmInstanceIdService;
import com.briridor.virtuososdk.client.subscriptions.FcmMessagingService;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Job: the push token reaches the backplane; a subscription push starts the app's SubscriptionsService,
 * whose SubscriptionsManager, on a device without a licence, fetches no catalogue; a catalogue item
 * handed to a SubscriptionsManager made without observers is created and queued through the app's service.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedPushTest {

	/**
	 * Serves both as the provider authority that getSince reads and as the prefix of the
	 * subscription service's bind action.
	 */
	private static final String AUTHORITY = "com.briridor.virtuososdk.test";
	/**
	 * A new recorder per test instance, so paths and bodies recorded here never mix with another
	 * test's.
	 */
	private final RecordingBackplane backplane = new RecordingBackplane();

	@After
	public void tearDown() throws Exception {
		// Stops the loopback server so its port and threads do not outlive the test.
		backplane.server.shutdown();
	}

	@Test
	public void pushTokenPushAndCatalogueItem() throws Exception {
		URL url = backplane.start();
		final Application app = VirtuosoTestHost.createService();
		final Virtuoso virtuoso = new Virtuoso(app);
		virtuoso.startup(url, "user1", "external1", "publicKey", "privateKey", null);
		// registered; the backplane issues no licence, so the device is marked as having none
		assertTrue(VirtuosoTestHost.waitFor(() -> virtuoso.getBackplane().getAuthenticationStatus() == 3));
		// the service seeds the feeds' since time, in seconds as the catalogue gives it
		assertTrue(VirtuosoTestHost.waitFor(() -> SubscriptionsManager.getSince(app, AUTHORITY) > 0));
		// Checks the since time is in seconds: a millisecond value would be about a thousand times
		// the current seconds and fail this bound.
		assertTrue(SubscriptionsManager.getSince(app, AUTHORITY) <= System.currentTimeMillis() / 1000);

		// The token is set before onTokenRefresh so the refresh has a value to send; it comes back
		// under push_registration.
		FirebaseInstanceId.getInstance().setToken("token1");
		Robolectric.buildService(FcmInstanceIdService.class).create().get().onTokenRefresh();
		assertTrue(VirtuosoTestHost.waitFor(() -> backplane.last("client/registerPush") != null));
		JSONObject push = backplane.last("client/registerPush").getJSONObject("push_registration");
		assertEquals("gcm", push.getString("service"));
		assertEquals("token1", push.getString("token"));

		// A data message with subscription_sync makes the messaging service start a service with
		// the CATALOG_UPDATE action.
		Robolectric.buildService(FcmMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage("backplane", Collections.singletonMap("subscription_sync", "1")));
		// Services started earlier by the SDK come first in the started list, so the loop skips
		// intents until the catalogue update.
		Intent catalogUpdate = shadowOf(app).getNextStartedService();
		while (!"com.briridor.virtuososdk.CATALOG_UPDATE".equals(catalogUpdate.getAction())) {
			catalogUpdate = shadowOf(app).getNextStartedService();
		}
		assertEquals("google", catalogUpdate.getStringExtra("push_service_type"));
		// Robolectric builds the service with the update intent instead of starting it, so the
		// test controls when it runs.
		final ServiceController<TestSubscriptionsService> service = Robolectric.buildService(TestSubscriptionsService.class, catalogUpdate).create();
		Intent bind = new Intent(app, TestSubscriptionsService.class).setAction(AUTHORITY + ".MANAGE_SUBSCRIPTIONS");
		// Robolectric does not create bound services, so the MANAGE_SUBSCRIPTIONS bind is pointed
		// at this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
		service.startCommand(0, 1);
		// The service stops itself once the update is done; with no licence, no client/catalog
		// request was recorded before that.
		assertTrue(VirtuosoTestHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
		assertFalse(backplane.paths.contains("client/catalog"));

		// The playlist has two EXTINF entries, s0.ts and s1.ts, so the asset made from it has 2
		// segments.
		backplane.media.put("/item1.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\ns0.ts\n#EXTINF:10,\ns1.ts\n#EXT-X-ENDLIST\n");
		final JSONObject item = new JSONObject().put("assetUUID", "item1").put("downloadURL", url + "item1.m3u8")
				.put("fileType", 4).put("subContentType", 6);
		// addSegmentedItem runs off the test thread; the thread no longer being alive means the
		// call has returned.
		Thread worker = new Thread(() -> new SubscriptionsManager(app, AUTHORITY).addSegmentedItem(item, null));
		worker.start();
		assertTrue(VirtuosoTestHost.waitFor(() -> !worker.isAlive()));
		IAssetManager assets = virtuoso.getAssetManager();
		assertEquals(2, ((ISegmentedAsset) assets.getByAssetId("item1").get(0)).getTotalSegments());
		assertEquals(1, assets.getQueue().size());
		// queued is a static record kept by the test service of the items it was asked to queue.
		assertTrue(TestSubscriptionsService.queued.contains("item1"));
	}
}
