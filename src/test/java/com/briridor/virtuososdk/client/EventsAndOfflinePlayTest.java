package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.database.impl.provider.AssetViewed;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Job: an offline play is stored and reported to the backplane (logAssetsViewed), then its row is
 * cleared; the SDK's and the app's events are stored, the ones the backplane has are cleared on
 * sync, and the rest are sent (logevents) and cleared when the device deregisters.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsAndOfflinePlayTest {

	private static final String AUTHORITY = "com.briridor.virtuososdk.test";
	private final RecordingBackplane backplane = new RecordingBackplane();

	@After
	public void tearDown() throws Exception {
		backplane.server.shutdown();
	}

	@Test
	public void offlinePlayAndEventsAreSentAndCleared() throws Exception {
		URL url = backplane.start();
		final Application app = VirtuosoTestHost.createService();
		final Virtuoso virtuoso = new Virtuoso(app);
		virtuoso.startup(url, "user1", "external1", "publicKey", "privateKey", null);
		// registered, and the sync's licence verdict is in: no licence
		assertTrue(VirtuosoTestHost.waitFor(() -> virtuoso.getBackplane().getAuthenticationStatus() == 3));

		IAssetManager assets = virtuoso.getAssetManager();
		IFile file = assets.createFileAsset(url + "a.mp4", "asset1", "video/mp4", "meta");
		assets.recordOfflinePlay(file);
		assertTrue(VirtuosoTestHost.waitFor(() -> backplane.last("client/logAssetsViewed") != null && viewedRows(app) == 0));
		JSONObject viewed = backplane.last("client/logAssetsViewed").getJSONArray("completion_list").getJSONObject(0);
		assertEquals("asset1", viewed.getString("asset"));
		assertEquals(file.getUuid(), viewed.getString("uuid"));

		final EventInstance events = new EventInstance(app, AUTHORITY);
		Common.Events.addPlayStartEvent(app, "asset1", file.getUuid());
		assertTrue(names(events).containsAll(Arrays.asList("reset", "play_start")));
		long known = 0;
		for (IVirtuosoEvent event : events.getEvents()) {
			known = Math.max(known, event.timestamp());
		}
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		Common.Events.addPlayStopEvent(app, "asset1", file.getUuid(), 30);
		// the backplane has the events up to the play start
		backplane.extra.put("client/sync", "\"last_event_timestamp\":" + known);
		virtuoso.getBackplane().sync();
		assertTrue(VirtuosoTestHost.waitFor(() -> names(events).equals(Arrays.asList("play_stop"))));

		// a deregistration the backplane refuses clears nothing, but the logevents upload before it succeeded:
		// the events it sent leave the store
		backplane.raw.put("client/register", "{\"response_header\":{\"response_code\":-1}}");
		virtuoso.getBackplane().unregister();
		assertTrue(VirtuosoTestHost.waitFor(() -> backplane.last("client/register").optString("action").equals("deregister")));
		assertTrue(backplane.last("client/logevents").getJSONArray("events").toString().contains("\"play_stop\""));
		assertFalse(names(events).contains("play_stop"));
		backplane.raw.remove("client/register");
		Common.Events.addPlayStopEvent(app, "asset1", file.getUuid(), 30);

		virtuoso.getBackplane().unregister();
		assertTrue(VirtuosoTestHost.waitFor(() -> backplane.last("client/register").optString("action").equals("deregister")
				&& events.getEvents().isEmpty() && virtuoso.getBackplane().getAuthenticationStatus() == 0));
		JSONArray sent = backplane.last("client/logevents").getJSONArray("events");
		assertEquals(1, sent.length());
		assertEquals("play_stop", sent.getJSONObject(0).getString("event_name"));
		assertEquals("asset1", sent.getJSONObject(0).getString("asset_id"));
	}

	private static int viewedRows(Application app) {
		Cursor cursor = app.getContentResolver().query(AssetViewed.Columns.CONTENT_URI(AUTHORITY), null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	private static List<String> names(EventInstance events) {
		List<String> names = new ArrayList<String>();
		for (IVirtuosoEvent event : events.getEvents()) {
			names.add(event.name());
		}
		return names;
	}
}
