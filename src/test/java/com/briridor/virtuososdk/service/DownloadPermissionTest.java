/*
 * Drives the backplane through RunningService.backplane with a dispatcher that records each
 * request body by endpoint name. It grants every asset except the one named denied, and answers
 * completion reports with 500 while endRefused is set. A running service is created, permission at
 * queue time is switched on, and three file assets are queued with an observer that records each
 * outcome. The engine's completion update is delivered straight to the service's DownloadObserver,
 * and the dend table is counted before and after the refused report is retried.
 */
package com.briridor.virtuososdk.service;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.briridor.virtuososdk.RunningService;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.download.DownloaderInterfaces;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: with permission asked at queue time, queuing an asset asks the backplane (checkPermissionPreDownloadStart)
 * and queues it as the answer says; a completed download is reported (checkPermissionOnDownloadComplete), kept in
 * /dend while the backplane refuses the report, and sent again with the next queuing.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadPermissionTest {

	/**
	 * Keyed by endpoint name, holding the latest JSON body; concurrent because the dispatcher runs
	 * on the mock server's threads.
	 */
	private final Map<String, JSONObject> last = new ConcurrentHashMap<String, JSONObject>();
	/**
	 * Asset ids in the order they were asked about before download.
	 */
	private final List<String> started = new CopyOnWriteArrayList<String>();
	/**
	 * Volatile so a change made on the test thread is seen by the dispatcher's thread; the report
	 * is refused until it is cleared.
	 */
	private volatile boolean endRefused = true;
	private MockWebServer backplane;

	@After
	public void tearDown() throws Exception {
		backplane.shutdown();
	}

	@Test
	public void queuingAsksTheBackplaneAndDownloadEndsAreReported() throws Exception {
		backplane = RunningService.backplane(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The endpoint name is the last path segment, cut between the last slash and the
				// query's question mark.
				String path = request.getPath().substring(request.getPath().lastIndexOf('/') + 1, request.getPath().indexOf('?'));
				try {
					JSONObject body = new JSONObject(request.getBody().readUtf8());
					last.put(path, body);
					if (path.equals("checkPermissionPreDownloadStart")) {
						started.add(body.getString("asset"));
					}
					if (path.equals("checkPermissionOnDownloadComplete") && endRefused) {
						return new MockResponse().setResponseCode(500);
					}
					// Only the asset named denied gets response_code -62 with download_allowed
					// false; every other body gets 0 and true.
					int code = "denied".equals(body.optString("asset")) ? -62 : 0;
					return new MockResponse().setBody("{\"response_header\":{\"response_code\":" + code + "},\"download_allowed\":" + (code == 0) + "}");
				} catch (Exception e) {
					// A body that is not JSON, or lacks a field that is read, gets 400.
					return new MockResponse().setResponseCode(400);
				}
			}
		});
		VirtuosoService service = RunningService.create().get();
		// Up to 5 downloads per account, with permission asked when an asset is queued, saved
		// before any asset is added.
		BackplaneSettings.getInstance(service, RunningService.AUTHORITY).setMaxDownloadsPerAccount(5).setRequirePermissionWhenQueued(true).save();
		IAssetManager manager = new Virtuoso(RunningService.app()).getAssetManager();
		final List<String> queued = new CopyOnWriteArrayList<String>();
		// Each outcome is recorded as asset id, added to queue, permitted and code, in that order.
		IQueue.IQueuedAssetPermissionObserver observer = (addedToQueue, permitted, asset, code) ->
				queued.add(asset.getAssetId() + " " + addedToQueue + " " + permitted + " " + code);
		IFile granted = manager.createFileAsset("http://127.0.0.1:1/granted.mp4", "granted", "video/mp4", null);
		IFile denied = manager.createFileAsset("http://127.0.0.1:1/denied.mp4", "denied", "video/mp4", null);

		manager.getQueue().add(granted, observer);
		manager.getQueue().add(denied, observer);

		// Both assets are added, but only the granted one is permitted; the denied one carries
		// code 14.
		assertEquals("[granted true true 0, denied true false 14]", queued.toString());
		assertEquals("[granted, denied]", started.toString());
		// the denied asset waits in the queue at its maximum errors; the granted one is next
		assertEquals(granted.getId(), ((Assets.Queue) manager.getQueue()).getNextDownload().getId());

		// the engine reports the granted download complete; the backplane refuses the end report
		Bundle completed = new Bundle();
		// The completed asset goes in under download_update_data, the key the service reads for
		// the update.
		completed.putParcelable("download_update_data", manager.get(granted.getId()));
		// The downloader is read from the service's private field, and update status 3 is
		// delivered straight to an inner DownloadObserver without a real download.
		service.new DownloadObserver().downloadUpdate(RunningService.<DownloaderInterfaces.IDownloader>field(service, "downloader"), 3, completed);
		// The refused report was still sent, with reason COMPLETE for the one asset in its
		// completion list.
		assertEquals("COMPLETE", last.get("checkPermissionOnDownloadComplete").getJSONArray("completion_list").getJSONObject(0).getString("reason"));
		// The refused report stays as one row in dend.
		assertEquals(1, RunningService.count("dend", null));

		// the next queuing sends the outstanding report first
		endRefused = false;
		// Queuing a new asset triggers the resend of the stored report before the new asset is
		// checked.
		manager.getQueue().add(manager.createFileAsset("http://127.0.0.1:1/third.mp4", "third", "video/mp4", null), observer);
		JSONObject end = last.get("checkPermissionOnDownloadComplete").getJSONArray("completion_list").getJSONObject(0);
		assertEquals("granted", end.getString("asset"));
		assertEquals(granted.getUuid(), end.getString("uuid"));
		// Once the report is accepted, its dend row is removed.
		assertEquals(0, RunningService.count("dend", null));
		// The third asset is added and permitted with code 0 after the resend.
		assertEquals("third true true 0", queued.get(2));
	}
}
