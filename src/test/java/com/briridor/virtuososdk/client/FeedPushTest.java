package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.briridor.virtuososdk.TestSubscriptionsService;
import com.briridor.virtuososdk.client.subscriptions.FcmInstanceIdService;
import com.briridor.virtuososdk.client.subscriptions.FcmMessagingService;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.util.Arrays;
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
 * whose SubscriptionsManager fetches the catalogue and creates and queues its items; so does a
 * SubscriptionsManager made without observers.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedPushTest {

	private final RecordingBackplane backplane = new RecordingBackplane();

	@After
	public void tearDown() throws Exception {
		backplane.server.shutdown();
	}

	@Test
	public void pushTokenIsRegisteredAndPushedCatalogueIsCreatedAndQueued() throws Exception {
		URL url = backplane.start();
		// the device stays registered without a sync verdict: the backplane cannot sync now
		backplane.status.put("client/sync", 503);
		backplane.extra.put("client/subscriptions", "\"subscriptions\":[\"feed1\"]");
		backplane.extra.put("client/catalog", "\"subscription_rules\":{\"feed1\":{\"max_assets\":5,\"auto_delete\":true}},"
				+ "\"collections\":[{\"remoteUUID\":\"feed1\",\"contentItems\":[" + item("item1", url) + "]}],"
				+ "\"contentItems\":[" + item("item2", url) + "]");
		final Application app = VirtuosoTestHost.createService();
		final Virtuoso virtuoso = new Virtuoso(app);
		virtuoso.startup(url, "user1", "external1", "publicKey", "privateKey", null);
		assertTrue(VirtuosoTestHost.waitFor(() -> backplane.paths.contains("client/sync") && virtuoso.getBackplane().getAuthenticationStatus() == 1));

		FirebaseInstanceId.getInstance().setToken("token1");
		Robolectric.buildService(FcmInstanceIdService.class).create().get().onTokenRefresh();
		assertTrue(VirtuosoTestHost.waitFor(() -> backplane.last("client/registerPush") != null));
		JSONObject push = backplane.last("client/registerPush").getJSONObject("push_registration");
		assertEquals("gcm", push.getString("service"));
		assertEquals("token1", push.getString("token"));

		Robolectric.buildService(FcmMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage("backplane", Collections.singletonMap("subscription_sync", "1")));
		Intent catalogUpdate = shadowOf(app).getNextStartedService();
		while (!"com.briridor.virtuososdk.CATALOG_UPDATE".equals(catalogUpdate.getAction())) {
			catalogUpdate = shadowOf(app).getNextStartedService();
		}
		ServiceController<TestSubscriptionsService> service = Robolectric.buildService(TestSubscriptionsService.class, catalogUpdate).create();
		Intent bind = new Intent(app, TestSubscriptionsService.class).setAction("com.briridor.virtuososdk.test.MANAGE_SUBSCRIPTIONS");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
		service.startCommand(0, 1);
		// the app's main thread is busy for a second: the connection to its service arrives after that
		Thread.sleep(1000);

		final IAssetManager assets = virtuoso.getAssetManager();
		assertTrue(VirtuosoTestHost.waitFor(() -> assets.getQueue().size() == 2));
		assertTrue(backplane.last("client/catalog").getJSONObject("filter").getBoolean("subscribed"));
		assertTrue(TestSubscriptionsService.processed.containsAll(Arrays.asList("item1", "item2")));
		assertTrue(TestSubscriptionsService.queued.contains("item2"));
		assertEquals(5, virtuoso.getFeedMaxAssets("feed1"));
		assertEquals(1, assets.getByAssetId("item1").size());

		// a manager made without observers, for basic operation, processes the catalogue as well
		backplane.extra.put("client/catalog", "\"contentItems\":[" + item("item3", url) + "]");
		new Thread(() -> new SubscriptionsManager(app, "com.briridor.virtuososdk.test").process("com.briridor.virtuososdk.test")).start();
		assertTrue(VirtuosoTestHost.waitFor(() -> assets.getQueue().size() == 3));
	}

	private static String item(String id, URL url) {
		return "{\"remoteUUID\":\"" + id + "\",\"metadata\":{\"downloadURL\":\"" + url + id + ".mp4\",\"mime\":\"video/mp4\"}}";
	}
}
