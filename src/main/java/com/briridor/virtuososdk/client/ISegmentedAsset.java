package com.briridor.virtuososdk.client;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * A segmented asset: HLS, HSS (Smooth Streaming) or DASH.
 */
public interface ISegmentedAsset extends IAsset {

    /**
     * @return true if the content is DRM protected
     */
    public boolean isContentProtected();

    /**
     * @return the uuid of the DRM scheme protecting the content
     */
    public String contentProtectionUuid();

    /**
     * @param context the context
     * @return true if every licence of the asset is stored
     */
    public boolean hasLicenses(Context context);

    /**
     * @return true if the DRM scheme of the content is supported
     */
    public boolean contentProtectionTypeIsSupported();

    /**
     * @return the segmented type: 6 HLS, 7 HSS, 8 DASH
     */
    public int segmentedFileType();

    /**
     * @return the local directory of the asset, ending with a separator
     */
    public String getLocalBaseDir();

    /**
     * @return the number of segments
     */
    public int getTotalSegments();

    /**
     * @return the number of segment download errors
     */
    public int getSegmentErrorCount();

    /**
     * @return the number of completed segments
     */
    public int getTotalSegmentsComplete();

    /**
     * Adds segments by URL.
     * @param context the context
     * @param segmentUrls the segment URLs
     * @return the number of segments added
     */
    public int addSegments(Context context, List<String> segmentUrls);

    /**
     * Adds segments by URL.
     * @param segmentUrls the segment URLs
     * @return the number of segments added
     */
    public int addSegments(List<String> segmentUrls);

    /**
     * @return the segments of the asset
     */
    public List<ISegment> getSegments();

    /**
     * @param context the context
     * @return the segments of the asset
     */
    public List<ISegment> getSegments(Context context);

    /**
     * @return the URL of the playlist on the local playback server, null if it cannot be played
     * @throws MalformedURLException if the URL cannot be built
     */
    public URL getPlaylist() throws MalformedURLException;

    /**
     * @return the video bit rate
     */
    public long getBitRate();

    /**
     * @return the audio bit rate
     */
    public long getAudioBitRate();

    /**
     * @return the target segment duration
     */
    public long getTargetDuration();

    /**
     * @return the duration in seconds, -1 if unknown
     */
    public long getDuration();

    /**
     * Saves a changed segment.
     * @param context the context
     * @param segment the segment
     */
    public void updateSegment(Context context, ISegment segment);
}
