package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentResolver;
import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;

import java.util.List;
import java.util.Set;

/**
 * @hide
 */

public interface IEngVSegmentedFile extends ISegmentedAsset, IEngVAsset {

    public void setLocalBaseDir(String manifestDir);

    public void removeSegments(ContentResolver resolver);

    /**
     * Returns a boolean, so callers can tell whether the segment update took effect.
     */
    public boolean downloaderUpdateSegment(Context context, IEngVirtuosoFileSegment segment);

    public List<IEngVirtuosoFileSegment> pendingFragments(Context context);

    public int getCompletedCount(Context context);



    public String getPlaybackManifest();

    public void setCompletedCount(int completedCount);

    public void setVideoCompletedCount(int completedCount);

    public int getVideoCompletedCount();

    public void regenerateFilePath(ContentResolver cr, String localBaseDir, Context context);

    /**
     * The HLS overload takes a version string; the HSS overload below also takes a duration.
     */
    public void populate(IHlsManifest manifest, int type, String version);
	
	public void populate(IHssManifest manifest, int type, int duration, String versionString);


    public List<ISegment> getAllSegments(Context context);

    /**
     * Two overloads filter by type, given either as an int or as a String. Both take a subtype as
     * well.
     */
    public List<ISegment> getSegmentsForTypes(Context context, int type, String subtype);

    public List<ISegment> getSegmentsForTypes(Context context, String type, String subtype);

    public boolean downloadEncryptionKeys();

    public String version();

    public String playlistType();
	
	public String codecs();

    /**
     * Call initDownloadSegmentProvider before the first request. Once no segment is left, call
     * finalizeDownloadSegmentProvider.
     */
    IEngVirtuosoFileSegment getNextDownloadSegment(Context context);

    /**
     * Same as above, but segments whose ids are in excludedSegmentIds are passed over.
     */
    IEngVirtuosoFileSegment getNextDownloadSegment(Context context, Set<Integer> excludedSegmentIds);


    /** Because segments are lazily calculated for manifests
     * the checksums and sizes may not be available until the end
     * of the download.  This allows the delegate to initialize the
     * segment access methods.
     */
    public void initDownloadSegmentProvider();
    /** Clients will request segments one after another from this object
     * Once exhausted the provider should be finalized to close out
     * any important resources
     */

    public void finalizeDownloadSegmentProvider();
    
    public void setValidatedFinalSize(double size);
    
    /**
     * The width of the asset if available and applicable
     */
    public int getWidth();
    
    /**
     * The height in pixels of the asset if available and applicable
     */
    public int getHeight();
    
    public boolean fetchLicenses(Context context);
    
    /**
     * Returns the count after incrementing it. Only resetSegmentErrorCount brings it back.
     */
    public int incrementAndGetSegmentErrorCount();
    
    public void resetSegmentErrorCount();
}
