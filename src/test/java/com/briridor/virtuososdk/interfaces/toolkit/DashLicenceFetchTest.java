/*
 * Serves, from one dispatcher, a Widevine-protected DASH manifest and a video init segment that
 * carries a second PSSH, and answers 403 to every other path, including the licence URL given to
 * DrmTestFixtures.useLicenceServer. The test creates the asset off the main thread, then reads
 * back the key-request bodies the server recorded to see which PSSH values were posted. It then
 * calls fetchLicenses directly, as the download engine would, and checks that the refusal leaves
 * no licence and no stored key. Bodies and PSSH bytes are compared as Base64 NO_WRAP strings, the
 * same encoding used to embed the PSSH in the manifest.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.drm.DrmTestFixtures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The licence fetch of a Widevine protected DASH asset: the PSSH of its manifest and of its init segment
 * are posted as key requests to the licence server, which refuses; the asset stays without licences.
 */
@RunWith(RobolectricTestRunner.class)
public class DashLicenceFetchTest {

	/**
	 * Two Widevine PSSH boxes with different payloads, so each recorded request shows whether it
	 * came from the manifest or from the init segment.
	 */
	private final byte[] manifestPssh = DrmTestFixtures.pssh(UUIDS.WIDEVINE_UUID, "from-manifest");
	private final byte[] initPssh = DrmTestFixtures.pssh(UUIDS.WIDEVINE_UUID, "from-init-segment");
	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		// Only the video set declares ContentProtection, with its PSSH inlined as Base64. At 8 s
		// long with 4000/1000 s segments, each set has two media segments.
		final String mpd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\" mediaPresentationDuration=\"PT8S\">\n"
				+ " <Period id=\"p0\">\n"
				+ "  <AdaptationSet mimeType=\"video/mp4\">\n"
				+ "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>"
				+ Base64.encodeToString(manifestPssh, Base64.NO_WRAP) + "</cenc:pssh></ContentProtection>\n"
				+ "   <SegmentTemplate timescale=\"1000\" duration=\"4000\" initialization=\"v/init.mp4\" media=\"v/$Number$.m4s\"/>\n"
				+ "   <Representation id=\"v1\" bandwidth=\"500000\" codecs=\"avc1.4d401e\"/>\n"
				+ "  </AdaptationSet>\n"
				+ "  <AdaptationSet mimeType=\"audio/mp4\">\n"
				+ "   <SegmentTemplate timescale=\"1000\" duration=\"4000\" initialization=\"a/init.mp4\" media=\"a/$Number$.m4s\"/>\n"
				+ "   <Representation id=\"a1\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"/>\n"
				+ "  </AdaptationSet>\n"
				+ " </Period>\n</MPD>\n";
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest aRequest) {
				// Matches on the path suffix. Only the manifest and the video init segment get
				// content, while "a/init.mp4" and every media segment fall through to the 403.
				if (aRequest.getPath().endsWith("movie.mpd")) {
					return new MockResponse().setBody(mpd);
				}
				if (aRequest.getPath().endsWith("v/init.mp4")) {
					// The init segment is binary, so it goes into an okio Buffer instead of a
					// string body.
					return new MockResponse().setBody(new Buffer().write(DrmTestFixtures.initSegment(initPssh)));
				}
				return new MockResponse().setResponseCode(403); // the licence server refuses
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		// Sends licence requests to this same server, where "/licence" matches neither branch and
		// is refused with 403.
		DrmTestFixtures.useLicenceServer("http://127.0.0.1:" + server.getPort() + "/licence");
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void refusedLicenceFetchLeavesAssetWithoutLicences() throws Exception {
		final Virtuoso virtuoso = ManifestJobs.virtuoso();
		final URL url = new URL("http://127.0.0.1:" + server.getPort() + "/dash/movie.mpd");
		// The bandwidth ceilings equal the only video and audio rates, so v1 and a1 are kept.
		ISegmentedAsset asset = ManifestJobs.run(new Callable<ISegmentedAsset>() {
			@Override
			public ISegmentedAsset call() {
				return virtuoso.getAssetManager().createMPDSegmentedAsset(url, 500000, 64000, "protected", "meta", false, null);
			}
		});
		// populate posted a key request for the init segment's PSSH and one for the manifest's
		assertEquals(new HashSet<>(Arrays.asList(Base64.encodeToString(initPssh, Base64.NO_WRAP),
				Base64.encodeToString(manifestPssh, Base64.NO_WRAP))), licenceRequests());

		// the download engine's call: both licence rows are fetched again and refused again
		Context context = RuntimeEnvironment.getApplication();
		VirtuosoSegmentedFile file = (VirtuosoSegmentedFile) asset;
		// Returns false because every key request is refused again. licenceRequests only returns
		// bodies recorded since its last call, so a size of 2 means both PSSH values were posted
		// again.
		assertFalse(file.fetchLicenses(context));
		assertEquals(2, licenceRequests().size());
		assertFalse(file.hasLicenses(context));
		// The protection scheme is still recognised even though no licence was obtained.
		assertTrue(file.contentProtectionTypeIsSupported());
		// No key was stored under the manifest PSSH's Base64 text.
		assertNull(LicenseManager.getInstance(context).getKey(context, Base64.encodeToString(manifestPssh, Base64.NO_WRAP)));
	}

	/** The bodies (Base64) of the key requests posted to the licence server since the last call. */
	private Set<String> licenceRequests() throws InterruptedException {
		// A set, so arrival order does not matter and repeated bodies count once.
		Set<String> bodies = new HashSet<>();
		for (byte[] body : DrmTestFixtures.licenceRequests(server)) {
			bodies.add(Base64.encodeToString(body, Base64.NO_WRAP));
		}
		return bodies;
	}
}
