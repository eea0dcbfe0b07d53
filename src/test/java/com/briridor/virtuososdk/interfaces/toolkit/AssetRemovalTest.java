/*
 * Tests removing downloaded HLS assets while a service runs against a local content server and a
 * mock backplane. Each test first builds complete downloads from a master playlist with one audio
 * rendition and one 500000-bandwidth variant. It checks that the generated manifest file and the
 * fragment and manifest rows exist, so their absence later shows they were removed. The tests then
 * delete, expire and then delete, or delete all. They check the asset's folder, its content,
 * fragment and manifest rows, the app observer's notices and, for a delete, the downloadsRemoved
 * report to the backplane.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.*;

import com.briridor.virtuososdk.RunningService;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: an app deletes, expires or deletes all of its downloaded HLS assets while the service runs; the
 * asset's folder and rows go, the app's observer hears of it, and removed downloads are reported to the backplane.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetRemovalTest {

	private final MockWebServer content = new MockWebServer();
	private MockWebServer backplane;
	private List<String> heard;
	private IAssetManager manager;

	@Before
	public void setUp() throws Exception {
		content.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The master playlist has one audio group "aud" and one variant that uses it.
				if (request.getPath().endsWith("master.m3u8")) {
					return new MockResponse().setBody("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"en.m3u8\"\n"
							+ "#EXT-X-STREAM-INF:BANDWIDTH=500000,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\"\nlow.m3u8\n");
				}
				// Every other path, en.m3u8 and low.m3u8 here, gets the same one-segment playlist
				// ending with EXT-X-ENDLIST.
				return new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\ns0.ts\n#EXT-X-ENDLIST\n");
			}
		});
		content.start(InetAddress.getByName("127.0.0.1"), 0);
		backplane = RunningService.backplane(null);
		RunningService.create();
		Virtuoso virtuoso = new Virtuoso(RunningService.app());
		manager = virtuoso.getAssetManager();
		// Notices read as "deleted <id>" or "expired <id>", as the tests match them.
		heard = RunningService.assetNotices(virtuoso);
	}

	@After
	public void tearDown() throws Exception {
		content.shutdown();
		backplane.shutdown();
		// Released after the servers stop, so the next test opens the database again.
		VSdkDb.release();
	}

	/** An HLS asset as the engine leaves it when its download, granted by the backplane, completed. */
	private ISegmentedAsset downloaded(final String aAssetId) throws Exception {
		// 500000 matches the only variant's BANDWIDTH, so that variant is the one chosen.
		ISegmentedAsset asset = ManifestJobs.run(() -> manager.createHLSSegmentedAsset(content.url("/master.m3u8").url(), 500000, aAssetId, null, false, false, null));
		((IEngVAsset) asset).setDownloadPermissionCode(0);
		((Assets) manager).getDownloadQueue().markComplete((IEngVAsset) asset);
		// These files and rows must exist now, so that their absence after removal proves
		// something.
		assertTrue(new File(asset.getLocalBaseDir(), "generated_manifest").exists());
		assertTrue(RunningService.count("fragment", "parentUuid=?", asset.getUuid()) > 0);
		assertTrue(RunningService.count("manifest", "uuid=?", asset.getUuid()) > 0);
		return asset;
	}

	private void assertRowsGone(ISegmentedAsset aAsset) {
		// Rows are keyed by the asset's uuid in content and manifest, and by parentUuid in
		// fragment.
		assertEquals(0, RunningService.count("content", "uuid=?", aAsset.getUuid()));
		assertEquals(0, RunningService.count("fragment", "parentUuid=?", aAsset.getUuid()));
		assertEquals(0, RunningService.count("manifest", "uuid=?", aAsset.getUuid()));
	}

	@Test
	public void deletedDownloadLeavesDiskAndProviderAndIsReportedToTheBackplane() throws Exception {
		final ISegmentedAsset asset = downloaded("asset1");

		manager.delete(asset);

		assertTrue(RunningService.waitFor(() -> heard.contains("deleted " + asset.getId())));
		assertFalse(new File(asset.getLocalBaseDir()).exists());
		assertRowsGone(asset);
		// the engine, idle behind the licence check, sends the outstanding removal to the backplane
		RecordedRequest removed = backplane.takeRequest(10, TimeUnit.SECONDS);
		// Other backplane requests are skipped until the removal report arrives, or until a 10 s
		// take returns null.
		while (removed != null && !removed.getPath().startsWith("/Subscriptions/client/downloadsRemoved")) {
			removed = backplane.takeRequest(10, TimeUnit.SECONDS);
		}
		assertNotNull(removed);
		JSONObject body = new JSONObject(removed.getBody().readUtf8());
		assertEquals("asset1", body.getJSONArray("assets").getString(0));
		assertEquals(asset.getUuid(), body.getJSONArray("assets_detailed").getJSONObject(0).getString("uuid"));
		// The pending removal row for asset1 is cleared once the report has been sent.
		assertTrue(RunningService.waitFor(() -> RunningService.count("dremoved", "assetId=?", "asset1") == 0));
	}

	@Test
	public void expiredAssetLosesItsFolderAndKeepsItsRowUntilDeleted() throws Exception {
		final ISegmentedAsset asset = downloaded("asset2");

		manager.expire(asset);

		assertTrue(RunningService.waitFor(() -> heard.contains("expired " + asset.getId())));
		assertFalse(new File(asset.getLocalBaseDir()).exists());
		// The row stays with removed=1 and errorType=11 while its folder is gone.
		assertEquals(1, RunningService.count("content", "removed=1 AND errorType=11 AND uuid=?", asset.getUuid()));
		assertEquals(1, manager.getExpired().getCursor().getCount());

		// the expired row stays until the app deletes it
		manager.delete(asset);
		assertTrue(RunningService.waitFor(() -> heard.contains("deleted " + asset.getId())));
		assertRowsGone(asset);
	}

	@Test
	public void deleteAllRemovesEveryAssetRowAndFile() throws Exception {
		ISegmentedAsset first = downloaded("asset3");
		ISegmentedAsset second = downloaded("asset4");

		// Checked without waiting, so the rows and folders must be gone by the time deleteAll
		// returns.
		manager.deleteAll();

		assertRowsGone(first);
		assertRowsGone(second);
		assertFalse(new File(first.getLocalBaseDir()).exists());
		assertFalse(new File(second.getLocalBaseDir()).exists());
	}
}
