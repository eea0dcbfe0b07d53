/*
 * Runs the feed calls against a bare MockWebServer whose dispatcher records each path without its
 * query and answers response_code 0, adding a subscriptions field only for paths ending in
 * /subscriptions. Subscribe, the subscription list and unsubscribe are asynchronous, so the test
 * waits for the observer's callback before checking; the per-feed setters are read back at once.
 * The last wait checks the feed's settings are gone, the asset added to it deleted and the
 * callback heard, and then the three backplane paths are checked.
 */
package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: subscribe, the feed settings, addAssetToFeed, the subscription list and unsubscribe go through the
 * service to the backplane on 127.0.0.1 and back to the app's observer; unsubscribing deletes the feed's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoFeedsTest {

	private final MockWebServer backplane = new MockWebServer();

	@After
	public void tearDown() throws Exception {
		backplane.shutdown();
	}

	@Test
	public void feedCallsReachTheBackplaneAndTheProvider() throws Exception {
		// Written on the server's thread and read on the test thread, hence a copy-on-write list.
		final List<String> paths = new CopyOnWriteArrayList<String>();
		backplane.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Drops the "?sig=..." query so paths compare exactly; every request path is taken
				// to carry a query.
				String path = request.getPath().substring(0, request.getPath().indexOf('?'));
				paths.add(path);
				// The value "feed1" is what onSubscriptions receives, so the later wait looks for
				// "subscriptions feed1 0".
				String list = path.endsWith("/subscriptions") ? ",\"subscriptions\":\"feed1\"" : "";
				return new MockResponse().setBody("{\"response_header\":{\"response_code\":0}" + list + "}");
			}
		});
		// Port 0 picks a free port, read back with getPort for the startup URL.
		backplane.start(InetAddress.getByName("127.0.0.1"), 0);
		final Virtuoso virtuoso = new Virtuoso(VirtuosoTestHost.createService());
		VirtuosoTestHost.idle();
		virtuoso.startup(new URL("http://127.0.0.1:" + backplane.getPort() + "/"), "user1", "external1", "publicKey", "privateKey", null);
		final List<String> heard = new CopyOnWriteArrayList<String>();
		virtuoso.addObserver(new Observers.ISubscriptionsObserver() {
			public void onSubscribe(String feedUuid, int result) {
				heard.add("subscribe " + feedUuid + " " + result);
			}
			public void onUnsubscribe(String feedUuid, int result) {
				heard.add("unsubscribe " + feedUuid + " " + result);
			}
			public void onSubscriptions(String subscriptions, int result) {
				heard.add("subscriptions " + subscriptions + " " + result);
			}
		});

		// Asks for at most 5 assets; the wait below reads that 5 back from the stored feed
		// settings.
		virtuoso.subscribe("feed1", 5, true, 800000, false);
		// Waits on both the stored setting and the callback, which may arrive at different times.
		assertTrue(VirtuosoTestHost.waitFor(() -> virtuoso.getFeedMaxAssets("feed1") == 5 && heard.contains("subscribe feed1 0")));
		virtuoso.setFeedMaxAssets("feed1", 7);
		virtuoso.setFeedCanDelete("feed1", false);
		virtuoso.setFeedDownloadInSequence("feed1", true);
		virtuoso.setFeedMaxBitRate("feed1", 1000);
		// The setters take effect at once: each getter right after returns the new value.
		assertEquals(7, virtuoso.getFeedMaxAssets("feed1"));
		assertFalse(virtuoso.getFeedCanDelete("feed1"));
		assertTrue(virtuoso.getFeedDownloadInSequence("feed1"));
		assertEquals(1000, virtuoso.getFeedMaxBitRate("feed1"));

		virtuoso.getSubscriptions();
		assertTrue(VirtuosoTestHost.waitFor(() -> heard.contains("subscriptions feed1 0")));

		final IAssetManager assets = virtuoso.getAssetManager();
		final IFile file = assets.createFileAsset("http://127.0.0.1:1/a.mp4", "asset1", "video/mp4", "meta");
		virtuoso.addAssetToFeed(file.getId(), "feed1");
		// After unsubscribe, getFeedMaxAssets reports Integer.MAX_VALUE for the feed, which the
		// wait below uses as the sign that the feed is gone.
		virtuoso.unsubscribe("feed1");
		// the feed goes, and with it the asset added to it
		assertTrue(VirtuosoTestHost.waitFor(() -> virtuoso.getFeedMaxAssets("feed1") == Integer.MAX_VALUE && assets.get(file.getId()) == null
				&& heard.contains("unsubscribe feed1 0")));
		// Every feed call goes under the /Subscriptions/ prefix of the backplane URL.
		assertTrue(paths.containsAll(Arrays.asList("/Subscriptions/client/subscribe", "/Subscriptions/client/subscriptions", "/Subscriptions/client/unsubscribe")));
	}
}
