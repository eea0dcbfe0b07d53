/*
 * Serves one Smooth Streaming manifest with a video and an audio stream index, two quality levels
 * each, and creates an asset capped at 1 Mbit/s for video and 100 kbit/s for audio. The test
 * checks the chunk URLs built from each stream's Url pattern by filling in {bitrate} and {start
 * time}, the alternating order of the audio and video rows, and the bit rates and duration the
 * asset reports.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.assertEquals;

import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * IAssetManager.createHSSSegmentedAsset: one quality level per stream, chunk URLs from the stream's Url
 * format, audio chunks interleaved with the video chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class HssAssetCreationTest {

	/**
	 * Duration and chunk times use 100 ns units, so 600000000 is 60 s. Video starts at 0 and 0 +
	 * 20000000 = 20000000, then restarts at the explicit 50000000. Audio runs 0, 20000000 and
	 * 40000000.
	 */
	private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"600000000\">\n"
			+ " <StreamIndex Type=\"video\" Chunks=\"3\" QualityLevels=\"2\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n"
			+ "  <QualityLevel Index=\"0\" Bitrate=\"1500000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\" CodecPrivateData=\"00\"/>\n"
			+ "  <QualityLevel Index=\"1\" Bitrate=\"3000000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\" CodecPrivateData=\"00\"/>\n"
			+ "  <c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/><c t=\"50000000\" d=\"10000000\"/>\n"
			+ " </StreamIndex>\n"
			+ " <StreamIndex Type=\"audio\" Language=\"en\" Chunks=\"3\" QualityLevels=\"2\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">\n"
			+ "  <QualityLevel Index=\"0\" Bitrate=\"64000\" FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"2\" BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1190\"/>\n"
			+ "  <QualityLevel Index=\"1\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"2\" BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1190\"/>\n"
			+ "  <c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/><c d=\"20000000\"/>\n"
			+ " </StreamIndex>\n"
			+ "</SmoothStreamingMedia>\n";

	@Test
	public void createsAssetWithChosenLevelChunks() throws Exception {
		MockWebServer server = new MockWebServer();
		// A single enqueued response, which the manifest request consumes.
		server.enqueue(new MockResponse().setBody(MANIFEST));
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		try {
			final Virtuoso virtuoso = ManifestJobs.virtuoso();
			String base = "http://127.0.0.1:" + server.getPort() + "/hss/movie.ism/";
			final URL url = new URL(base + "Manifest");
			// video: none at or below 1 Mbit/s, so the lowest; audio: the highest at or below 100 kbit/s
			ISegmentedAsset asset = ManifestJobs.run(new Callable<ISegmentedAsset>() {
				@Override
				public ISegmentedAsset call() {
					return virtuoso.getAssetManager().createHSSSegmentedAsset(url, 1000000, 100000, "hss", "meta", false, null);
				}
			});

			// start times run on from d and restart at an explicit t
			assertEquals(Arrays.asList(
					base + "QualityLevels(64000)/Fragments(audio=0)", base + "QualityLevels(1500000)/Fragments(video=0)",
					base + "QualityLevels(64000)/Fragments(audio=20000000)", base + "QualityLevels(1500000)/Fragments(video=20000000)",
					base + "QualityLevels(64000)/Fragments(audio=40000000)", base + "QualityLevels(1500000)/Fragments(video=50000000)"),
					ManifestJobs.remotePaths(asset));
			// 1500000 is above the 1000000 cap but is the lowest level, so it is kept. Audio keeps
			// 64000, as 128000 exceeds 100000.
			assertEquals(1500000, asset.getBitRate());
			assertEquals(64000, asset.getAudioBitRate());
			// 600000000 / 10000000 = 60, which is also where the last video chunk (50000000 +
			// 10000000) and the last audio chunk end.
			assertEquals(60, asset.getDuration());
		} finally {
			// Placed in finally so a failed assertion still stops the server.
			server.shutdown();
		}
	}
}
