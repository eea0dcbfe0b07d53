package com.briridor.virtuososdk.drm;

import static com.briridor.virtuososdk.client.drm.UUIDS.WIDEVINE_UUID;
import static com.briridor.virtuososdk.drm.DrmTestFixtures.PLAYREADY_UUID;
import static com.briridor.virtuososdk.drm.DrmTestFixtures.initSegment;
import static com.briridor.virtuososdk.drm.DrmTestFixtures.licenceRequests;
import static com.briridor.virtuososdk.drm.DrmTestFixtures.pssh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaDrm;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorSampleSource.UnrecognizedInputFormatException;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PsshAtomUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4.FragmentedMp4Extractor;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmSession;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The rules licence fetches rest on: the PSSH taken from an init segment, the cache id keys are kept under,
 * and one callback on every error path (the callers wait on latches).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyFetcherTest {

	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private MockWebServer server;
	private String base;

	private static final class Callbacks implements KeyFetcher.KeyResponseHandler {
		final List<String> cacheIds = new CopyOnWriteArrayList<>();
		final List<Exception> errors = new CopyOnWriteArrayList<>();
		final CountDownLatch called = new CountDownLatch(1);

		@Override
		public void onKeyResponse(String aCacheId, byte[] aKeySetId, Exception aError) {
			cacheIds.add(aCacheId);
			errors.add(aError);
			called.countDown();
		}

		@Override
		public void onProvisioned() {
		}
	}

	@Before
	public void setUp() throws Exception {
		DrmTestFixtures.startSdk();
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest aRequest) {
				byte[] file = files.get(aRequest.getPath());
				// anything else is the licence server, which refuses
				return file != null ? new MockResponse().setBody(new Buffer().write(file)) : new MockResponse().setResponseCode(403);
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		base = "http://127.0.0.1:" + server.getPort();
		DrmTestFixtures.useLicenceServer(base + "/licence");
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void requestsThePsshOfItsSchemeFromInitSegment() throws Exception {
		byte[] playReady = pssh(PLAYREADY_UUID, "pr");
		byte[] widevineV0 = pssh(WIDEVINE_UUID, "wv0");
		byte[] widevineV1 = pssh(WIDEVINE_UUID, "wv1", UUID.randomUUID(), UUID.randomUUID());
		files.put("/v0.mp4", initSegment(widevineV0, playReady));
		files.put("/v1.mp4", initSegment(playReady, widevineV1));

		fetch("/v0.mp4", null);
		fetch("/v1.mp4", null);
		List<byte[]> requests = licenceRequests(server);
		assertEquals(2, requests.size());
		// the whole box of the scheme's system id is the request (Android 21 on)
		assertArrayEquals(widevineV0, requests.get(0));
		assertArrayEquals(widevineV1, requests.get(1));
		// before Android 21 only the scheme's data of the box is sent
		assertArrayEquals("wv0".getBytes("UTF-8"), PsshAtomUtil.parseSchemeSpecificData(widevineV0, WIDEVINE_UUID));
		assertArrayEquals("wv1".getBytes("UTF-8"), PsshAtomUtil.parseSchemeSpecificData(widevineV1, WIDEVINE_UUID));
		assertNull(PsshAtomUtil.parseSchemeSpecificData(playReady, WIDEVINE_UUID));
	}

	@Test
	public void cacheIdIsTheManifestsPsshText() throws Exception {
		byte[] box = pssh(WIDEVINE_UUID, "content-1");
		String manifestText = Base64.encodeToString(box, Base64.NO_WRAP); // as <cenc:pssh> carries it
		assertEquals(manifestText, fetch(null, box).cacheIds.get(0));
		licenceRequests(server);

		// the session manager's sessions and fetches go under the same id: after a refusal it fetches again
		final List<Exception> errors = new CopyOnWriteArrayList<>();
		VirtuosoDrmSessionManager manager = manager(null, errors);
		for (int open = 1; open <= 2; open++) {
			VirtuosoDrmSession session = (VirtuosoDrmSession) manager.open(initData(box));
			assertEquals(manifestText, session.getId());
			awaitErrors(errors, open);
			assertEquals(open, errors.size());
			Thread.sleep(200); // the refused fetch ends after the error is posted
		}
		assertEquals(2, licenceRequests(server).size());
	}

	@Test
	public void eachErrorPathCallsBackOnce() throws Exception {
		files.put("/page.html", "<html><body>not an init segment</body></html>".getBytes("UTF-8"));
		files.put("/other.mp4", initSegment(pssh(PLAYREADY_UUID, "pr")));
		byte[] box = pssh(WIDEVINE_UUID, "content-2");

		Callbacks refused = fetch(null, box);
		assertTrue(refused.errors.get(0) instanceof IOException);
		assertEquals(Base64.encodeToString(box, Base64.NO_WRAP), refused.cacheIds.get(0));
		assertTrue(fetch("/page.html", null).errors.get(0) instanceof UnrecognizedInputFormatException);
		assertTrue(fetch("/other.mp4", null).errors.get(0) instanceof UnrecognizedInputFormatException);

		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		DrmTestFixtures.useLicenceServer("http://127.0.0.1:" + closed.getLocalPort() + "/licence");
		assertTrue(fetch(null, box).errors.get(0) instanceof ConnectException);
	}

	/**
	 * The manager's sessions share one MediaDrm, whose listener is the newest session: an event
	 * naming the first session's id changes the first session's state, not the newest one's.
	 */
	@Test
	public void drmEventReachesTheSessionItNames() throws Exception {
		final List<Exception> errors = new CopyOnWriteArrayList<>();
		VirtuosoDrmSessionManager manager = manager(Looper.getMainLooper(), errors);
		VirtuosoDrmSession first = (VirtuosoDrmSession) manager.open(initData(pssh(WIDEVINE_UUID, "content-a")));
		VirtuosoDrmSession newest = (VirtuosoDrmSession) manager.open(initData(pssh(WIDEVINE_UUID, "content-b")));
		// both licence fetches are refused, which leaves both sessions in state 0
		awaitErrors(errors, 2);
		assertEquals(2, errors.size());
		assertEquals(0, first.getState());
		assertEquals(0, newest.getState());

		newest.onEvent(null, first.getSessionId(), MediaDrm.EVENT_PROVISION_REQUIRED, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, first.getState());
		assertNotEquals(3, newest.getState());
		Thread.sleep(200); // the refused fetches end after their errors are posted
		manager.close(newest);
		manager.close(first);
	}

	/** A session manager for "asset-1" whose errors go to aErrors. */
	private VirtuosoDrmSessionManager manager(Looper aPlaybackLooper, final List<Exception> aErrors) throws Exception {
		return new VirtuosoDrmSessionManager(app, WIDEVINE_UUID, "asset-1", null, aPlaybackLooper,
				new Handler(Looper.getMainLooper()), new VirtuosoDrmSessionManager.EventListener() {
					@Override
					public void onDrmKeysLoaded() {
					}

					@Override
					public void onDrmSessionManagerError(Exception aError) {
						aErrors.add(aError);
					}
				});
	}

	/** Runs the main looper until aCount errors are in, for at most 10 s. */
	private static void awaitErrors(List<Exception> aErrors, int aCount) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; aErrors.size() < aCount && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Fetches the keys of an init segment (or of a pssh box) as the SDK does, then closes the fetcher;
	 * asserts a single callback.
	 */
	private Callbacks fetch(String aInitSegment, byte[] aPssh) throws Exception {
		Callbacks callbacks = new Callbacks();
		KeyFetcher fetcher = new KeyFetcher(app, WIDEVINE_UUID, LicenseManager.buildWithAssetId(app, "asset-1"), callbacks, null);
		if (aInitSegment != null) {
			fetcher.fetch(base + aInitSegment, new FragmentedMp4Extractor());
		} else {
			fetcher.drmInitData(initData(aPssh));
		}
		assertTrue(callbacks.called.await(10, TimeUnit.SECONDS));
		fetcher.close();
		Thread.sleep(300);
		assertEquals(1, callbacks.errors.size());
		return callbacks;
	}

	private static IDrmInitData initData(final byte[] aPssh) {
		return new IDrmInitData() {
			@Override
			public SchemeInitData get(UUID aUuid) {
				return new SchemeInitData("video/mp4", aPssh);
			}
		};
	}
}
