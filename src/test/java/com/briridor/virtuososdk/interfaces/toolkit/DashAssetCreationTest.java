/*
 * Wraps each test's period body in a fixed MPD head and tail and serves it once from a
 * MockWebServer on a free local port. createMPDSegmentedAsset is called through ManifestJobs.run,
 * so the blocking create stays off the main looper while the test thread idles it. The tests then
 * compare the remote paths of the asset's segment rows in row order. Those paths show which
 * representation was kept in each adaptation set and how SegmentTemplate, SegmentTimeline,
 * SegmentList and SegmentBase turn into URLs. The last test parses a manifest directly and
 * inspects the XML written back from it.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briridor.dash.mpd.MediaPresentationDescriptionParser;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * IAssetManager.createMPDSegmentedAsset: the representation pick per adaptation set, then the segment URLs
 * that SegmentTemplate (with and without SegmentTimeline), SegmentList and SegmentBase give.
 */
@RunWith(RobolectricTestRunner.class)
public class DashAssetCreationTest {

	/**
	 * The period lasts 9.5 s. With 4 s template segments that gives ceil(9.5 / 4) = 3 video
	 * segments, numbered 5, 6 and 7 in the template test.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" minBufferTime=\"PT2S\" mediaPresentationDuration=\"PT9.5S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
			+ " <Period id=\"p0\">\n";
	private static final String TAIL = " </Period>\n</MPD>\n";

	private MockWebServer server;
	private Virtuoso virtuoso;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		// Port 0 lets the system pick a free port, so base can only be built once start has
		// returned.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		base = "http://127.0.0.1:" + server.getPort() + "/dash/";
		virtuoso = ManifestJobs.virtuoso();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/**
	 * Enqueues one response, which the manifest request consumes. The two bandwidths are the
	 * ceilings for choosing the video and audio representation.
	 */
	private ISegmentedAsset create(String aPeriodBody, final int aVideoBandwidth, final int aAudioBandwidth) throws Exception {
		server.enqueue(new MockResponse().setBody(HEAD + aPeriodBody + TAIL));
		final URL url = new URL(base + "movie.mpd");
		return ManifestJobs.run(new Callable<ISegmentedAsset>() {
			@Override
			public ISegmentedAsset call() {
				return virtuoso.getAssetManager().createMPDSegmentedAsset(url, aVideoBandwidth, aAudioBandwidth, "dash", "meta", false, null);
			}
		});
	}

	/**
	 * The audio timeline gives start times 0 and 0 + 192000 = 192000 (r="1" repeats the first
	 * entry once), then 192000 + 192000 = 384000 for the entry without t. At 48000 per second that
	 * is 4 s, 4 s and 2 s.
	 */
	@Test
	public void createsAssetFromSegmentTemplates() throws Exception {
		// The video SegmentTemplate sits at set level and serves all three representations.
		// $RepresentationID$ and $Bandwidth$ become v2 and 1500000, and $Number%03d$ pads 5 to
		// 005. Relative paths resolve against the manifest's folder, and audio adds its set-level
		// BaseURL "audio/".
		ISegmentedAsset asset = create(
				"  <AdaptationSet mimeType=\"video/mp4\">\n"
				+ "   <SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"5\" initialization=\"v/$RepresentationID$/init.mp4\""
				+ " media=\"v/$RepresentationID$/$Bandwidth$/seg-$Number%03d$.m4s\"/>\n"
				+ "   <Representation id=\"v1\" bandwidth=\"500000\" codecs=\"avc1.4d401e\"/>\n"
				+ "   <Representation id=\"v2\" bandwidth=\"1500000\" codecs=\"avc1.4d401f\"/>\n"
				+ "   <Representation id=\"v3\" bandwidth=\"3000000\" codecs=\"avc1.640028\"/>\n"
				+ "  </AdaptationSet>\n"
				+ "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">\n"
				+ "   <BaseURL>audio/</BaseURL>\n"
				+ "   <SegmentTemplate timescale=\"48000\" initialization=\"$RepresentationID$-init.mp4\" media=\"$RepresentationID$-$Time$.m4s\">\n"
				+ "    <SegmentTimeline><S t=\"0\" d=\"192000\" r=\"1\"/><S d=\"96000\"/></SegmentTimeline>\n"
				+ "   </SegmentTemplate>\n"
				+ "   <Representation id=\"a1\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"/>\n"
				+ "   <Representation id=\"a2\" bandwidth=\"128000\" codecs=\"mp4a.40.2\"/>\n"
				+ "  </AdaptationSet>\n", 2000000, 100000);

		// video: 1.5 Mbit/s, the highest below 2 Mbit/s; 9.5 s of 4 s segments from number 5. Audio: the
		// timeline's first entry repeated once, then one that starts where the repeat ends.
		assertEquals(Arrays.asList(base + "v/v2/init.mp4", base + "audio/a1-init.mp4", base + "audio/a1-0.m4s",
				base + "v/v2/1500000/seg-005.m4s", base + "audio/a1-192000.m4s", base + "v/v2/1500000/seg-006.m4s",
				base + "audio/a1-384000.m4s", base + "v/v2/1500000/seg-007.m4s"), ManifestJobs.remotePaths(asset));
	}

	/**
	 * A video bandwidth of 1 is below every representation, so the lowest one is kept (v1 under
	 * "low/"). Audio picks a2, since 128000 is the highest rate not above 200000.
	 */
	@Test
	public void createsAssetFromSegmentListAndSegmentBase() throws Exception {
		// The expected list has three video media rows: "v-2.m4s" appears twice with different
		// mediaRange values but yields one row. The absolute SegmentURL on port 1 stays as
		// written, and SegmentBase audio is the single file a2.mp4.
		ISegmentedAsset asset = create(
				"  <AdaptationSet mimeType=\"video/mp4\">\n"
				+ list("v1", 500000, "low/") + list("v2", 1500000, "high/")
				+ "  </AdaptationSet>\n"
				+ "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">\n"
				+ single("a1", 64000) + single("a2", 128000)
				+ "  </AdaptationSet>\n", 1, 200000);

		// video: the lowest, none being below 1 bit/s; a SegmentURL repeated with another range is one
		// segment. Audio: 128 kbit/s, the highest below 200 kbit/s, as one file.
		assertEquals(Arrays.asList(base + "low/v-init.mp4", base + "low/v-1.m4s", base + "a2.mp4", base + "low/v-2.m4s",
				"http://127.0.0.1:1/abs/v-3.m4s"), ManifestJobs.remotePaths(asset));
	}

	@Test
	public void assetAndItsRowReportTheKeptRepresentationsBitRates() throws Exception {
		// Video picks v2, since 1500000 is the highest rate not above 2000000. Audio picks a2,
		// since 128000 is not above 200000.
		ISegmentedAsset asset = create(
				"  <AdaptationSet mimeType=\"video/mp4\">\n" + single("v1", 500000) + single("v2", 1500000) + single("v3", 3000000)
				+ "  </AdaptationSet>\n"
				+ "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">\n" + single("a1", 64000) + single("a2", 128000)
				+ "  </AdaptationSet>\n", 2000000, 200000);

		assertEquals(1500000, asset.getBitRate());
		assertEquals(128000, asset.getAudioBitRate());
		// Reading the asset back by id checks that the kept rates were stored in the row and not
		// only held on the returned object.
		ISegmentedAsset stored = (ISegmentedAsset) virtuoso.getAssetManager().get(asset.getId());
		assertEquals(1500000, stored.getBitRate());
		assertEquals(128000, stored.getAudioBitRate());
	}

	@Test
	public void representationsSharingTheSetsSegmentBaseKeepTheirOwnBaseUrls() throws Exception {
		// The SegmentBase is declared once at set level while each representation has its own
		// BaseURL. Bandwidth 1 keeps v1, so the single video file is low.mp4. An audio ceiling
		// equal to a1's 64000 still keeps a1.
		ISegmentedAsset asset = create(
				"  <AdaptationSet mimeType=\"video/mp4\">\n"
				+ "   <SegmentBase indexRange=\"800-1199\"><Initialization range=\"0-799\"/></SegmentBase>\n"
				+ "   <Representation id=\"v1\" bandwidth=\"500000\" codecs=\"avc1.4d401e\"><BaseURL>low.mp4</BaseURL></Representation>\n"
				+ "   <Representation id=\"v2\" bandwidth=\"2000000\" codecs=\"avc1.4d401e\"><BaseURL>high.mp4</BaseURL></Representation>\n"
				+ "  </AdaptationSet>\n"
				+ "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">\n" + single("a1", 64000) + "  </AdaptationSet>\n", 1, 64000);

		// video: the lowest, with the set's SegmentBase at that representation's own BaseURL
		assertEquals(Arrays.asList(base + "a1.mp4", base + "low.mp4"), ManifestJobs.remotePaths(asset));
	}

	@Test
	public void writtenManifestKeepsSegmentUrlMedia() throws Exception {
		// One video set built by list, so the written XML can be searched for that
		// representation's SegmentURL entries.
		String mpd = HEAD + "  <AdaptationSet mimeType=\"video/mp4\">\n" + list("v1", 500000, "low/") + "  </AdaptationSet>\n" + TAIL;
		// The manifest text is handed to the parser as a UTF-8 stream, together with the URL it is
		// taken to come from.
		VirtuosoMediaPresentationDescription parsed = new MediaPresentationDescriptionParser().parse(base + "movie.mpd",
				new ByteArrayInputStream(mpd.getBytes("UTF-8")));

		// each SegmentURL is written back with the media it was read with
		String written = parsed.toXmlString();
		// The written XML is the assertion message, so a failure prints what was produced.
		assertTrue(written, written.contains("<SegmentURL media=\"v-1.m4s\""));
	}

	/**
	 * Builds one representation with its own BaseURL and a SegmentList. The list holds an init
	 * URL, a plain segment, one segment split into two byte ranges and one absolute URL, which
	 * covers the deduplication and absolute-URL cases checked above.
	 */
	private static String list(String aId, int aBandwidth, String aBaseUrl) {
		return "   <Representation id=\"" + aId + "\" bandwidth=\"" + aBandwidth + "\" codecs=\"avc1.4d401e\">\n"
				+ "    <BaseURL>" + aBaseUrl + "</BaseURL>\n"
				+ "    <SegmentList timescale=\"1000\" duration=\"4000\">\n"
				+ "     <Initialization sourceURL=\"v-init.mp4\"/>\n"
				+ "     <SegmentURL media=\"v-1.m4s\"/>\n"
				+ "     <SegmentURL media=\"v-2.m4s\" mediaRange=\"0-99\"/><SegmentURL media=\"v-2.m4s\" mediaRange=\"100-199\"/>\n"
				+ "     <SegmentURL media=\"http://127.0.0.1:1/abs/v-3.m4s\"/>\n"
				+ "    </SegmentList>\n"
				+ "   </Representation>\n";
	}

	/**
	 * Builds one representation stored as a single file at "<id>.mp4". SegmentBase gives only byte
	 * ranges inside that file, so the asset gets one row for it. The audio codec string is also
	 * used when this builds video representations.
	 */
	private static String single(String aId, int aBandwidth) {
		return "   <Representation id=\"" + aId + "\" bandwidth=\"" + aBandwidth + "\" codecs=\"mp4a.40.2\">\n"
				+ "    <BaseURL>" + aId + ".mp4</BaseURL>\n"
				+ "    <SegmentBase indexRange=\"800-1199\"><Initialization range=\"0-799\"/></SegmentBase>\n"
				+ "   </Representation>\n";
	}
}
