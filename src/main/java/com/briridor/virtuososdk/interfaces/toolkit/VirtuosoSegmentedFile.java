/*
 * Represents one segmented HLS, HSS or DASH download asset. The populate methods turn a parsed
 * manifest into FragmentDescriptor lists. addFragmentDescriptors bulk-inserts those as segment
 * rows under this asset's uuid, and updateAssetRecord writes the asset row back from
 * getContentValues. During a download, initDownloadSegmentProvider, getNextDownloadSegment and
 * finalizeDownloadSegmentProvider page pending rows into CachedSegment objects; these share the
 * parent's SegmentedFileState and currentSize, so their size and completion updates move the
 * parent's counters and ongoing fraction directly. Asset state round-trips through a Cursor, a
 * Parcel (with the playback manifest gzipped) and ContentValues, and license keys for protected
 * DASH content are fetched while populating and counted later over fileType 7 rows.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.dash.mpd.SegmentUrl;
import com.briridor.dash.mpd.VirtuosoAdaptationSet;
import com.briridor.dash.mpd.VirtuosoInitialization;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.dash.mpd.VirtuosoPeriod;
import com.briridor.dash.mpd.VirtuosoRepresentation;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4.FragmentedMp4Extractor;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.download.DownloadSpec;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.EncryptionInfo;
import com.briridor.virtuososdk.hssmanifest.impl.Chunk;
import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.Protection;
import com.briridor.virtuososdk.hssmanifest.impl.QualityLevel;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * <b>NON-PUBLIC API CLASS</b>
 * <p>
 * A segmented (HLS, HSS or DASH) asset within the Virtuoso SDK download/storage cache.
 * </p>
 * @hide
 */
class VirtuosoSegmentedFile extends AbstractVirtuosoAsset implements IEngVSegmentedFile {

    /**
     * Directory the segment files are written under. getLocalBaseDir appends a trailing slash when
     * it reads it, and each CachedSegment copies the normalized value when it is constructed to
     * build its file paths.
     */
    String localBaseDir;
    /**
     * Defaults to true. The two-argument HLS constructor clears it, and it is stored as 1 or 0
     * both in the hlsdownloadEncryptionKeys column and in the parcel.
     */
    boolean downloadEncryptionKeysFlag = true;
    /**
     * Playback manifest text: the raw HLS text, or for HSS a regenerated manifest holding only the
     * chosen quality levels. populateFromMpd leaves it untouched. loadFromCursor turns a null
     * column into the empty string, and writeToParcel calls getBytes on it, so it is kept
     * non-null.
     */
    String playbackManifest = "";
    /**
     * Video bit rate in bits per second as chosen by the populate methods. A positive audioBitRate
     * makes segmentedFileType report sub content type 4 as 7.
     */
    long bitRate = 0L;
    long audioBitRate = 0L;
    /**
     * For HLS this is the playlist target duration. For HSS it is the manifest duration in
     * timescale units, before division.
     */
    long targetDuration = 0L;
    /**
     * Total duration in seconds. It stays -1 until a populate method or the cursor sets it.
     */
    long duration = -1L;
    /**
     * Pixel size, -1 until setResolutionFromString or loadFromCursor sets it.
     */
    int width = -1;
    int height = -1;
    String version;
    String playlistType;
    String codecs;
    /**
     * Protection flags set while populating a DASH manifest and by the key callbacks.
     * unsupportedProtection makes hasLicenses and contentProtectionTypeIsSupported report false.
     * hasAllLicenses lets fetchLicenses and hasLicenses return without work, and protectionUuid
     * holds the WIDEVINE_UUID string once that scheme is seen.
     */
    boolean contentProtected;
    boolean unsupportedProtection;
    boolean hasAllLicenses;
    String protectionUuid;


    /**
     * This class contains various counts of segments and fragments and atomic update versions to efficiently manage global statistics
     * in a thread safe manner.
     * Some of these statistics are saved in to the {@link Assets} DB and some of them are not.
     */
    public static final class SegmentedFileState {

        /**
         * Totals of non-raw segment rows and of fileType 2 rows. They grow by the counts of each
         * successful bulk insert. They are plain ints, so only the completed counters below are
         * atomic.
         */
        int totalFragments;
        int totalVideoFragments;
        /**
         * completedFragments is bumped by CachedSegment.markComplete. completedVideoFragments is
         * bumped by downloaderUpdateSegment for a type 2 segment whose completion mark it
         * consumes.
         */
        AtomicInteger completedFragments;
        AtomicInteger completedVideoFragments;
        /**
         * Running sum of every segment's weighted fraction. CachedSegment.applyContribution adds
         * only the change since that segment's last contribution. It is persisted as raw long bits
         * in activePercentOfDownloads and in the parcel.
         */
        CommonUtil.AtomicDouble ongoingFraction;
        /**
         * Per-asset count of segment failures. incrementAndGetSegmentErrorCount raises it and
         * resetSegmentErrorCount clears it.
         */
        AtomicInteger segmentErrorCount;
        /**
         * weight caches the per-segment weight 1/totalFragments, which weightOf fills lazily and
         * the add paths reset to 0 so it is recomputed. storedWeight caches a hundredth of that
         * weight and is filled once by storedWeightOf.
         */
        CommonUtil.AtomicDouble weight;
        CommonUtil.AtomicDouble storedWeight;

        public SegmentedFileState() {
            this.totalFragments = 0;
            this.totalVideoFragments = 0;
            this.completedFragments = new AtomicInteger(0);
            this.completedVideoFragments = new AtomicInteger(0);
            this.ongoingFraction = new CommonUtil.AtomicDouble();
            this.segmentErrorCount = new AtomicInteger(0);
            this.weight = new CommonUtil.AtomicDouble();
            this.storedWeight = new CommonUtil.AtomicDouble();
        }

    }

    /**
     * Description of this asset
     */
    @Override
    public String toString() {
        // Builds a one-line summary from the base sizes and the total and completed fragment
        // counters, taking each atomic value once.
        StringBuilder sb = new StringBuilder();
        sb.append("VirtuosoSegmentedFile:[ ");
        sb.append("asset: ").append(assetId).append(", ");
        sb.append("curr_size: ").append(currentSize.longValue()).append(", ");
        sb.append("expected_size: ").append((long)expectedSize).append(", ");
        sb.append("frags: [ total: ").append(segmentedState.totalFragments).append(", complete: ").append(segmentedState.completedFragments.get()).append("], ");
        sb.append("videofrags: [ total: ").append(segmentedState.totalVideoFragments).append(", complete: ").append(segmentedState.completedVideoFragments.get()).append("]]");
        return sb.toString();
    }

    /**
     * Shared by reference with every CachedSegment built from this asset, so segment progress
     * reaches the parent's counters without a database round-trip. Each constructor creates a
     * fresh instance before loading any counters into it.
     */
    SegmentedFileState segmentedState;

    /**
     * Create a new segmented asset of sub content type 6
     * Intended for internal use only
     * @return segmented asset
     */
    @NonNull
    public static VirtuosoSegmentedFile createEncrypted(String aAssetId, final String aMetadata, boolean aDownloadEncryptionkeys, String aType, String aVersion) {
        // Sub content type 6. Unlike the HLS factories, this one takes the key-download flag, the
        // playlist type and the version from the caller.
        return new VirtuosoSegmentedFile(aAssetId, aMetadata, aDownloadEncryptionkeys, aType, aVersion, 6);
    }

    /**
     * Create a new segmented asset of sub content type 7
     * Intended for internal use only
     * @return segmented asset
     */
    @NonNull
    public static VirtuosoSegmentedFile createHlsV3(String aAssetId, final String aMetadata) {
        // Uses the three-argument constructor, which turns key downloading off and sets version 2;
        // the playlist type keeps its VOD default.
        return new VirtuosoSegmentedFile(aAssetId, aMetadata, 7);
    }

    /**
     * Create a new segmented asset of sub content type 8
     * Intended for internal use only
     * @return segmented asset
     */
    @NonNull
    public static VirtuosoSegmentedFile createHlsV4(String aAssetId, final String aMetadata) {
        // Same as createHlsV3 but with sub content type 8, which createPlaylist passes through to
        // the playlist builder.
        return new VirtuosoSegmentedFile(aAssetId, aMetadata, 8);
    }

    /** ctor for initialising parcel and loading from databases */
    VirtuosoSegmentedFile() {
        // Defaults the sub content type to 4, which segmentedFileType reports as 6 or 7 depending
        // on the audio bit rate.
        this(4);
    }

    private VirtuosoSegmentedFile(int contentType) {
        // Passes 4 as the base type and contentType as the sub content type. Expected size starts
        // at 0 and contentLength at -1 until a manifest is parsed.
        super(4, contentType);
        expectedSize = 0; // it will be set after parsing the downloaded manifest
        this.contentLength = -1;
        currentSize.set(0);
        playlistType = "VOD";
        version = "3";
        segmentedState = new SegmentedFileState();

    }

    private VirtuosoSegmentedFile(String aAssetId, final String aMetadata, boolean aDownloadEncryptionkeys, String aType, String aVersion, int contentType) {
        this(contentType);
        // An empty or null asset id is rejected before any field is assigned.
        if (TextUtils.isEmpty(aAssetId)) {
            throw new IllegalArgumentException("aAssetId must be provided");
        }
        this.assetId = aAssetId;
        this.metadata = aMetadata;
        this.downloadEncryptionKeysFlag = aDownloadEncryptionkeys;
        playlistType = aType;
        version = aVersion;
        segmentedState = new SegmentedFileState();
        CnCLogger.Log.d("created new HLS asset with download encryption [" + this.downloadEncryptionKeysFlag +
                "] type [" + playlistType + "] version [" + version + "]");
    }

    private VirtuosoSegmentedFile(String aAssetId, final String aMetadata, int contentType) {
        this(contentType);
        if (TextUtils.isEmpty(aAssetId)) {
            throw new IllegalArgumentException("aAssetId must be provided");
        }
        this.assetId = aAssetId;
        this.metadata = aMetadata;
        this.downloadEncryptionKeysFlag = false;
        // Overrides the version 3 default set by the base constructor.
        version = "2";
        segmentedState = new SegmentedFileState();
    }

    // CREATOR
    public VirtuosoSegmentedFile(Parcel in) {
        // The state object must exist before readFromParcel runs, because that method writes the
        // fragment counters into it.
        segmentedState = new SegmentedFileState();
        readFromParcel(in);
    }

    /**
     * Load an existing asset from the database
     * @param cursor the database cursor from loading an existing file from the database
     */
    VirtuosoSegmentedFile(Cursor cursor) {
        // subContentType is read first because the base constructor needs it. The remaining
        // columns are read by loadFromCursor.
        this(cursor.getInt(cursor.getColumnIndex("subContentType")));
        segmentedState = new SegmentedFileState();
        loadFromCursor(cursor);
    }


    /**
     * Load the asset up from a cursor
     * @param cursor the database cursor from loading an existing file from the database
     */
    void loadFromCursor(Cursor cursor) {
        // Every column is located by name with getColumnIndex, so the cursor must carry the full
        // asset projection. The counters go straight into segmentedState, and weight and
        // storedWeight stay at 0 until first use.
        setAssetId(cursor.getString(cursor.getColumnIndex("assetId")));
        setCurrentSize((cursor.getLong(cursor.getColumnIndex("currentSize"))));
        setExpectedSize((cursor.getLong(cursor.getColumnIndex("expectedSize"))));
        setContentLength(cursor.getLong(cursor.getColumnIndex("contentLength")));
        this.metadata = cursor.getString(cursor.getColumnIndex("description"));
        this.assetUrl = cursor.getString(cursor.getColumnIndex("assetUrl"));
        // The errorType column holds the download status that getExpectedSize and verifyCanAdd2
        // compare against.
        setDownloadStatus((int) cursor.getLong(cursor.getColumnIndex("errorType")));
        setLocalBaseDir(cursor.getString(cursor.getColumnIndex("filePath")));
        setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        setPending(cursor.getShort(cursor.getColumnIndex("pending")) == 1);
        setId(cursor.getInt(cursor.getColumnIndex("_id")));
        setCompletionTime(cursor.getLong(cursor.getColumnIndex("completeTime")));
        setClientProviderAuth(cursor.getString(cursor.getColumnIndex("clientAuthority")));

        // HLS/DASH specific
        version = cursor.getString(cursor.getColumnIndex("hlsVersion"));
        playlistType = cursor.getString(cursor.getColumnIndex("playlistType"));
        // Restoring totals and completed counts lets a resumed download continue its progress from
        // the stored counts instead of recounting rows.
        segmentedState.totalFragments = cursor.getInt(cursor.getColumnIndex("hlsFragmentCount"));
        segmentedState.totalVideoFragments = cursor.getInt(cursor.getColumnIndex("hlsVideoFragmentCount"));
        retryCount = cursor.getInt(cursor.getColumnIndex("hlsRetryCount"));
        segmentedState.completedFragments.set(cursor.getInt(cursor.getColumnIndex("hlsFragmentCompletedCount")));
        segmentedState.completedVideoFragments.set(cursor.getInt(cursor.getColumnIndex("hlsVideoFragmentCompletedCount")));
        // bit rate, duration items
        bitRate = cursor.getLong(cursor.getColumnIndex("bitrate"));
        audioBitRate = cursor.getLong(cursor.getColumnIndex("audio_bitrate"));
        targetDuration = cursor.getLong(cursor.getColumnIndex("targetDuration"));
        duration = cursor.getLong(cursor.getColumnIndex("durationSeconds"));
        playbackManifest = cursor.getString(cursor.getColumnIndex("manifest_string"));
        // A null column becomes the empty string, because writeToParcel calls getBytes on this
        // field.
        if (playbackManifest == null) {
            playbackManifest = "";
        }
        downloadEncryptionKeysFlag = cursor.getInt(cursor.getColumnIndex("hlsdownloadEncryptionKeys")) == 1;

        setContentState(cursor.getInt(cursor.getColumnIndex("contentState")));
        setErrorCount(cursor.getLong(cursor.getColumnIndex("errorCount")));
        setStartWindow(cursor.getLong(cursor.getColumnIndex("startWindow")));
        setEndWindow(cursor.getLong(cursor.getColumnIndex("endWindow")));
        setEap(cursor.getLong(cursor.getColumnIndex("eap")));
        setEad(cursor.getLong(cursor.getColumnIndex("ead")));
        setFirstPlayTime(cursor.getLong(cursor.getColumnIndex("firstPlayTime")));
        customHeaders = cursor.getString(cursor.getColumnIndex("customHeaders"));
        setStatusCode(cursor.getInt(cursor.getColumnIndex("httpStatusCode")));
        setFeedUuid(cursor.getString(cursor.getColumnIndex("feedUuid")));
        setAutoCreated(cursor.getInt(cursor.getColumnIndex("autoCreated")) == 1);
        setSubscribed(cursor.getInt(cursor.getColumnIndex("subscribed")) == 1);
        retryCount = cursor.getInt(cursor.getColumnIndex("hlsRetryCount"));
        this.codecs = cursor.getString(cursor.getColumnIndex("hlsCodecs"));
        this.width = cursor.getInt(cursor.getColumnIndex("width"));
        this.height = cursor.getInt(cursor.getColumnIndex("height"));
        segmentedState.segmentErrorCount.set(cursor.getInt(cursor.getColumnIndex("segmentErrorCount")));
        downloadPermissionCode = cursor.getInt(cursor.getColumnIndex("downloadPermissionCode"));
        this.assetDownloadLimit = cursor.getInt(cursor.getColumnIndex("assetDownloadLimit"));
        this.contentProtected = cursor.getInt(cursor.getColumnIndex("protected")) == 1;
        this.unsupportedProtection = cursor.getInt(cursor.getColumnIndex("unsupportedProtection")) == 1;
        this.protectionUuid = cursor.getString(cursor.getColumnIndex("protectionUuid"));
        hasAllLicenses = cursor.getInt(cursor.getColumnIndex("hasAllLicenses")) == 1;
        // Stored as a Base64-serialized object and cast back to IAssetPermission.
        this.permissionResponse = (IAssetPermission) Common.Base64Serialization.deserialize(cursor.getString(cursor.getColumnIndex("downloadPermissionResponse")));
        // The fraction was saved as the raw bits of a double in a long column, so it is restored
        // bit for bit rather than converted.
        segmentedState.ongoingFraction.setRawLongBits(cursor.getLong(cursor.getColumnIndex("activePercentOfDownloads")));
    }


    /**
     * Load up all parcelable elements to this class including those from super classes
     */
    @Override
    protected void readFromParcel(Parcel parcel)
    {
        // Reads fields in exactly the order writeToParcel writes them, after the superclass
        // fields. Adding a field means adding it at the same position in both methods, or every
        // later value is read from the wrong slot.
        super.readFromParcel(parcel);

        localBaseDir = readStringProperty(parcel);
        segmentedState.totalFragments = parcel.readInt();
        segmentedState.totalVideoFragments = parcel.readInt();
        segmentedState.completedFragments.set(parcel.readInt());
        segmentedState.completedVideoFragments.set(parcel.readInt());
        // bit rate, manifest items
        bitRate = parcel.readLong();
        this.audioBitRate = parcel.readLong();
        // The manifest bytes are preceded by their length so the array can be allocated before
        // readByteArray, which requires an array of the written length.
        int data_length = parcel.readInt();
        byte [] array = new byte[data_length];
        parcel.readByteArray(array);
        try {
            // On a decompression error the field keeps its current value. For a parcel-built
            // instance that is the empty-string field default.
            playbackManifest = decompressString(array);
        } catch (IOException e) {
            // do nothing
        }
        targetDuration = parcel.readLong();
        downloadEncryptionKeysFlag = parcel.readInt() == 1;
        version = readStringProperty(parcel);
        playlistType = readStringProperty(parcel);
        codecs = readStringProperty(parcel);
        width = parcel.readInt();
        height = parcel.readInt();
        contentProtected = parcel.readInt() == 1;
        unsupportedProtection = parcel.readInt() == 1;
        hasAllLicenses = parcel.readInt() == 1;
        protectionUuid = readStringProperty(parcel);
        duration = parcel.readLong();
        segmentedState.segmentErrorCount.set(parcel.readInt());
        segmentedState.ongoingFraction.setRawLongBits(parcel.readLong());
    }
    
    /**
     * Gzips the string's bytes in the platform default charset. The gzip stream must be closed
     * before toByteArray so that its trailer is included.
     */
    private static byte[] compressString(String aString) throws IOException {
		ByteArrayOutputStream out_stream = new ByteArrayOutputStream(aString.length());
		GZIPOutputStream gzip = new GZIPOutputStream(out_stream);
		gzip.write(aString.getBytes());
		gzip.close();
		byte[] compressedBytes = out_stream.toByteArray();
		out_stream.close();
		return compressedBytes;
    }

	/**
	 * Inflates the stream in 32-byte reads into one buffer and decodes the whole result at once in
	 * the default charset, mirroring compressString.
	 */
	private static String decompressString(byte[] compressed) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(compressed);
		GZIPInputStream gunzip = new GZIPInputStream(in, 32);
		// collect all bytes first so multi-byte characters are not split between reads
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[32];
		int length = 0;
		while ((length = gunzip.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		gunzip.close();
		in.close();
		return new String(out.toByteArray());
	}

    /**
     * Serialize this class and those it extends into a Parcelable.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // allow the class hierarchy to save themselves off here
        super.writeToParcel(out, flags);

        // always call this writeStringProperty method as it will deal with the negative case for you so that
        // the read back is consistent.
        writeStringProperty(out, localBaseDir);
        // The counters follow localBaseDir in the order readFromParcel expects. The atomic
        // counters are written as their current snapshot.
        out.writeInt(segmentedState.totalFragments);
        out.writeInt(segmentedState.totalVideoFragments);
        out.writeInt(segmentedState.completedFragments.get());
        out.writeInt(segmentedState.completedVideoFragments.get());
        out.writeLong(bitRate);
        out.writeLong(audioBitRate);
        // Starts from the uncompressed bytes so there is still something to write if compression
        // throws.
        byte[] str_bytes = playbackManifest.getBytes();
        try {
        	str_bytes = compressString(playbackManifest);
        } catch (IOException e) {
        	// fall back to the uncompressed bytes
        }
        // The length prefix lets readFromParcel size its array before reading the bytes.
        int data_length = str_bytes.length;
        // just write the byte array itself into the parcel once it has been compressed if it can be
        out.writeInt(data_length);
        out.writeByteArray(str_bytes);
        out.writeLong(targetDuration);
        out.writeInt(downloadEncryptionKeysFlag ? 1 : 0);
        writeStringProperty(out, version);
        writeStringProperty(out, playlistType);
        writeStringProperty(out, codecs);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(contentProtected ? 1 : 0);
        out.writeInt(unsupportedProtection ? 1 : 0);
        out.writeInt(hasAllLicenses ? 1 : 0);
        writeStringProperty(out, protectionUuid);
        out.writeLong(duration);
        out.writeInt(segmentedState.segmentErrorCount.get());
        // Raw long bits keep the double exact across the parcel.
        out.writeLong(segmentedState.ongoingFraction.rawLongBits());
    }

    @Override
    public boolean isContentProtected() {
        return contentProtected;
    }

    @Override
    public String contentProtectionUuid() {
        return protectionUuid;
    }

    /** Mutable counter of retrieved licenses shared with the key callbacks */
    private static final class LicenseCounter {
        /**
         * Counted from both the worker thread and the KeyFetcher callbacks. It is a mutable holder
         * because the anonymous classes can only capture final locals.
         */
        private int count = 0;
    }

    @Override
    public boolean fetchLicenses(final Context context) {
        // Licenses are only fetched on API 18 and above. Older devices get false without any work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // no licenses available on older API levels
            CnCLogger.Log.d("Not retrieving licenses API is less than 18");
            return false;
        }
        // Unprotected content reports false. An asset already known to hold every license reports
        // true without starting a thread.
        if (!contentProtected) {
            return false;
        }
        if (hasAllLicenses) {
            return true;
        }
        // The work runs on a new thread while the caller blocks on this latch, so fetchLicenses is
        // synchronous for its caller. The worker counts the latch down after its try/catch, and
        // the result is read from hasAllLicenses.
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loads the fileType 7 rows, the type populateFromMpd gives license
                    // descriptors. Their count is the number of keys required.
                    List<ISegment> segments = getVideoSegments(context);
                    int key_total = segments.size();
                    final LicenseCounter key_count = new LicenseCounter();
                    ILicenseManager loader_test = LicenseManager.buildWithAsset(context, VirtuosoSegmentedFile.this);
                    // The lowest bit of supportedLicenseFlags gates every key fetch for the
                    // WIDEVINE_UUID scheme in the loop below.
                    boolean use_widevine = (loader_test.supportedLicenseFlags() & 1) > 0;
                    for (ISegment segment : segments) {
                        final IEngVirtuosoFileSegment se = (IEngVirtuosoFileSegment) segment;
                        // A row already at status 10 counts as held. A row at status 1, the status
                        // buildSegmentValues inserts, is fetched. Rows with any other status are
                        // neither fetched nor counted, which keeps hasAllLicenses false.
                        if (se.getDownloadStatus() == 10) {
                            key_count.count++;
                        } else if (se.getDownloadStatus() == 1) {
                            String drm_uuid = se.getRawData();
                            // Only rows whose rawData holds the WIDEVINE_UUID string are fetched,
                            // and only when the license manager supports the lowest flag bit.
                            // Other status-1 rows stay uncounted.
                            if (!TextUtils.isEmpty(drm_uuid) && drm_uuid.equalsIgnoreCase(UUIDS.WIDEVINE_UUID.toString()) && use_widevine) {
                                // Keys are fetched one at a time. This latch is counted down by
                                // the callback, by the already-held branch or by the catch blocks,
                                // and the loop waits on it before moving to the next row.
                                final CountDownLatch key_latch = new CountDownLatch(1);
                                KeyFetcher key_fetcher = null;
                                try {
                                    key_fetcher = new KeyFetcher(CommonUtil.getApplicationContext(), UUIDS.WIDEVINE_UUID, loader_test, new KeyFetcher.KeyResponseHandler() {
                                        @Override
                                        public void onKeyResponse(String aKey, byte[] aRawKey, Exception aError) {
                                            // An unrecognized input format marks the whole asset's
                                            // protection as unsupported. Any other error is only
                                            // logged and leaves the row uncounted.
                                            if (aError != null) {
                                                if (aError instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
                                                    VirtuosoSegmentedFile.this.unsupportedProtection = true;
                                                }
                                                CnCLogger.Log.e("onKeyResponse: ", aError);
                                            } else {
                                                CnCLogger.Log.d("onKeyResponse: key retrieved for cacheid: " + aKey);
                                                // A retrieved key moves the row to status 10 in the
                                                // database, so later calls to hasLicenses and
                                                // fetchLicenses count it without fetching.
                                                se.setDownloadStatus(10);
                                                se.update(context, false);
                                                key_count.count++;
                                            }
                                            key_latch.countDown();
                                        }

                                        @Override
                                        public void onProvisioned() {
                                            CnCLogger.Log.d("onProvisioned");
                                        }
                                    }, null);
                                    // An http or https remotePath is handed to fetch with a
                                    // FragmentedMp4Extractor. Any other value is treated as Base64
                                    // init data, the form populateFromMpd stores for pssh
                                    // descriptors.
                                    String cache_id = se.getRemotePath();
                                    if (!TextUtils.isEmpty(cache_id)) {
                                        if (cache_id.startsWith("http://") || cache_id.startsWith("https://")) {
                                            key_fetcher.fetch(cache_id, new FragmentedMp4Extractor());
                                        } else {
                                            // another asset may have fetched the key in the meantime
                                            if (loader_test.getKey(CommonUtil.getApplicationContext(), cache_id) == null) {
                                                // When the license manager holds no key for this
                                                // Base64 value, the decoded bytes are supplied as
                                                // video/mp4 scheme init data. A key it already holds
                                                // is counted and the row set to status 10 without a
                                                // fetch.
                                                final String final_cache_id = cache_id;
                                                key_fetcher.drmInitData(new IDrmInitData() {
                                                    @Override
                                                    public SchemeInitData get(UUID aUuid) {
                                                        return new SchemeInitData("video/mp4", Base64.decode(final_cache_id, Base64.NO_WRAP));
                                                    }
                                                });
                                            } else {
                                                CnCLogger.Log.d("key already set for cacheid: " + cache_id);
                                                se.setDownloadStatus(10);
                                                se.update(context, false);
                                                key_count.count++;
                                                key_latch.countDown();
                                            }
                                        }
                                    } else {
                                        // A row without a path cannot be fetched. The catch below
                                        // marks the protection unsupported and releases the latch
                                        // so the loop continues.
                                        throw new Exception("Unable to retrieve license without path");
                                    }
                                } catch (UnsupportedDrmException ude) {
                                    CnCLogger.Log.e("fetchLicenses : ", ude);
                                    VirtuosoSegmentedFile.this.unsupportedProtection = true;
                                    key_latch.countDown();
                                } catch (Exception e) {
                                    CnCLogger.Log.e("fetchLicenses : ", e);
                                    VirtuosoSegmentedFile.this.unsupportedProtection = true;
                                    key_latch.countDown();
                                }
                                try {
                                    // Blocks until one of the paths above counts down. The fetcher
                                    // is closed in either case, and an interrupt only prints its
                                    // trace.
                                    key_latch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (key_fetcher != null) {
                                        key_fetcher.close();
                                        key_fetcher = null;
                                    }
                                }
                            }
                        }
                    }
                    // Compares the counted keys with all fileType 7 rows. With no such rows, 0
                    // equals 0 and the asset is treated as fully licensed.
                    VirtuosoSegmentedFile.this.hasAllLicenses = key_count.count == key_total;
                } catch (Exception e) {
                    CnCLogger.Log.e("Problem checking Licenses.", e);
                }
                latch.countDown();
            }
        }).start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Read after the worker has counted down, so it holds the worker's result unless the wait
        // was interrupted.
        return hasAllLicenses;
    }

    @Override
    public int incrementAndGetSegmentErrorCount(){
        return segmentedState.segmentErrorCount.incrementAndGet();

    }

    @Override
    public void resetSegmentErrorCount(){
        segmentedState.segmentErrorCount.set(0);
    }

    @Override
    public boolean hasLicenses(final Context context) {
        // Unsupported protection always reports false. Content that is unprotected, or already
        // known to be fully licensed, reports true without a query.
        if (unsupportedProtection) {
            return false;
        }
        else if (contentProtected && !hasAllLicenses) {
            // Counts rows at status 10 among the fileType 7 rows and caches the comparison. Unlike
            // fetchLicenses this only reads the database and fetches nothing; on an error it
            // returns the previously cached flag.
            try {
                List<ISegment> segments = getVideoSegments(context);
                int key_total = segments.size();
                int key_count = 0;
                for (ISegment segment : segments) {
                    final IEngVirtuosoFileSegment se = (IEngVirtuosoFileSegment) segment;
                    if (se.getDownloadStatus() == 10) {
                        key_count++;
                    }
                }
                hasAllLicenses = key_count == key_total;
                return hasAllLicenses;
            } catch (Exception e) {
                CnCLogger.Log.e("Problem checking Licenses.", e);
                return hasAllLicenses;
            }
        }
        return true;
    }

    @Override
    public boolean contentProtectionTypeIsSupported() {
        return !unsupportedProtection;
    }

    @Override
    public boolean downloadEncryptionKeys() {
        return downloadEncryptionKeysFlag;
    }

    @Override
    public int segmentedFileType() {
        // Sub content type 4 is reported as 7 when an audio bit rate is known and as 6 otherwise;
        // every other sub content type is reported unchanged. For example, a type 4 asset with
        // audioBitRate 128000 reports 7, and createPlaylist acts on this reported value.
        if (subContentType == 4) {
            if (audioBitRate > 0) {
                return 7;
            }
            else {
                return 6;
            }
        }
        return subContentType;
    }

    @Override
    public String version() {
        return version;
    }

    @Override
    public String playlistType() {
        return playlistType;
    }

    @Override
    public String codecs() {
        return codecs;
    }

    @Override
    public String getLocalBaseDir() {
        // Appends a missing trailing slash and stores the result, so callers can append file names
        // directly. A null or empty value is returned as it is.
        if (!TextUtils.isEmpty(localBaseDir)) {
            if (!localBaseDir.endsWith("/")) {
                localBaseDir = localBaseDir + "/";
            }
        }
        return localBaseDir;
    }

    // use for media assets
    @Override
    public void setValidatedFinalSize(double val)  {
        // Overwrites the downloaded size with the final measured value. Once status is 10,
        // getExpectedSize returns this value.
        currentSize.set(val);
    }

    @Override
    public double getExpectedSize() {
        // Once status is 10 the downloaded size is the answer. Before any video segment completes,
        // an estimate is built from the rows' expected sizes, but only for an asset with exactly
        // one video fragment. Otherwise it extrapolates from the average completed size.
        if (10 == downloadStatus) {
            return currentSize.get();
        }
        else if (getVideoCompletedCount() == 0) {
            // With one video fragment, the non-raw rows are scanned for the expected sizes their
            // downloads have recorded.
            if (segmentedState.totalVideoFragments == 1) {
                List<ISegment> segments = getSegments(CommonUtil.getApplicationContext());
                long initializationSize = 0;
                boolean initializationExists = false;
                double totalSegmentsSize = 0;
                double numberOfSegments = 0;
                // get the estimated total file size
                for (ISegment segment : segments) {
                    CachedSegment cachedSegment =(CachedSegment) segment;
                    // A type 2 row supplies the initialization size, or -1 if unknown, and is left
                    // out of the sum. Every other row with a known size is summed and counted, and
                    // a counted type 3 row sets initializationExists.
                    if (cachedSegment.segmentType == 2) {
                        initializationSize = (long) ((cachedSegment.expectedSize > 0) ? cachedSegment.expectedSize : -1);
                        continue;
                    } else {
                        if (cachedSegment.expectedSize > 0) {
                            totalSegmentsSize += cachedSegment.expectedSize;
                            if (!initializationExists) {
                                initializationExists = cachedSegment.segmentType == 3;
                            }
                            numberOfSegments++;
                        }
                    }
                }
                // For reported type 8 with no positive type 2 size, the manifest-derived
                // expectedSize is returned unchanged.
                if (segmentedFileType()  == 8 && initializationSize <= 0) {
                    return expectedSize; // the manifest has not been parsed yet
                }
                // For example, a type 2 size of 1000 plus other rows of 4000 and 6000 gives 11000.
                // Without that size but with a type 3 row, the average known size times
                // totalFragments is used: 4000 and 6000 with 10 fragments give 50000.
                // numberOfSegments is at least 1 there, because initializationExists is only set
                // on a counted row.
                if (initializationSize > 0) {
                    return initializationSize + totalSegmentsSize;
                }
                else if(initializationExists){
                    // multiply the average of the segments size by the total number of segments
                    return segmentedState.totalFragments*(totalSegmentsSize / numberOfSegments);
                }
                else {
                    return expectedSize; // the manifest has not been parsed yet
                }
            }
            else {
                return expectedSize; // the manifest has not been parsed yet
            }
        }
        else {
            // For example, 30 MB downloaded after 3 of 120 video fragments gives an average of 10
            // MB and an estimate of 1200 MB. currentSize includes every segment's bytes, so the
            // average is taken per completed video fragment.
            double currentDownloadedSize = currentSize.get();
            double averageSegmentSize = currentDownloadedSize / getVideoCompletedCount();
            // multiply the average of the segments size by the total number of segments
            CnCLogger.Log.d("cur("+currentDownloadedSize+") comp("+ getVideoCompletedCount()+") exp("+(segmentedState.totalVideoFragments * averageSegmentSize)+")");
            return segmentedState.totalVideoFragments * averageSegmentSize;
        }
    }


    // use for media assets
    @Override
    public int getTotalSegments()  {
        return segmentedState.totalFragments;
    }

    @Override
    public int getSegmentErrorCount() {
        return segmentedState.segmentErrorCount.get();
    }

    @Override
    public int getTotalSegmentsComplete()  {
        return segmentedState.completedFragments.get();
    }

    @Override
    public void setCompletedCount(int aRemaining) {
        // Replaces the completed counter with the given value, bypassing the increments made by
        // markComplete.
        segmentedState.completedFragments.set(aRemaining);
    }
    @Override
    public int getVideoCompletedCount()  {
        return segmentedState.completedVideoFragments.get();
    }

    @Override
    public void setVideoCompletedCount(int aRemaining) {
        segmentedState.completedVideoFragments.set(aRemaining);
    }

    //Used only for onGoing DL...
    //otherwise get the fraction from the virtuosoFile
    @Override
    public double getFractionComplete()
    {
        double retVal;

        // Returns the running ongoingFraction only once fragments exist. With none, the result is
        // 0 even if a stored fraction was loaded.
        if (segmentedState.totalFragments > 0)
        {
            retVal = segmentedState.ongoingFraction.get();
            CnCLogger.Log.dev("Calculating fraction complete  = " + retVal);
            retVal = segmentedState.ongoingFraction.get();
        }
        else
        {
            retVal = 0.0;
        }
        return retVal;
    }


    @Override
    public void setLocalBaseDir(String aPath) {
        localBaseDir = aPath;
    }

	/**
	 * Parses a WIDTHxHEIGHT string; for example, 1280x720 gives width 1280 and height 720. A
	 * string that does not split into exactly two parts leaves both unchanged, and non-numeric
	 * parts throw NumberFormatException from parseInt.
	 */
	public void setResolutionFromString(final String resolutionString) {
		if(!TextUtils.isEmpty(resolutionString)) {
			String[] result = resolutionString.split("x"); //split the string.
			if (result.length == 2) {
				width = Integer.parseInt(result[0]);
				height = Integer.parseInt(result[1]);
			}
			CnCLogger.Log.d("updated HLS asset resolution " + width + "x" + height);
		}
	}
	
	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

    /**
     * Queries this asset's row by uuid and allows adding segments only when its errorType is 0. A
     * null cursor, an empty result or a query exception all return false, and the cursor is closed
     * in finally.
     */
    private boolean verifyCanAdd2(ContentResolver cr) {
        Cursor cursor = null;
        try {
            Uri idUri = Uri.parse(File.FileColumns.CONTENT_URI(clientProviderAuth()) +
                    "/cid/" + uuid);
            cursor = cr.query(idUri, new String[] { "_id", "errorType" }, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                int current_status = (int) cursor.getLong(cursor.getColumnIndex("errorType"));
                CnCLogger.Log.d("Current asset status is: " + current_status);
                return current_status == 0;
            }
            else {
                if (null == cursor) {
                    CnCLogger.Log.e("Error in verifyCanAdd: returned cursor was null");
                }
                else {
                    CnCLogger.Log.e("Error in verifyCanAdd: returned cursor was empty.");
                }
            }
        }
        catch (Exception se) {
            CnCLogger.Log.e("error verifying HLS file instance", se);
            return false;
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }


    /**
     * Default row for a new segment: pending, status 1, expected size -1, current size 0, no
     * completion time, and linked to this asset through parentUuid.
     */
    private ContentValues buildSegmentValues(String aUrl) {
        ContentValues values = new ContentValues();
        values.put("assetUrl", aUrl);
        values.put("completeTime", -1);
        values.put("currentSize", 0);
        values.put("expectedSize", -1);
        values.put("errorType", 1);
        values.put("pending", 1);
        values.put("parentUuid", uuid);
        return values;
    }

    /**
     * Adds the descriptor's timing, encryption and raw-manifest fields to the default row. Raw
     * rows are inserted with pending 0, so refreshCursor never hands them to the downloader. A
     * fileType 7 descriptor whose key was already fetched is inserted at status 10, which
     * fetchLicenses counts as held.
     */
    private ContentValues buildFragmentValues(FragmentDescriptor frag, Context context, ContentResolver cr) {
        ContentValues values = buildSegmentValues(frag.url);
        values.put("duration", frag.duration);
        values.put("enc_fragment", (frag.encryptedFlag) ? 1 : 0);
        values.put("enc_data", frag.encryptData);
        values.put("enc_method", frag.encryptMethod);
        values.put("isRaw", (frag.rawFlag) ? 1 : 0);
        values.put("rawTag", frag.rawTag);
        values.put("rawData", frag.rawData);
        values.put("fileType", frag.fileType);
        values.put("fileSubtype", frag.fileSubtype);
        values.put("rawAttribs", frag.rawAttribs);
        values.put("rawParent", frag.rawParent);
        values.put("rawId", frag.rawId);
        if (frag.rawFlag) {
            // do not attempt processing on the raw segments
            values.put("pending", 0);
        }
        if (frag.fileType == 7 && frag.pendingErrorFlag) {
            values.put("errorType", 10);
        }

        return values;
    }

    @Override
    public int addSegments(Context aContext, List<String> aFragmentUrls) {
        if (null == aFragmentUrls) {
            throw new IllegalArgumentException("aFragmentUrls cannot be null");
        }
        if (null == aContext) {
            throw new IllegalArgumentException("Invalid Context");
        }
        int added_count = 0;
        ContentResolver cr = aContext.getContentResolver();
        if(verifyCanAdd2(cr)) {
            int dataSize = aFragmentUrls.size();
            int bulkSize = 500;
            // For example, 1200 URLs are sent as the sublists [0,500), [500,1000) and [1000,1200).
            int nextMax = Math.min(bulkSize, dataSize);
            int start = 0;
            while (start < dataSize)
            {
                List<String> subList = aFragmentUrls.subList(start, nextMax);
                ContentValues[] values = new ContentValues[subList.size()];
                for(int loop = 0; loop < subList.size(); loop++) {
                    values[loop] = buildSegmentValues(subList.get(loop));
                    values[loop].put("fileType", 2);
                }
                ContentProviderClient provider = null;
                try {
                    provider = cr.acquireContentProviderClient(clientProviderAuth());
                    int segCreated = provider.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), values);
                    if (segCreated <= 0) {
                        break;
                    }
                    // start advances by the number of rows the provider reports, so the next
                    // sublist begins right after the last reported row.
                    start += segCreated;
                    added_count += segCreated;
                } catch (Exception e) {
                    CnCLogger.Log.e("failure bulk insert on fragment list", e);
                    break;
                } finally {
                    if (null != provider) {
                        provider.release();
                    }
                }
                nextMax = Math.min(start+bulkSize, dataSize);
            }
        }
        segmentedState.totalFragments += added_count;
        segmentedState.totalVideoFragments += added_count;
        updateAssetRecord(aContext);
        return added_count;
    }
	
	/**
	 * Records the playlist line that referenced this media, with its language, sub folder and
	 * manifest type, as a root manifest row for this uuid. The type defaults to 2 for an
	 * HlsPlaylistInfoAdapter line. Unknown user data or an empty line inserts nothing, and insert
	 * failures are only logged.
	 */
	private void addRootManifest(Context aContext, Object aUserDataObject) {
        if (null == aContext) {
            throw new IllegalArgumentException("Invalid Context");
        }
        if (null != aUserDataObject) {
            String line = null;
            String language = null;
            String sub_folder = null;
            int type = 2;
            if (aUserDataObject instanceof HlsPlaylistInfoAdapter) {
                line = ((HlsPlaylistInfoAdapter) aUserDataObject).getLine();
            }
            else if (aUserDataObject instanceof HlsMediaInfo) {
                line = ((HlsMediaInfo) aUserDataObject).getLineWithUriTag();
                language = ((HlsMediaInfo) aUserDataObject).getLanguage();
                type = ((HlsMediaInfo) aUserDataObject).getManifestType();
                sub_folder = ((HlsMediaInfo) aUserDataObject).getSubFolder();
            }
            if (!TextUtils.isEmpty(line)) {
                ContentResolver cr = aContext.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("uuid", uuid);
                values.put("line", line);
                values.put("lang", language);
                values.put("sub_folder", sub_folder);
                values.put("type", type);
                try {
                    CnCLogger.Log.d("Inserting root manifest into " + uuid + " info for: " + line);
                    cr.insert(RootManifest.RootManifestColumns.CONTENT_URI(clientProviderAuth()), values);
                } catch (Exception e) {
                    CnCLogger.Log.e("Root Manifest insertion failed", e);
                }
            }
        }
	}

    /**
     * Same chunked insert as addSegments, but 250 rows per chunk with the full descriptor values.
     * Only non-raw descriptors count toward totalFragments, and only those of fileType 2 toward
     * totalVideoFragments, so raw manifest rows are stored but never enter progress. A failed
     * verifyCanAdd2 inserts nothing yet still rewrites the asset row.
     */
    private int addFragmentDescriptors(Context aContext, List<FragmentDescriptor> aFragments) {
        if (null == aFragments) {
            throw new IllegalArgumentException("aFragments cannot be null");
        }
        if (null == aContext) {
            throw new IllegalArgumentException("Invalid Context");
        }
        int added_count = 0;
        int added_video = 0;
        ContentResolver cr;
        cr = aContext.getContentResolver();
        if(verifyCanAdd2(cr)) {
            int dataSize = aFragments.size();
            int bulkSize = 250;
            int nextMax = Math.min(bulkSize, dataSize);
            int start = 0;
            while (start < dataSize)
            {
                List<FragmentDescriptor> subList = aFragments.subList(start, nextMax);
                ContentValues[] values = new ContentValues[subList.size()];
                // For example, a chunk of 3 raw rows, 2 type 2 rows and 1 type 3 row adds 3 to the
                // fragment total and 2 to the video total.
                int loop_added = 0, video_added = 0;
                for(int loop = 0; loop < subList.size(); loop++) {
                    values[loop] = buildFragmentValues(subList.get(loop), aContext, cr);
                    CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " addSegmentDescriptors: Adding Segment Values: " + values[loop].toString());
                    if (subList.get(loop).rawFlag == false)
                    {
                        loop_added++;
                        if(subList.get(loop).fileType == 2)
                        video_added++;
                    }
                }
                ContentProviderClient provider = null;
                try {
                    provider = cr.acquireContentProviderClient(clientProviderAuth());
                    int segCreated = provider.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), values);
                    if (segCreated <= 0) {
                        break;
                    }
                    start += segCreated;
                    // Counts come from the built descriptors, not from segCreated, and only for a
                    // chunk whose insert added rows.
                    added_count += loop_added;
                    added_video += video_added;
                } catch (Exception e) {
                    CnCLogger.Log.e("failure bulk insert on fragment list", e);
                    break;
                } finally {
                    if (null != provider) {
                        provider.release();
                    }
                }
                nextMax = Math.min(start+bulkSize, dataSize);
            }
        }
        else {
            CnCLogger.Log.d("Failed to pass verifyCanAdd() check!");
        }
        segmentedState.totalFragments += added_count;
        segmentedState.totalVideoFragments += added_video;
        CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " addSegmentDescriptors: Added total frags " + added_count + " of which video are " + added_video);
        updateAssetRecord(aContext);
        return added_count;
    }
	
	/**
	 * Rewrites this asset's row, addressed by id under the content path, with every column from
	 * getContentValues. A null context skips the write.
	 */
	private void updateAssetRecord(Context aContext) {
        if (null == aContext) {
            return;
        }
        ContentResolver cr;
        cr = aContext.getContentResolver();
        cr.update(ContentUris.withAppendedId(Uri.parse(Assets.buildContentUri(clientProviderAuth()) + "/content"),
               id), getContentValues(), null, null);
	}
	
    @Override
    public void removeSegments(ContentResolver aCr) {
        if (null == aCr) {
            throw new IllegalArgumentException("Invalid Resolver");
        }
        try {
            aCr.delete(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) +"/parent/"+ uuid), null, null);
        } 
        catch (Exception e) {
			CnCLogger.Log.e("failed removing segments", e);
        }
    }

    @Override
    public boolean downloaderUpdateSegment(Context aContext, IEngVirtuosoFileSegment aFileFragment)
    {
        // The markedComplete flag set by markComplete is consumed here, so a type 2 segment raises
        // the video completed count only on its first update after completion. The row is then
        // written with all of its download-state fields.
        if (aFileFragment.isMarkedComplete()) {
            aFileFragment.setMarkedComplete(false);

            if (aFileFragment.getType() == 2) {
                segmentedState.completedVideoFragments.getAndIncrement();
            }
        }
        return aFileFragment.update(aContext, false);

    }

    @Override
    public int getCompletedCount(Context aContext) {
        if (null == aContext) {
            throw new IllegalArgumentException("Invalid Context");
        }
        return countCompleted(aContext.getContentResolver());
    }

    /**
     * Returns the in-memory completed counter. The resolver is only checked for null and is not
     * queried.
     */
    int countCompleted(ContentResolver aCr) {
        if (null == aCr) {
            throw new IllegalArgumentException("Invalid cr");
        }
        return segmentedState.completedFragments.get();
    }
	
	/**
	 * Paging state for the download segment provider. lastSegmentId is the highest id already
	 * handed out, pendingSegments holds the current page not yet returned, and cursor stays open
	 * until the next refresh or finalize.
	 */
	int lastSegmentId = 0;
    List<IEngVirtuosoFileSegment> pendingSegments = null;
	Cursor cursor = null;

    /**
     * Loads the next page of up to downloadCacheSize rows that are non-raw, pending, not at status
     * 10 and have ids above lastSegmentId, ordered by id. The LIMIT clause is carried in the
     * sort-order argument of query. Ids listed in aLoadedIds are skipped, and query errors leave
     * the page empty.
     */
    private void refreshCursor(Context aContext, Set<Integer> aLoadedIds) {
        closeCursor();
        if (null == aContext) {
            throw new IllegalArgumentException("Invalid Context");
        }
        ContentResolver cr = aContext.getContentResolver();
        // The page should be drained before a refresh. Leftover entries are logged and then
        // cleared.
        if (pendingSegments.size() > 0) {
            CnCLogger.Log.d("ERROR ERROR ERROR Download Cache should be empty!!!!!!!!!! ");
        }
        pendingSegments.clear();
        try
        {
            String selection = "_id ASC LIMIT 0, " + downloadCacheSize;
            String filter = "isRaw=0 AND errorType<>10 AND pending=1 AND _id>" + lastSegmentId;
            cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) +"/parent/" + uuid), null, filter, null, selection);
            if ((null != cursor) && cursor.moveToFirst()) {
                do {
                    IEngVirtuosoFileSegment frag = new CachedSegment(cursor, this);
                    if (aLoadedIds.contains(frag.getId())) {
                        CnCLogger.Log.w("segment : "+frag.getId()+" for ["+uuid+"] already loaded!! discarding...");
                    }
                    else {
                        pendingSegments.add(frag);
                    }
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            CnCLogger.Log.e("problem refreshCursor for ["+uuid+"]", e);
        }
    }

	private void closeCursor()
	{
		if (cursor != null)
		{
            if (!cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
		}
	}

	/**
	 * Page size for refreshCursor and the initial capacity of pendingSegments. It is read once,
	 * when the class loads.
	 */
	private static final int downloadCacheSize = DownloadSpec.Instance().getDownloadCacheSize();

    @Override
    public void initDownloadSegmentProvider() {
        CnCLogger.Log.d(" INITIALIZING SEGMENT PROVIDER");
        // Resets paging to the first row. An existing pendingSegments list is kept together with
        // its contents.
        lastSegmentId = 0;
        if (pendingSegments == null) {
            pendingSegments = new ArrayList<IEngVirtuosoFileSegment>(downloadCacheSize);
        }
    }
    
	@Override
	public void finalizeDownloadSegmentProvider()
	{
		// Closes the page cursor and drops the list. getNextDownloadSegment recreates the list if
		// it is called again, but lastSegmentId is not reset here.
		closeCursor();
        if (pendingSegments != null) {
            pendingSegments.clear();
            pendingSegments=null;
        }
	}

    /**
     * Retrieves a segment to download...
     * @param aContext for DB access etc...
     * @return IEngVirtuosoFileSegment or null in case of no more segment(s) to process...
     */
    @Override
    synchronized public IEngVirtuosoFileSegment getNextDownloadSegment(Context aContext) {
        // Passes an empty id set, so no loaded row is skipped.
        return getNextDownloadSegment(aContext, new HashSet<Integer>());
    }

    /**
     * Retrieves a segment to download...
     * @param aContext for DB access etc...
     * @param aLoadedIds ids of segments that are already loaded and must be skipped
     * @return IEngVirtuosoFileSegment or null in case of no more segment(s) to process...
     */
    @Override
    synchronized public IEngVirtuosoFileSegment getNextDownloadSegment(Context aContext, Set<Integer> aLoadedIds) {

        // Refills the page only when it is empty, then hands out rows in ascending id order. Each
        // returned id is stored in lastSegmentId so the next refresh starts after it, and null is
        // returned once a refresh finds nothing. Both overloads are synchronized, so two callers
        // cannot remove the same list entry.
        if ((pendingSegments == null) || (pendingSegments.isEmpty())) {
            if (pendingSegments==null) {
                pendingSegments = new ArrayList<IEngVirtuosoFileSegment>(downloadCacheSize);
            }
            refreshCursor(aContext, aLoadedIds);
        }

        IEngVirtuosoFileSegment segment = null;

        if (!pendingSegments.isEmpty()) {
            segment = pendingSegments.remove(0);
            // Ids should rise because pages are ordered by _id and start after lastSegmentId.
            if (lastSegmentId>segment.getId()) { // should not happen...
                CnCLogger.Log.d("ERROR ERROR ERROR NEXT ID shoudl BE GREATER !!!!!!!!!! ");
            }
            lastSegmentId = segment.getId();
            CnCLogger.Log.v("Sending Segment with ID [" + lastSegmentId + "]");
        }

        return segment;
    }
	
	/**
	 * Pages through every pending row of this asset, raw or not, 1000 rows per query, with the
	 * offset and count placed in the sort argument, until a page comes back empty. For example,
	 * 2500 pending rows need queries at offsets 0, 1000, 2000 and 3000, and the last of these
	 * returns none.
	 */
	@Override
    public List<IEngVirtuosoFileSegment> pendingFragments(Context aContext) {
        if (null == aContext) {
            throw new IllegalArgumentException("Invalid Context");
        }
        List <IEngVirtuosoFileSegment> fragments = new ArrayList <IEngVirtuosoFileSegment>(); 
        int startRow = 0;
        int offsetSize = 1000;
        Cursor c = null;
        ContentResolver cr = aContext.getContentResolver();
        try
        {
            String selection = "_id ASC LIMIT "+ startRow + ", " + offsetSize;
            String filter = "pending=1";
            c = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) +"/parent/"+
                    uuid), null, filter, null, selection);
            while ((null != c) && (c.getCount() > 0)) {
                CnCLogger.Log.i("retrieving paged fragment results: [" + c.getCount() + ", " + startRow + ", " + offsetSize + "]");
                if (c.moveToFirst()) {
                    do {
                        fragments.add(new CachedSegment(c, this));
                    } while (c.moveToNext());
                }
                startRow += offsetSize;
                selection = "_id ASC LIMIT "+ startRow + ", " + offsetSize;
                c.close();
                c = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) +"/parent/"+
                        uuid), null, filter, null, selection);
            }
        }
        catch (Exception e) {
            CnCLogger.Log.e("problem retrieving fragments for ["+uuid+"]", e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return fragments;
	
	}

    @Override
    public int addSegments(List<String> aFragmentUrls) {
        // Uses the shared VirtuosoContentBox context, then zeroes the cached weight so weightOf
        // recomputes 1/totalFragments with the new total.
        int itemsAdded = addSegments(VirtuosoContentBox.context, aFragmentUrls);
        segmentedState.weight.setAndGet(0);
        return itemsAdded;
    }

    @Override
    public List<ISegment> getSegments() {
        return getSegments(VirtuosoContentBox.context);
    }

    @Override
    public List<ISegment> getAllSegments(Context aContext) {
        // No selection is passed, so raw manifest rows are included alongside media rows.
        return queryFragments(aContext, null, null);
    }

    /**
     * Same offset paging as pendingFragments, with a caller-supplied selection and arguments. Each
     * row becomes a CachedSegment bound to this asset. Query errors are logged, and the rows
     * gathered so far are returned.
     */
    public List<ISegment> queryFragments(Context aContext, String aFilterString, String[] aFilterStringArgs) {

        if (null == aContext) {
            throw new IllegalArgumentException("Invalid Context");
        }
        List <ISegment> fragments = new ArrayList <ISegment>();
        int startRow = 0;
        int offsetSize = 1000;
        Cursor c = null;
        ContentResolver cr = aContext.getContentResolver();
        try
        {
            String selection = "_id ASC LIMIT "+ startRow + ", " + offsetSize;
            c = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) +"/parent/"+
                    uuid), null, aFilterString, aFilterStringArgs, selection);
            while ((null != c) && (c.getCount() > 0)) {
                CnCLogger.Log.i("retrieving paged fragment results: [" + c.getCount() + ", " + startRow + ", " + offsetSize + "]");
                if (c.moveToFirst()) {
                    do {
                        fragments.add(new CachedSegment(c, this));
                    } while (c.moveToNext());
                }
                startRow += offsetSize;
                selection = "_id ASC LIMIT "+ startRow + ", " + offsetSize;
                c.close();
                c = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) +"/parent/"+
                        uuid), null, aFilterString, aFilterStringArgs, selection);
            }
        }
        catch (Exception e) {
            CnCLogger.Log.e("problem retrieving fragments for ["+uuid+"]", e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return fragments;
    }

    @Override
    public List<ISegment> getSegments(Context aContext) {
        // isRaw=0 keeps only the downloadable media rows, leaving out raw manifest structure.
        return queryFragments(aContext, "isRaw=0", null);
    }

    public List<ISegment> getVideoSegments(Context aContext) {
        // Selects fileType 7 rows, the type populateFromMpd gives license descriptors.
        // fetchLicenses and hasLicenses count keys over this list.
        return getSegmentsForTypes(aContext, "7", null);
    }

    @Override
    public List<ISegment> getSegmentsForTypes(Context aContext, String aType, String aSubType) {
        // Builds a parameterized selection from whichever of type and subtype are non-empty. Both
        // empty is rejected with IllegalArgumentException.
        if (TextUtils.isEmpty(aType) && TextUtils.isEmpty(aSubType)) {
            throw new IllegalArgumentException("Invalid types");
        }
        String filter;
        String[] sub;
        if (!TextUtils.isEmpty(aType) && !TextUtils.isEmpty(aSubType)) {
            filter = "fileType=? AND fileSubtype=?";
            sub = new String[] {aType, aSubType};
        }
        else if (!TextUtils.isEmpty(aType)) {
            filter = "fileType=?";
            sub = new String[] {aType};
        }
        else {
            filter = "fileSubtype=?";
            sub = new String[] {aSubType};
        }
        return queryFragments(aContext, filter, sub);
    }

    @Override
    public List<ISegment> getSegmentsForTypes(Context aContext, int aType, String aSubtype) {
        // Converts the int type to its decimal string and delegates to the string overload.
        return getSegmentsForTypes(aContext, ""+aType, aSubtype);
    }

    /**
     * Cached view of a segment row of this asset
     */
    private static class CachedSegment implements IEngVirtuosoFileSegment
    {

        /**
         * Snapshot of one segment row, plus references to parts of the parent asset. Field changes
         * stay in memory until update writes them back by id.
         */
        String parentUuid;
        String filePath;
        String remotePath;
        int id;
        double expectedSize;
        double contentLength;
        double currentSize;
        boolean pending;
        long completionTime;
        int duration;
        boolean encryptionSegment;
        String encryptData;
        String encryptMethod;
        int statusCode;
        String customHeaders;
        int downloadStatus;
        boolean rawDataSegment;
        String rawTag;
        String rawData;
        String rawAttribs;
        int rawId;
        int rawParent;
        int segmentType;
        String subtype;
        boolean markedComplete;
        String mimeType;
        /**
         * This segment's share already added to the parent's ongoingFraction. It is persisted as
         * raw long bits, so a reloaded segment adds only the difference on its next change.
         */
        Double lastPercentContribution;
		String localBaseDir;
		String clientAuthority;
        /**
         * Shared with the parent asset, so setCurrentSize and markComplete change the parent's
         * size, completed count and ongoing fraction directly.
         */
        SegmentedFileState parentState;
		CommonUtil.AtomicDouble parentCurrentSize;

        /**
         * Defaults are set first and then overwritten from the cursor. The parent's uuid, base
         * dir, authority and state are captured at construction, so a later change to the parent's
         * base dir is not seen by this segment.
         */
        CachedSegment(Cursor cursor, VirtuosoSegmentedFile virtuosoFile)
        {
            filePath = null;
            remotePath = null;
            id = -1;
            expectedSize = -1;
            contentLength = -1;
            currentSize = 0;
            pending = false;
            completionTime = -1;
            duration = 0;
            encryptionSegment = false;
            encryptData = null;
            encryptMethod = null;
            statusCode = 0;
            downloadStatus = 0;
            markedComplete = false;
            lastPercentContribution = new Double(0.0);
            parentUuid = virtuosoFile.getUuid();
			localBaseDir = virtuosoFile.getLocalBaseDir();
			clientAuthority = virtuosoFile.clientProviderAuth();
			parentState = virtuosoFile.segmentedState;
			parentCurrentSize = virtuosoFile.currentSize;

            remotePath = cursor.getString(cursor.getColumnIndex("assetUrl"));
            filePath = cursor.getString(cursor.getColumnIndex("filePath"));
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            expectedSize = cursor.getLong(cursor.getColumnIndex("expectedSize"));
            contentLength = cursor.getLong(cursor.getColumnIndex("contentLength"));
            currentSize = cursor.getLong(cursor.getColumnIndex("currentSize"));
            downloadStatus = (int)cursor.getLong(cursor.getColumnIndex("errorType"));
            pending = cursor.getShort(cursor.getColumnIndex("pending")) == 1;
            duration = cursor.getInt(cursor.getColumnIndex("duration"));
            encryptionSegment = cursor.getShort(cursor.getColumnIndex("enc_fragment")) == 1;
            encryptData = cursor.getString(cursor.getColumnIndex("enc_data"));
            encryptMethod = cursor.getString(cursor.getColumnIndex("enc_method"));
            customHeaders = cursor.getString(cursor.getColumnIndex("customHeaders"));
            statusCode = cursor.getInt(cursor.getColumnIndex("httpStatusCode"));
            rawDataSegment = cursor.getShort(cursor.getColumnIndex("isRaw")) == 1;
            rawTag = cursor.getString(cursor.getColumnIndex("rawTag"));
            rawData = cursor.getString(cursor.getColumnIndex("rawData"));
            segmentType = cursor.getInt(cursor.getColumnIndex("fileType"));
            subtype = cursor.getString(cursor.getColumnIndex("fileSubtype"));
            mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
            rawAttribs = cursor.getString(cursor.getColumnIndex("rawAttribs"));
            rawId = cursor.getInt(cursor.getColumnIndex("rawId"));
            rawParent = cursor.getInt(cursor.getColumnIndex("rawParent"));
			// Restores the contribution from raw bits, mirroring updatevalues.
			lastPercentContribution = Double.longBitsToDouble(cursor.getLong(cursor.getColumnIndex("lastPercentContribution")));
        }

        @Override
        public void setMarkedComplete(boolean markedComplete) {
            this.markedComplete = markedComplete;
        }

        @Override
        public boolean isMarkedComplete() {
            return markedComplete;
        }

        @Override
        public void setRemotePath(String remotePath) {
            this.remotePath = remotePath;
        }

        @Override
        public int getId()
        {
            return id;
        }
        @Override
        public int getDuration()
        {
            return duration;
        }
        @Override
        public String getFilePath()
        {
            // Returns the path only when PermissionManager.canPlay reports 1 for the parent asset,
            // and null otherwise. internalFilePath returns the stored path without that check.
            int canPlay = new PermissionManager().canPlay(CommonUtil.getApplicationContext(), clientAuthority, parentUuid);
            if (canPlay != 1) {
                return null;
            }
            return filePath;
        }
        @Override
        public String getRemotePath()
        {
            return remotePath;
        }
        @Override
        public double getExpectedSize()
        {
            return expectedSize;
        }
        @Override
        public double getCurrentSize()
        {
			// With a file path, the size is re-read from disk on every call and cached in
			// currentSize; File.length returns 0 for a missing file. Without a path, the stored
			// value is returned.
			if (TextUtils.isEmpty(filePath)) {
				return currentSize;
			}
			else {
				// this caches the value; missing files get set to 0 in this case
				currentSize = new java.io.File(filePath).length(); // rather that query database again
			}
            return currentSize;
        }
        @Override
        public boolean isPending()
        {
            return pending;
        }
        @Override
        public int getDownloadStatus()
        {
            return downloadStatus;
        }
        @Override
        public int getType()
        {
            return segmentType;
        }
        @Override
        public String getSubtype()
        {
            // Returns the part before the TEMPLATED_CNC_SUBFOLDER tag. For example,
            // 0/audio-enTEMPLATED_CNC_SUBFOLDERseg gives 0/audio-en here, 0/audio-en/seg from
            // fullSubtype and seg from getTemplatedSubtypeSub.
            String[] subtypes = splitSubtype();
            if(subtypes.length > 0){
                return subtypes[0];
            }
            else{
                return subtype;
            }
        }
        /**
         * Joins the two parts with a slash, so templated subfolders become nested directories. One
         * part gives that part alone, and an empty subtype gives null, which buildFilePath treats
         * as having no subfolder.
         */
        public String fullSubtype()
        {
            String[]subtypes = splitSubtype();
            if(subtypes.length > 1){
                return subtypes[0]+"/"+subtypes[1];
            }
            else if(subtypes.length > 0){
                return subtypes[0];
            }
            else{
                return null;
            }
        }

        @Override
        public String getTemplatedSubtypeSub(){
            String[] sfolders = splitSubtype();
            if(sfolders.length > 1){
                return sfolders[1];
            }
            return "";
        }

        /**
         * String.split drops trailing empty strings, so a subtype ending in the tag yields a
         * single part. A null or empty subtype yields an empty array.
         */
        String[] splitSubtype() {
            String [] folders = new String[0];
            if(!TextUtils.isEmpty(subtype)){
                folders = subtype.split(getTemplatedSubtypeSubTag());
            }
            return folders;
        }

        @Override
        public String getTemplatedSubtypeSubTag() {
            return "TEMPLATED_CNC_SUBFOLDER";
        }

        /**
         * Gets the percent fraction weighting this segment has in the context of the overall file size.
         * @return double percentage representation of this segments relative size in the overall file.
         */
        @Override
        public double percentWeighting() {
            // Same per-segment weight the parent reports, computed from the shared state.
            return VirtuosoSegmentedFile.weightOf(parentState);
        }

        /**
         * Weighted share of the parent: the segment's own fraction, currentSize over expectedSize,
         * times the per-segment weight 1/totalFragments. For example, 50 of 100 bytes with 200
         * fragments gives 0.5 * 0.005 = 0.0025. storedWeightOf is read here only for logging.
         */
        @Override
        public double FractionCompleteOfParent() {
            // calculate the fraction complete of the parent

            double onePercentOfEntireFile;
            double segmentRawFraction;
            double segmentWeightedFraction;
            double segmentWeight;


            segmentRawFraction = fractionOfSegment();
            segmentWeight = VirtuosoSegmentedFile.weightOf(parentState);
            onePercentOfEntireFile = VirtuosoSegmentedFile.storedWeightOf(parentState);

            CnCLogger.Log.v("Segment " + this.getId() + " Calculating fraction complete for Parent: segmentWeight = " + segmentWeight);
            CnCLogger.Log.v("Segment " + this.getId() + " Calculating fraction complete for Parent: mCurrentSize = " + currentSize);
            CnCLogger.Log.v("Segment " + this.getId() + " Calculating fraction complete for Parent: mExpectedSize = " + expectedSize);
            CnCLogger.Log.v("Segment " + this.getId() + " Calculating fraction complete for Parent: 1 % of segment = " + onePercentOfEntireFile);
            CnCLogger.Log.v("Segment " + this.getId() + " Calculating fraction complete for Parent: fraction of segment = " + segmentRawFraction);

            segmentWeightedFraction =  segmentRawFraction * segmentWeight;
            CnCLogger.Log.v("Segment " + this.getId() + " Calculating fraction complete for Parent: fraction of parent = " + segmentWeightedFraction);

            return segmentWeightedFraction;
        }

        private double fractionOfSegment() {
            // An unknown or zero expected size contributes nothing, rather than dividing by zero.
            return (expectedSize <= 0) ? 0: (currentSize / expectedSize);
        }


        @Override
        public void setType(int aType)
        {
            segmentType = aType;
        }
        @Override
        public void setSubtype(String aSubtype)
        {
            subtype = aSubtype;
        }
        @Override
        public void setExpectedSize(double aSize)
        {
            expectedSize= aSize;
        }
        @Override
        public void setCurrentSize(double aSize)
        {
            // Applies only the change in size to the parent's shared currentSize, clamping the
            // parent at 0, then refreshes this segment's contribution. For example, going from 300
            // to 500 bytes adds 200 to the parent.
            double delta = aSize - currentSize;

            // keep the parent size from going negative
            if (parentCurrentSize.addAndGet(delta) < 0) {
                parentCurrentSize.set(0);
            }

            currentSize= aSize;

            applyContribution();
        }

        /**
         * Adds the difference between the new weighted fraction and the last recorded one to the
         * parent's ongoingFraction, then records the new value, so each update adds only the
         * change. For example, contributions of 0.001 and then 0.0025 add 0.0015 on the second
         * call.
         */
        private void applyContribution(){
            double currentFOC = FractionCompleteOfParent();
            CnCLogger.Log.v("Current Percentage contributed by segment "+this.id+" is "+lastPercentContribution);
            CnCLogger.Log.v("Current Fraction of Parent upd by segment "+this.id+" is "+currentFOC);
            double diff = currentFOC - lastPercentContribution;
            CnCLogger.Log.v("new contribution %  to Parent  by segment "+this.id+" is "+diff);
            //added the new difference as delta
            lastPercentContribution = lastPercentContribution + diff;
            CnCLogger.Log.v("CNew Calc Percentage contributed by segment "+this.id+" is "+ lastPercentContribution);

            CnCLogger.Log.v("applying new contribution to ongoing");
            double og = parentState.ongoingFraction.addAndGet(diff);
            CnCLogger.Log.v("Current Ongoing Fraction = "+og);

        }

        @Override
        public void setPending(boolean aPending)
        {
            pending = aPending;
        }
        @Override
        public void setDownloadStatus(int aStatus)
        {
            downloadStatus = aStatus;
        }

        @Override
        public void setMimeType(String aMimeType) {
            mimeType = aMimeType;
        }


        @Override
        public String getMimeType()
        {
            return mimeType;
        }

		@Override
		public ContentValues updatevalues(boolean includeOnlyFieldsWhichCanBeSet)
        {
            // With the flag set, only the URL and custom headers are written, which is the form
            // updateSegment uses. Otherwise every download-state column is written, and
            // completeTime is written only once it has been set above 1.
            ContentValues values = new ContentValues();

            if(includeOnlyFieldsWhichCanBeSet) {
                values.put("assetUrl", remotePath);
                values.put("customHeaders", customHeaders);
            }else {
                values.put("currentSize", currentSize);
                values.put("expectedSize", expectedSize);
                values.put("contentLength", contentLength);
                values.put("errorType", downloadStatus);
                values.put("httpStatusCode", statusCode);
                values.put("filePath", filePath);
                values.put("pending", pending ? 1 : 0);
                values.put("fileType", segmentType);
                values.put("fileSubtype", subtype);
                values.put("mimeType", mimeType);
                values.put("lastPercentContribution", Double.doubleToRawLongBits(lastPercentContribution));
                if (completionTime > 1) {
                    values.put("completeTime", completionTime);
                }
            }
            return values;
        }


        @Override
        public void markComplete() {

            // Stamps completion in seconds since the epoch, sets status 10 and clears pending.
            // When an expected size is known, including 0, currentSize jumps to it without
            // adjusting the parent's size; only the completed counter and the ongoing fraction
            // move. markedComplete waits for downloaderUpdateSegment to consume it.
            completionTime = System.currentTimeMillis() / 1000;
            downloadStatus = 10;
            pending = false;
            markedComplete = true;
            if (expectedSize > -1) {
                currentSize = expectedSize; // assume 100% since size complete
            }
            parentState.completedFragments.incrementAndGet();
            applyContribution();
        }

        @Override
        public boolean saveOnCompleteMessage(Context aContext) {
            CnCLogger.Log.v("Save on Segment complete");
            return update(aContext, false);
        }


        @Override
        public boolean update(Context aContext, boolean includeOnlyFieldsWhichCanBeSet)
        {
            // Writes the chosen values to this segment's row by id and reports whether any row
            // changed. Provider errors are logged and reported as false.
            if (null == aContext) {
                throw new IllegalArgumentException("Invalid Context");
            }
            ContentResolver cr = aContext.getContentResolver();
            int dbModify = 0;
            try {
                dbModify = cr.update(ContentUris.withAppendedId(FileSegment.SegmentColumns.CONTENT_URI(clientAuthority), id), updatevalues(includeOnlyFieldsWhichCanBeSet), null, null);
                CnCLogger.Log.dev("updated records " + dbModify);
            } catch (Exception e) {
                CnCLogger.Log.e("failed updating fragment", e);
            }
            return dbModify > 0;
        }

        @Override
        public void setFilePath(String aPath)
        {
            filePath = aPath;
        }


        /**
         * Files are downloaded to the /subtype(URL) level.
         * On encryption segments the file name is set to key[id].key.
         */
        @Override
        public void generateFilePath() {
            // Builds the path from the remote URL, the full subtype folder and the id. An
            // encryption segment keeps the folder but is named key<id>.key; for example, id 12 in
            // folder B/0/ becomes B/0/key12.key.
            String generated = buildFilePath(remotePath, fullSubtype(), id);
            if (encryptionSegment) {
				generated = generated.substring(0, generated.lastIndexOf("/")) + "/key" + id + ".key";
            }
            setFilePath(generated);
        }
        
        private String buildFilePath(String url, String fileType, int id)
        {
        	// The path is localBaseDir, then the subtype folder (created when absent), then the id
        	// and file name from the URL path. For example, base B, subtype 0/video and a URL path
        	// /v/seg5.m4s with id 12 give B0/video/12-seg5.m4s. A path ending in a slash gives
        	// 12.ts, and a malformed URL returns null.
        	if (TextUtils.isEmpty(url)) {
                return null;
            }
            try
            {
                StringBuilder out = new StringBuilder();
                out.append(localBaseDir);
                if(fileType != null){
                    out.append(fileType + "/");
                    java.io.File dir = new java.io.File(out.toString());
                    if(!dir.exists()){
                        CnCLogger.Log.d("Creating directory: "+ out.toString());
                        try{
                            dir.mkdirs();
                        }
                        catch (SecurityException caughtException){
                            CnCLogger.Log.d("This exception has been handled gracefully.  Logging for tracking purposes.", caughtException);
                        }
                    }
                }
                URL urlStr = new URL(url);
                String furl = urlStr.getPath();
                // lastIndexOf gives -1 when there is no slash, so idx is never below 0 and the
                // whole path becomes the file name.
                int idx = furl.lastIndexOf("/") + 1;
                String fn = null;
                if (idx >= 0) {
                    fn = furl.substring(idx);
                }

                if (!TextUtils.isEmpty(fn)) {
                    out.append(id + "-" + fn);
                } else {
                    out.append(id);
                    out.append(".ts");
                }

                return out.toString();

            } catch (Exception e) {
                CnCLogger.Log.d("This exception was eaten with no action.  Logging for tracking purposes.", e);
            }

            return null;
        }


        @Override
        public boolean isEncryptionSegment()
        {
            return encryptionSegment;
        }
        @Override
        public String encryptData()
        {
            return encryptData;
        }
        @Override
        public String encryptMethod()
        {
            return encryptMethod;
        }

		@Override
		public String internalFilePath()
		{
			return filePath;
		}
		
		@Override
		public void setCustomHeaders(Bundle aHeaders) {
			// Headers are stored as a JSON string under the key headers and converted back into a
			// Bundle on read.
			customHeaders = CommonUtil.bundleToJsonString(aHeaders, "headers");
		}
		
		@Override
		public Bundle getCustomHeaders() {
			return CommonUtil.jsonStringToBundle(customHeaders, "headers");
		}

        @Override
        public int getLastStatusCode() {
            return statusCode;
        }
        @Override
        public void setStatusCode(int aStatus) {
            statusCode = aStatus;
        }

        @Override
        public double getContentLength() {
            return contentLength;
        }

        @Override
        public void setContentLength(double aContentLength) {
            contentLength = aContentLength;
        }
		
        @Override
        public String getParentUuid() {
            return parentUuid;
        }

        @Override
        public boolean isRawDataSegment() {
            return rawDataSegment;
        }

        @Override
        public String getRawTag() {
            return rawTag;
        }

        @Override
        public String getRawData() {
            return rawData;
        }

        @Override
        public int getRawParent() {
            return rawParent;
        }

        @Override
        public int getRawId() {
            return rawId;
        }

        @Override
        public String getRawAttribs() {
            return rawAttribs;
        }

    }

    /**
     * Rebuild the path of this asset.
     */
    @Override
    public void regenerateFilePath(ContentResolver cr, String clientProvider, Context context) {
        // Recomputes the base directory through VirtuosoContentBox and stores it unnormalized.
        // getLocalBaseDir adds the trailing slash on its next read.
        setLocalBaseDir(VirtuosoContentBox.generateLocalBaseDir(this, cr, clientProvider, context));
    }

    /**
     * Gets the playlist file for this asset
     */
    @Override
    public URL getPlaylist() throws MalformedURLException {
        // Returns null when canPlay does not report 1, and also when the HTTP service base is
        // null. Otherwise it builds the playlist for the reported file type and returns its URL.
        int canPlay = new PermissionManager().canPlay(CommonUtil.getApplicationContext(), clientProviderAuth(), uuid);
        if (canPlay != 1) {
            return null;
        }
        URL url = null;
        String httpBase = VirtuosoContentBox.httpServiceBase();
        if (null == httpBase) {
            CnCLogger.Log.w("getPlaylist(): http service base is null");
        }
        else {
            String path = createPlaylist(httpBase);
            url = new URL(path);
        }
        return url;
    }

    /**
     * In-memory description of one segment row before insertion. rawFlag marks manifest structure
     * stored for re-rendering rather than downloading. pendingErrorFlag marks a license descriptor
     * whose key was fetched while populating, which buildFragmentValues then inserts at status 10.
     */
    private static class FragmentDescriptor {
        String url;
        long duration;
        boolean encryptedFlag;
        String encryptMethod;
        String encryptData;
        boolean rawFlag;
        String rawTag;
        String rawData;
        int fileType;
        String fileSubtype;
        String rawAttribs;
        int rawParent;
        /**
         * rawId is the descriptor's index in the MPD list and rawParent is the index of its
         * enclosing element, so stored raw rows form a tree rooted at index 0. License descriptors
         * use rawId -1.
         */
        int rawId;
        boolean pendingErrorFlag;

        FragmentDescriptor() {
            rawFlag = false;
            pendingErrorFlag = false;
        }
    }

    /**
     *
     * @param aManifest the m3u8 manifest
     * @param aVideoBitrate the bit rate for the video
     * @param aCodecs the codecs value
     */
    @Override
    public void populate(IHlsManifest aManifest, int aVideoBitrate, String aCodecs) {
        // Turns one HLS media playlist into descriptors. Each element yields its raw tag rows
        // first, then a key descriptor whenever the encryption info changes, then the media
        // segment itself. Every descriptor takes the playlist's index as fileType and its id as
        // subtype.
        CnCLogger.Log.d("AssetUuid: " + getUuid().toString()+" populate HLS");
        bitRate = aVideoBitrate;
        codecs = aCodecs;
        String prefix = "";

        HlsManifestAdapter hma = (HlsManifestAdapter) aManifest;
        targetDuration = hma.getTargetDuration();

        if (null != hma.url) {
            String url = hma.url.toString();
            // prefix is the playlist URL up to its last slash and is used to resolve relative
            // segment and key URIs.
            prefix = url.substring(0, url.lastIndexOf("/"));
        }
        playbackManifest = hma.getRawManifest();

        List<Element> elements = ((HlsManifestAdapter) aManifest).getElements();
        List<FragmentDescriptor>fragments = new ArrayList<FragmentDescriptor>();
        String fragBase;
        float duration = 0f;
        EncryptionInfo previousEI = null;
        for (Element frag : elements) {
            // add any raw data segments first
            if (frag.hasRawElements()) {
                for (Element raw : frag.rawElements()) {
                    FragmentDescriptor fd = new FragmentDescriptor();
                    fd.rawFlag = true;
                    fd.rawTag = raw.getTag();
                    fd.rawData = raw.getData();
                    fd.fileType = hma.getIndex();
                    fd.fileSubtype = hma.getId();

                    fragments.add(fd);
                    CnCLogger.Log.d("AssetUuid"+getUuid().toString()+" Raw Manifest Element : t[" + fd.rawTag + "] d[" + fd.rawData + "]");
                }
            }

            EncryptionInfo el = null;
            String _Eu = "";
            String _Em = "";
            if (frag.isEncrypted()) {
                CnCLogger.Log.d("AssetUuid"+getUuid().toString()+" Manifest Element is encrypted");
                el = frag.getEncryptionInfo();
                // A key descriptor is added only when the encryption info differs from the
                // previous one, so consecutive segments sharing a key produce a single key row.
                if ((null != el) && (!el.isEqual(previousEI))) {
                    previousEI = el;
                    _Em = el.getMethod();
                    String url = el.getURI().toString();
					String initVector = el.getExtra();
                    _Eu = resolveUrl(url, prefix);
                    
                    FragmentDescriptor fd = new FragmentDescriptor();
                    fd.url = _Eu;
                    fd.encryptMethod = _Em;
					fd.encryptData = initVector;
                    fd.encryptedFlag = true;
                    fd.fileType = hma.getIndex();
                    fd.fileSubtype = hma.getId();
                    fragments.add(fd);

                }
            }
            URI u = frag.getURI();
            float d = frag.getFloatDuration();
            String title = frag.getTitle();
            CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " Manifest Element : u[" + u + "] d[" +d+"] ei:{u["+_Eu +"] m["+_Em+"]}"+" t[" + hma.getIndex() + "] s[" + hma.getId() + "]");
            fragBase = u.toString();
            if (!fragBase.startsWith("http")) {
                // A relative URI is joined to the prefix, with a slash added when neither side has
                // one. For example, prefix .../p and seg1.ts give .../p/seg1.ts.
                fragBase = prefix + ((!fragBase.startsWith("/") && !prefix.endsWith("/")) ? "/" :"") + fragBase;
            }

            FragmentDescriptor fd = new FragmentDescriptor();
            fd.url = fragBase;
            // Each row's duration is truncated to whole seconds, while the summed duration keeps
            // its fractions until the final cast. Only fileType 2 segments are added to the sum.
            fd.duration = (long)d;
            fd.fileType = hma.getIndex();
            fd.fileSubtype = hma.getId();
            if(fd.fileType == 2){
                duration += d;
            }
            if(!TextUtils.isEmpty(title)){
                fd.rawData = title;
            }

            fragments.add(fd);
        }

        Object userData = hma.getUserData();
        // The resolution is taken only for the variant playlist, recognized by an empty id, and
        // only from HlsPlaylistInfoAdapter user data.
        if (TextUtils.isEmpty(hma.getId()) && userData != null) {
        	if (userData instanceof HlsPlaylistInfoAdapter) {
	        	setResolutionFromString(((HlsPlaylistInfoAdapter)userData).getResolution());
        	}
        }
        // For example, 2000000 bits per second gives 250000 bytes per second, and 600 seconds of
        // type 2 segments give an expectedSize of 150000000.
        long byteRate = bitRate / 8;
        // Audio and subtitle playlists populate the same asset after the variant; they keep the
        // variant's totals.
        if (hma.getIndex() == 2) {
            this.duration = (long)duration;
            this.expectedSize = this.duration*byteRate;
        }
        CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " HLS TargetDuration: " + targetDuration + " , SummedDuration: " + this.duration);
        // The root manifest row is written before the segment rows, both through the shared
        // VirtuosoContentBox context.
        addRootManifest(VirtuosoContentBox.context, userData);
        this.addFragmentDescriptors(VirtuosoContentBox.context, fragments);
    }


    /**
     * Asks the chunk for its URL at the chosen bit rate. HSS descriptors carry no subtype, so
     * buildFilePath places them directly under the base directory.
     */
    private FragmentDescriptor buildHssFragment(Chunk chunk, long bitRate) {
        FragmentDescriptor fragmentDescriptor = new FragmentDescriptor();
        fragmentDescriptor.url = chunk.url(bitRate);
        fragmentDescriptor.duration = chunk.duration();
        fragmentDescriptor.fileType = chunk.getManifestType();
        CnCLogger.Log.d("Created HSS Fragment : " + fragmentDescriptor.url);
        return fragmentDescriptor;
    }


    /**
     * Populate the list of fragment descriptors with pieces from the HSS file
     * @param aManifest the manifest object
     * @param aVideoBitrate the video bit rate
     * @param aAudioBitrate the audio bit rate
     * @param codecs the codecs value
     */
    @Override
    public void populate(IHssManifest aManifest, int aVideoBitrate, int aAudioBitrate, String codecs) {
        // Chooses one quality level per stream: the highest bit rate not above the request, or
        // else the lowest positive one, while text always takes its highest level. It builds video
        // descriptors and interleaves audio and text among them. A manifest holding only the
        // chosen levels becomes the playback manifest, and the size is estimated from duration and
        // the chosen rates.
        bitRate = aVideoBitrate;
        audioBitRate = aAudioBitrate;
        this.codecs = codecs;

        List<FragmentDescriptor>fragments = new ArrayList<FragmentDescriptor>();
        HssManifestAdapter hma = (HssManifestAdapter) aManifest;
        targetDuration = hma.getDuration();
        // Duration in seconds is the manifest duration divided by its timescale. For example,
        // 6000000000 with a timescale of 10000000 is 600 seconds.
        long duration = targetDuration/hma.getTimescale();
        this.duration = duration;
        CnCLogger.Log.d("HSS TargetDuration: " + targetDuration + " , SummedDuration: " + duration);

        List<StreamIndex> streamIndices = ((HssManifestAdapter) aManifest).getStreamIndices();

        // separate out the audio, video and text streams, then merge them into the fragment list
        List<StreamIndex> videoStreamIndices = new LinkedList<StreamIndex>();
        List<QualityLevel> videoChosenQLs = new LinkedList<QualityLevel>();
        List<StreamIndex> audioStreamIndices = new LinkedList<StreamIndex>();
        List<QualityLevel> audioChosenQLs = new LinkedList<QualityLevel>();
        List<StreamIndex> textStreamIndices = new LinkedList<StreamIndex>();
        List<QualityLevel> textChosenQLs = new LinkedList<QualityLevel>();
        try {
            for (StreamIndex streamIndex : streamIndices) {
                if (streamIndex.type().equals("text")) {
                    textStreamIndices.add(streamIndex);

                    QualityLevel textHighest = null;
                    // use highest bitrate for text
                    for (QualityLevel texts : streamIndex.qualityLevels()) {
                        if (textHighest == null || texts.bitrate() > textHighest.bitrate()) {
                            textHighest = texts;
                        }
                    }
                    textChosenQLs.add(textHighest);
                } else if (streamIndex.type().equals("video")) {
                    videoStreamIndices.add(streamIndex);


                    List<QualityLevel> movs = streamIndex.qualityLevels();

                    QualityLevel vLowest = null;
                    QualityLevel vHighest = null;

                    for (QualityLevel videoAudios : movs) {

                        // For example, levels of 300k, 800k and 1500k with a request of 1000k
                        // choose 800k. A request of 200k matches none, so the lowest, 300k, is
                        // chosen. bitRate ends as the choice of the last video stream.
                        if ((vHighest == null || videoAudios.bitrate() > vHighest.bitrate()) && videoAudios.bitrate() <= aVideoBitrate) {
                            vHighest = videoAudios;
                        }
                        if (vLowest == null || videoAudios.bitrate() < vLowest.bitrate() || vLowest.bitrate() <= 0) {
                            vLowest = videoAudios;
                        }
                    }
                    if (vHighest == null && vLowest != null) {
                        videoChosenQLs.add(vLowest);
                        bitRate = vLowest.bitrate();
                    }else {
                        videoChosenQLs.add(vHighest);
                        bitRate = vHighest.bitrate();
                    }
                } else if (streamIndex.type().equals("audio")) {
                    audioStreamIndices.add(streamIndex);

                    List<QualityLevel> audios = streamIndex.qualityLevels();
                    QualityLevel aLowest = null;
                    QualityLevel aHighest = null;

                    for (QualityLevel videoAudios : audios) {
                        if ((aHighest == null || videoAudios.bitrate() > aHighest.bitrate()) && videoAudios.bitrate() <= aAudioBitrate) {
                            aHighest = videoAudios;
                        }

                        if (aLowest == null || videoAudios.bitrate() < aLowest.bitrate() || aLowest.bitrate() <= 0) {
                            aLowest = videoAudios;
                        }
                    }
                    if (aHighest == null && aLowest != null) {
                        audioChosenQLs.add(aLowest);
                        audioBitRate = aLowest.bitrate();
                    }else{
                        audioChosenQLs.add(aHighest);
                        audioBitRate = aHighest.bitrate();
                    }
                }
            }

            for (StreamIndex streamIndex : videoStreamIndices) {
                List<Chunk> movChunks = streamIndex.chunks();
                for (Chunk videoChunk : movChunks) {
                    // indexOf pairs each video stream with the quality level chosen at the same
                    // position in videoChosenQLs.
                    fragments.add(buildHssFragment(videoChunk, videoChosenQLs.get(videoStreamIndices.indexOf(streamIndex)).bitrate()));
                }
            }

            // Audio descriptors are inserted into the video list starting at index 0 and every
            // 2+loop positions after it; when the index passes the end, loop grows and insertion
            // restarts at index loop. For example, with V0 V1 V2 and audio A0 A1 A2 the list
            // becomes A0 V0 A1 V1 A2 V2. Text continues from the same index and loop.
            int startingIndex = 0;
            int loop=0;
            for (StreamIndex audioData : audioStreamIndices) {
                List<Chunk> audioChunks = audioData.chunks();
                for (Chunk audioChunk : audioChunks) {
                    FragmentDescriptor builtFragment = buildHssFragment(audioChunk, audioChosenQLs.get(audioStreamIndices.indexOf(audioData)).bitrate());
                    fragments.add(startingIndex, builtFragment);
                    startingIndex += 2+loop;
                    if (startingIndex > fragments.size()) {
                        loop++;
                        startingIndex = loop;
                    }
                }
            }

            for (StreamIndex streamIndex : textStreamIndices) {
                List<Chunk> textChunks = streamIndex.chunks();
                for (Chunk textChunk : textChunks) {
                    FragmentDescriptor builtFragment = buildHssFragment(textChunk, textChosenQLs.get(textStreamIndices.indexOf(streamIndex)).bitrate());
                    fragments.add(startingIndex, builtFragment);
                    startingIndex += 2+loop;
                    if (startingIndex > fragments.size()) {
                        loop++;
                        startingIndex = loop;
                    }
                }
            }


            for (FragmentDescriptor item : fragments) {
                CnCLogger.Log.d("" + item.fileType);
            }

            // The playback manifest is a clone of the top-level manifest. Each stream is added to
            // it cloned down to the single chosen quality level, re-indexed to 0, together with
            // all of its chunks and copies of the original protection entries.
            Manifest clonedManifest = hma.manifest.clone();
            List<Protection> copiedProtections = new LinkedList<Protection>();
            List<Protection> protections = hma.manifest.protection();
            if (!protections.isEmpty()) {
                for (Protection protection : protections) {
                    copiedProtections.add(protection.clone());
                }
            }
            List<StreamIndex> streamIndices1 = hma.manifest.streamIndices();

            for (StreamIndex streamIndex : streamIndices1) {
                StreamIndex clonedStreamIndex = streamIndex.clone();
                clonedStreamIndex.setNumberOfQualityLevels(1);

                if (streamIndex.type().equals("text")) {
                    QualityLevel textHighest = null;
                    // use highest bitrate for text
                    for (QualityLevel texts : streamIndex.qualityLevels()) {
                        if (textHighest == null || texts.bitrate() > textHighest.bitrate()) {
                            textHighest = texts;
                        }
                    }
                    QualityLevel clonedText = textHighest.clone();
                    clonedText.setIndex(0);
                    clonedStreamIndex.addQualityLevel(clonedText);
                    List<Chunk> chunks = streamIndex.chunks();
                    for (Chunk chunk : chunks) {
                        clonedStreamIndex.addChunk(chunk.clone());
                    }
                } else if (streamIndex.type().equals("video")) {
                    List<QualityLevel> movs = streamIndex.qualityLevels();

                    QualityLevel vLowest = null;
                    QualityLevel vHighest = null;

                    for (QualityLevel videoAudios : movs) {

                        if ((vHighest == null || videoAudios.bitrate() > vHighest.bitrate()) && videoAudios.bitrate() <= aVideoBitrate) {
                            vHighest = videoAudios;
                        }
                        if (vLowest == null || videoAudios.bitrate() < vLowest.bitrate() || vLowest.bitrate() <= 0) {
                            vLowest = videoAudios;
                        }
                    }
                    if (vHighest == null && vLowest != null) {
                        QualityLevel clonedAudio = vLowest.clone();
                        clonedAudio.setIndex(0);
                        clonedStreamIndex.addQualityLevel(clonedAudio);
                        // Video streams also take the chosen level's maximum width and height, so
                        // the regenerated manifest describes only the stored quality.
                        clonedStreamIndex.setMaxWidth(vLowest.maxWidth());
                        clonedStreamIndex.setMaxHeight(vLowest.maxHeight());
                    }else{
                        QualityLevel clonedVideo = vHighest.clone();
                        clonedVideo.setIndex(0);
                        clonedStreamIndex.addQualityLevel(clonedVideo);
                        clonedStreamIndex.setMaxWidth(vHighest.maxWidth());
                        clonedStreamIndex.setMaxHeight(vHighest.maxHeight());
                    }
                    List<Chunk> chunks = streamIndex.chunks();
                    for (Chunk chunk : chunks) {
                        clonedStreamIndex.addChunk(chunk.clone());
                    }
                } else if (streamIndex.type().equals("audio")) {
                    List<QualityLevel> audios = streamIndex.qualityLevels();
                    QualityLevel aLowest = null;
                    QualityLevel aHighest = null;

                    for (QualityLevel videoAudios : audios) {
                        if ((aHighest == null || videoAudios.bitrate() > aHighest.bitrate()) && videoAudios.bitrate() <= aAudioBitrate) {
                            aHighest = videoAudios;
                        }

                        if (aLowest == null || videoAudios.bitrate() < aLowest.bitrate() || aLowest.bitrate() <= 0) {
                            aLowest = videoAudios;
                        }
                    }
                    if (aHighest == null && aLowest != null) {
                        QualityLevel clonedAudio = aLowest.clone();
                        clonedAudio.setIndex(0);
                        clonedStreamIndex.addQualityLevel(clonedAudio);
                    } else {
                        QualityLevel clonedAudio = aHighest.clone();
                        clonedAudio.setIndex(0);
                        clonedStreamIndex.addQualityLevel(clonedAudio);
                    }
                    List<Chunk> chunks = streamIndex.chunks();
                    for (Chunk chunk : chunks) {
                        clonedStreamIndex.addChunk(chunk.clone());
                    }
                }
                clonedManifest.addStreamIndex(clonedStreamIndex);
            }



            for (Protection protection : copiedProtections){
                clonedManifest.addProtection(protection);
            }


            playbackManifest = clonedManifest.toString();
            CnCLogger.Log.d("Generated playback manifest: \n");
            for(String line: playbackManifest.toString().split("\n"))
            {
                CnCLogger.Log.d(this.getClass().getName(), line);
            }

            // For example, 600 seconds at 2000000 video and 128000 audio bits per second gives
            // 600*250000 + 600*16000 = 159600000 bytes.
            this.expectedSize = duration * (bitRate / 8) + duration * (audioBitRate / 8);

            // Descriptors are inserted only after the playback manifest is built, so a clone
            // failure aborts before any segment row is written.
            this.addFragmentDescriptors(VirtuosoContentBox.context, fragments);
        } catch (CloneNotSupportedException e) {
            CnCLogger.Log.e("Caught exception populating manifest.  Most likely this manifest is invalid.", e);
        }
    }
    
    /**
     * Leaves absolute http URLs alone and joins relative ones to the prefix with a single slash,
     * as populate does for segment URIs.
     */
    private String resolveUrl(String url, String prefix) {
    	String outUrl = url;
    	if ((null != outUrl) && !outUrl.startsWith("http")) {
    		outUrl = prefix + ((!outUrl.startsWith("/") && !prefix.endsWith("/")) ? "/" :"") + outUrl;
        }
    	return outUrl;
    }
    
    
    /**
     * Only reported types 6, 7 and 8 produce a playlist path. Any other type returns the empty
     * string, and new URL in getPlaylist then throws MalformedURLException.
     */
    private String createPlaylist(String aServer) {
        String localPath = "";
        int fileType = segmentedFileType();
        if (fileType == 6) {
            localPath = CommonUtil.createPlaylistFile(aServer, localBaseDir, clientProviderAuth(), getUuid(), 6);
        }
        else if (fileType == 7) {
        	localPath = CommonUtil.createPlaylistFile(aServer, localBaseDir, clientProviderAuth(), getUuid(), 7);
        }
        else if (fileType == 8) {
            localPath = CommonUtil.createPlaylistFile(aServer, localBaseDir, clientProviderAuth(), getUuid(), 8);
        }
        return localPath;
    }

    @Override
    public long getBitRate() {
        return bitRate;
    }

    @Override
    public long getAudioBitRate() {
        return audioBitRate;
    }

    @Override
    public String getPlaybackManifest() {
        return playbackManifest;
    }

    @Override
    public long getTargetDuration() {
        return targetDuration;
    }

    @Override
    public long getDuration()
    {
        return duration;
    }

    /**
     * Writes only the segment's URL and custom headers, leaving its download state in the database
     * untouched.
     */
    @Override
    public void updateSegment(Context aContext, ISegment segment) {
        ((IEngVirtuosoFileSegment) segment).update(aContext, true);
    }

    /**
     * Full asset row for updateAssetRecord. getExpectedSize may query segment rows when no video
     * fragment has completed yet. The ongoing fraction is stored as raw long bits so that
     * loadFromCursor can restore it exactly.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("assetId", getAssetId());
        values.put("currentSize", getCurrentSize());
        values.put("assetUrl", getAssetURL());
        values.put("description", getMetadata());
        values.put("firstPlayTime", getFirstPlayTime());
        values.put("endWindow", getEndWindow());
        values.put("startWindow", getStartWindow());
        values.put("eap", getEap());
        values.put("ead", getEad());
        values.put("customHeaders", customHeaderString());
        values.put("subscribed", subscribed());
        values.put("autoCreated", autoCreated());
        
        // segmented file specific data
        values.put("hlsdownloadEncryptionKeys", downloadEncryptionKeys());
        values.put("hlsVersion", version());
        values.put("playlistType", playlistType());
        values.put("hlsCodecs", codecs());
        values.put("errorType", getDownloadStatus());
        values.put("expectedSize", getExpectedSize());
        values.put("contentLength", getContentLength());
        values.put("filePath", getLocalBaseDir());
        values.put("uuid", getUuid());
        values.put("pending", isPending());
        values.put("contentType", getType());
        values.put("subContentType", subContentType);
        values.put("completeTime", getCompletionTime());
        values.put("feedUuid", feedUuid());
        values.put("clientAuthority", clientProviderAuth());
        // HLS DASH specific
        values.put("hlsFragmentCompletedCount", getTotalSegmentsComplete());
        values.put("hlsVideoFragmentCompletedCount", segmentedState.completedVideoFragments.get());
        values.put("hlsFragmentCount", getTotalSegments());
        values.put("hlsVideoFragmentCount", segmentedState.totalVideoFragments);
        values.put("bitrate", getBitRate());
        values.put("audio_bitrate", getAudioBitRate());
        values.put("manifest_string", getPlaybackManifest());
        values.put("targetDuration", getTargetDuration());
        values.put("durationSeconds", getDuration());
        values.put("errorCount", getErrorCount());
        values.put("hlsRetryCount", retryCount());
        values.put("httpStatusCode", getLastStatusCode());
        values.put("width", width);
        values.put("height", height);
        values.put("protected", contentProtected);
        values.put("unsupportedProtection", unsupportedProtection);
        values.put("protectionUuid", protectionUuid);
        values.put("hasAllLicenses", hasAllLicenses);
        values.put("segmentErrorCount", segmentedState.segmentErrorCount.get());
        values.put("downloadPermissionCode", downloadPermissionCode);
        values.put("downloadPermissionResponse", Common.Base64Serialization.serialize(permissionResponse));
        values.put("activePercentOfDownloads", segmentedState.ongoingFraction.rawLongBits());
        values.put("assetDownloadLimit", getAssetDownloadLimit());

        return values;
    }

    
    /**
     * Get file weighting of a segment of this asset.
     * This is a double weighting indicating the estimated fraction of the total
     * parent file size that one segment represents.
     * @return double representation of a segment's relative size in the
     * overall file.
     */
    @Override
    public double percentWeighting() {
        return weightOf(segmentedState);
    }

    /**
     * The per-segment weight is 1/totalFragments, cached in state.weight, and compareSetGet stores
     * it only while the weight is still 0. For example, 400 fragments give 0.0025. Zero fragments
     * give 0 without caching anything.
     */
    private static double weightOf(final SegmentedFileState segmentedState) {
        if (segmentedState.totalFragments == 0) {
            return 0;
        }
        double weight = segmentedState.weight.get();
        if (weight > 0) {
            return weight;
        }
        else {
            return segmentedState.weight.compareSetGet(0, 1d/(double)segmentedState.totalFragments);
        }
    }


    /**
     * A hundredth of the weight, cached once in storedWeight and not reset when segments are
     * added. For example, a weight of 0.0025 gives 0.000025.
     */
    private static double storedWeightOf(final SegmentedFileState segmentedState) {
        double storedWeight = segmentedState.storedWeight.get();
        if (storedWeight > 0) {
            return storedWeight;
        }
        if (segmentedState.totalFragments == 0) {
            return 0;
        }
        else {
            return segmentedState.storedWeight.setAndGet(weightOf(segmentedState)/100.0d);
        }
    }


    /**
     * Returns the sub folder path of an item relative to the base it shares with aCommonBase.
     * @param aCommonBase common base shared by items
     * @param aItem segments base url
     * @return the relative path after the common base if it exists
     */
    String relativeSubfolder(String aCommonBase, String aItem) {
        // Keeps the path parts of base that equal ref at the same position, removes that prefix
        // from ref, and returns what lies before the rest's last slash. For example, a/b/c/ and
        // a/b/v1/seg1.m4s share a/b/ and give v1. Equal inputs give the empty string, and an empty
        // base leaves ref whole.
        String base = aCommonBase;
        String ref = aItem;
        if (TextUtils.isEmpty(base)) {
            base = "";
        }
        if (TextUtils.isEmpty(ref)) {
            ref = "";
        }
        CnCLogger.Log.d("base: " + base);
        CnCLogger.Log.d("ref: " + ref);
        String longestCommon = "";
        if (!base.equals(ref)) {
            CnCLogger.Log.d("base and ref differ");
            // compare the two strings
            if (!TextUtils.isEmpty(base)) {
                String[] baSplit = base.split("/");
                String[] ifSplit = ref.split("/");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < baSplit.length && i < ifSplit.length; i++) {
                    if (baSplit[i].equals(ifSplit[i])) {
                        CnCLogger.Log.d("COMMON ELEMENTS [" + i + "]: b= "+baSplit[i] + ", r= "+ ifSplit[i]);
                        sb.append(baSplit[i]).append("/");
                    }
                }
                CnCLogger.Log.d("COMMON BASE: " + sb);
                base = sb.toString();
            }
            String diff = ref.replace(base, "");
            int last = diff.lastIndexOf("/");
            if (last > -1) {
                CnCLogger.Log.d("without_base [" + diff + "] has subfolder in path");
                longestCommon = diff.substring(0,diff.lastIndexOf("/"));
                CnCLogger.Log.d("subfolders: "+longestCommon);
            }
        }
        return longestCommon;
    }

    /**
     * Populates a MPD file into structured file segments and stores them for processing
     * @param aMpd the manifest file
     * @param aVideoBitrate the bit rate parameter for the video content
     * @param aAudioBitrate the bit rate parameter for the audio content
     * @param codecs codecs used in the stream
     */
    public void populateFromMpd(VirtuosoMediaPresentationDescription aMpd, int aVideoBitrate, int aAudioBitrate, String codecs)
    {
    	// Flattens the MPD into one descriptor list. Raw rows come first for the MPD, each period,
    	// adaptation set, representation, segment element and initialization, linked by rawId and
    	// rawParent, followed by media rows. License keys are fetched synchronously while
    	// building, and the media rows are split into video and other lists and interleaved at the
    	// end.
    	expectedSize = 0.0;
        if (null != aMpd)
        {
			long mpdMseconds = aMpd.presentationDuration;
        	long presentedMseconds = 0l;
            List<FragmentDescriptor> fragList = new ArrayList<FragmentDescriptor>();
            List<FragmentDescriptor> videoFrags = new ArrayList<FragmentDescriptor>();
            List<FragmentDescriptor> otherFrags = new ArrayList<FragmentDescriptor>(); // all other frags
            FragmentDescriptor topFrag = new FragmentDescriptor();
            topFrag.rawFlag = true;
            topFrag.encryptedFlag = false;
            topFrag.rawAttribs = aMpd.attributes;
            topFrag.rawData = aMpd.rawChildrenDataNoBaseUrl();
            topFrag.encryptData = aMpd.text;
            topFrag.rawTag = aMpd.name;
            // rawId is the index the descriptor takes in fragList, so children can point at it
            // through rawParent. The MPD root is index 0.
            topFrag.rawId = fragList.size();
            fragList.add(topFrag);
            long maxVideoBPS = 0;
            long maxAudioBPS = 0;
            int periodId = 0;
            for (VirtuosoPeriod period : aMpd.periods)
            {

                FragmentDescriptor periodFrag = new FragmentDescriptor();
                periodFrag.rawFlag = true;
                periodFrag.encryptedFlag = false;
                periodFrag.rawAttribs = period.attributes;
                periodFrag.rawData = period.rawChildrenDataNoBaseUrl();
                periodFrag.encryptData = period.text;
                periodFrag.rawTag = period.name;
                int periodParent = fragList.size();
                periodFrag.rawId = periodParent;
                periodFrag.rawParent = 0;
                fragList.add(periodFrag);
				// Period durations are summed so they can be compared with the MPD's own
				// presentation duration at the end.
				presentedMseconds += period.duration;
                for (VirtuosoAdaptationSet aset : period.adaptationSets)
                {
                    boolean cencProtected = aset.hasContentProtection();
                    boolean cencProtectionType = aset.hasWidevineProtection();
                    String psshData = aset.cencPsshData();
                    // Folder per period and set: video sets use the period index alone, while
                    // audio and text add a type name and language. For example, period 1, audio,
                    // language en gives 1/audio-en followed by the TEMPLATED_CNC_SUBFOLDER tag
                    // that splitSubtype cuts on.
                    String fileSubtype = "" + periodId;
                    if(aset.type != 2){
                        fileSubtype += "/"+ (aset.type==3?"audio":aset.type==5?"text":"unknown")+(TextUtils.isEmpty(aset.language)?"":"-"+aset.language);
                    }
                    fileSubtype += "TEMPLATED_CNC_SUBFOLDER";
					FragmentDescriptor setFrag = new FragmentDescriptor();
					setFrag.rawFlag = true;
					setFrag.encryptedFlag = false;
					setFrag.rawAttribs = aset.attributes;
					setFrag.rawData = aset.rawChildrenDataNoBaseUrl();
					setFrag.encryptData = aset.text;
					setFrag.rawTag = aset.name;
					int setParent = fragList.size();
					setFrag.rawId = setParent;
					setFrag.rawParent = periodParent;
                    if(!TextUtils.isEmpty(fileSubtype)){
                         setFrag.fileSubtype = fileSubtype;
                    }
					fragList.add(setFrag);
					
                    // Key fetching is attempted only on API 18 and above. On older devices,
                    // declared protection falls through to the unsupported branch below.
                    boolean android_support = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

					for (VirtuosoRepresentation rep : aset.representations)
                    {

                        // Tracks the highest bandwidth seen in type 2 and type 3 sets, which later
                        // sets bitRate, audioBitRate and the size estimate.
                        if (aset.type == 2 && maxVideoBPS < rep.bandwidth)
                        {
                            maxVideoBPS = rep.bandwidth;
                        }
						else if (aset.type == 3 && maxAudioBPS < rep.bandwidth)
						{
							maxAudioBPS = rep.bandwidth;
						}

						FragmentDescriptor repFrag = new FragmentDescriptor();
						repFrag.rawFlag = true;
						repFrag.encryptedFlag = false;
						repFrag.rawAttribs = rep.attributes;
						repFrag.rawData = rep.rawChildrenDataNoBaseUrl();
						repFrag.encryptData = rep.text;
						repFrag.rawTag = rep.name;
						int repParent = fragList.size();
						repFrag.rawId = repParent;
						repFrag.rawParent = setParent;
						fragList.add(repFrag);
						
                        rep.vsegment.withRepresentationId(rep.identifier).withBandwidth(rep.bandwidth);

						FragmentDescriptor vSegFrag = new FragmentDescriptor();
						vSegFrag.rawFlag = true;
						vSegFrag.encryptedFlag = false;
						vSegFrag.rawAttribs = rep.vsegment.attributes;
						vSegFrag.rawData = rep.vsegment.rawChildrenData(true);
						vSegFrag.encryptData = rep.vsegment.text;
						vSegFrag.rawTag = rep.vsegment.name;
						int sgParent = fragList.size();
						vSegFrag.rawId = sgParent;
						vSegFrag.rawParent = repParent;
						fragList.add(vSegFrag);
						
						VirtuosoInitialization init = rep.vsegment.initialization();
                        int initId = -1;
						if (null != init)
                        {
							FragmentDescriptor initFrag = new FragmentDescriptor();
							initFrag.rawFlag = true;
							initFrag.encryptedFlag = false;
							initFrag.rawAttribs = init.attributes;
							initFrag.rawData = init.rawChildrenData(true);
							initFrag.encryptData = init.text;
							initFrag.rawTag = init.name;
							initId = fragList.size();
							initFrag.rawId = initId;
							initFrag.rawParent = sgParent;
							fragList.add(initFrag);
						}
                        
                        //DRM
                        String initUrl = rep.vsegment.initializationUrl();
                        // Protection under WIDEVINE_UUID at set or representation level marks the
                        // asset protected. The license is fetched from the initialization URL, or
                        // from the Initialization element's URL when that is empty, and this
                        // thread waits for the callback.
                        if(android_support && (cencProtectionType || rep.hasWidevineProtection())){
                            contentProtected = true;
                            protectionUuid = UUIDS.WIDEVINE_UUID.toString();
                            String licenseUrl = initUrl;
                            CnCLogger.Log.d("Content is widevine protected AS level: "+ cencProtectionType);
                            CnCLogger.Log.d("init url : " + licenseUrl);
                            if (null != init && TextUtils.isEmpty(licenseUrl)) {
                                        licenseUrl = init.url();
                                        CnCLogger.Log.d("Should use : " + licenseUrl);
                            }
                            ILicenseManager loader_test = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
                            // A descriptor is added only when there is a URL and the license
                            // manager supports the lowest flag bit. It is inserted at status 10 if
                            // the key arrived, and otherwise at status 1, which fetchLicenses
                            // later fetches again by URL.
                            if (!TextUtils.isEmpty(licenseUrl) && (loader_test.supportedLicenseFlags() & 1) > 0) {
                                FragmentDescriptor drm = new FragmentDescriptor();
                                drm.rawFlag = true;
                                drm.fileType = 7;
                                drm.url = licenseUrl;
                                drm.pendingErrorFlag = false;
                                drm.rawId = -1;
                                drm.rawData = UUIDS.WIDEVINE_UUID.toString();
                                // set up async download
                                final CountDownLatch latch = new CountDownLatch(1);
                                KeyFetcher key_fetcher = null;
                                try {
                                    final FragmentDescriptor used_drm = drm;
                                    key_fetcher = new KeyFetcher(CommonUtil.getApplicationContext(), UUIDS.WIDEVINE_UUID, loader_test, new KeyFetcher.KeyResponseHandler() {
                                        @Override
                                        public void onKeyResponse(String aKey, byte[] aRawKey, Exception aError) {
                                            if (aError != null) {
                                                if (aError instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
                                                    unsupportedProtection = true;
                                                }
                                                CnCLogger.Log.e("onKeyResponse: ", aError);
                                            } else {
                                                CnCLogger.Log.d("onKeyResponse: key retrieved for cacheid: " + aKey);
                                                used_drm.pendingErrorFlag = true;
                                            }
                                            latch.countDown();
                                        }

                                        @Override
                                        public void onProvisioned() {
                                            CnCLogger.Log.d("onProvisioned");
                                        }
                                    }, null);
                                    key_fetcher.fetch(used_drm.url, new FragmentedMp4Extractor());
                                } catch (UnsupportedDrmException ude) {
                                    CnCLogger.Log.e("onPopulate : ", ude);
                                    unsupportedProtection = true;
                                    latch.countDown();
                                }
                                try {
                                    // Blocks the populating thread until the callback or the catch
                                    // releases the latch. The fetcher is closed afterwards either
                                    // way.
                                    latch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (key_fetcher != null) {
                                        key_fetcher.close();
                                        key_fetcher = null;
                                    }
                                }
                                otherFrags.add(drm);
                            }
                        }
                        else if (cencProtected || rep.hasContentProtection()) {
                            // Any other declared protection, or protection on an older API level,
                            // marks the asset unsupported. It adds a fileType 7 row with no URL or
                            // scheme data, which fetchLicenses neither fetches nor counts.
                            CnCLogger.Log.w("Content uses unsupported protection 1 "+"drm_supported:"+android_support);
                            contentProtected = true;
                            unsupportedProtection = true;
                            FragmentDescriptor drm = new FragmentDescriptor();
                            drm.rawFlag = true;
                            drm.fileType = 7;
                            drm.pendingErrorFlag = false;
                            drm.rawId = -1;
                            otherFrags.add(drm);
                        }

                        // An initialization URL becomes a fileType 6 media row. Templated
                        // representations place it in a subfolder derived from its URL relative to
                        // the base URL, and it links to the raw Initialization row when one
                        // exists.
                        if (!TextUtils.isEmpty(initUrl))
                        {
							CnCLogger.Log.d("Got Initialization URL: " + initUrl);
							FragmentDescriptor vInitFrag = new FragmentDescriptor();
							vInitFrag.fileType = 6;
							// recreate the original split folder structure
							if (rep.vsegment.isTemplate()) {
								CnCLogger.Log.d("isTemplated");
                                vInitFrag.fileSubtype = fileSubtype + relativeSubfolder(rep.vsegment.baseUrl(), initUrl);
                            }
							else {
                                vInitFrag.fileSubtype = fileSubtype;
							}
							vInitFrag.rawFlag = false;
							vInitFrag.encryptedFlag = false;
							vInitFrag.url = initUrl;
							if (initId > -1) {
								vInitFrag.rawParent = initId;
							}
                            otherFrags.add(vInitFrag);
						}

                        // Segment URLs are expanded for the period's duration in microseconds. A
                        // non-list representation gives one media row per URL, with video rows and
                        // all others kept apart for the final interleave.
                        List<String> urlList = rep.vsegment.segmentUrls(period.durationUs());
                        if(!rep.vsegment.isList()) {
                            for (String segUrl : urlList) {
                                CnCLogger.Log.d("Got Segment URL: " + segUrl);
                                FragmentDescriptor vSegmentFrag = new FragmentDescriptor();
								vSegmentFrag.fileType = aset.type;
								// recreate the original split folder structure
								if (rep.vsegment.isTemplate()) {
									CnCLogger.Log.d("isTemplated");
									vSegmentFrag.fileSubtype = fileSubtype + relativeSubfolder(rep.vsegment.baseUrl(), segUrl);
								}
								else {
                                    vSegmentFrag.fileSubtype = fileSubtype;
								}
								vSegmentFrag.rawFlag = false;
                                vSegmentFrag.encryptedFlag = false;
								vSegmentFrag.url = segUrl;
								vSegmentFrag.rawParent = sgParent;
								if (vSegmentFrag.fileType == 2) {
                                    videoFrags.add(vSegmentFrag);
                                }
								else {
                                    otherFrags.add(vSegmentFrag);
								}
							}
                        }
                        else {
                            // For a segment list, every SegmentURL element is kept as a raw row
                            // for re-rendering, while a repeated URL produces only one media row.
                            // List rows always get the relative subfolder, whether templated or
                            // not.
                            int listLength = urlList.size();
                            List<String> urlsUsed = new ArrayList<String>();
                            for (int i = 0; i< listLength; i++)
                            {
                                SegmentUrl segUrl = rep.vsegment.getSegmentUrlElement(i);
                                String anUrl = segUrl.url();
                                FragmentDescriptor rawFrag = new FragmentDescriptor();
                                rawFrag.rawFlag = true;
                                rawFrag.encryptedFlag = false;
                                rawFrag.rawAttribs = segUrl.attributes;
                                rawFrag.rawData = anUrl;
                                rawFrag.encryptData = segUrl.text;
                                rawFrag.rawTag = segUrl.name;
                                rawFrag.rawId = fragList.size();
                                rawFrag.rawParent = sgParent;

                                // the same url may appear in multiple SegmentUrl elements --> ignore duplicates
                                // but add them as raw segments so a file can be completely re-rendered
                                if (!urlsUsed.contains(anUrl)) {
                                    urlsUsed.add(anUrl);
                                    CnCLogger.Log.d("Adding Segment URL: " + anUrl);

                                    FragmentDescriptor vSegmentFrag = new FragmentDescriptor();
                                    vSegmentFrag.fileType = aset.type;
                                    vSegmentFrag.fileSubtype = fileSubtype + relativeSubfolder(rep.vsegment.baseUrl(), anUrl);
                                    vSegmentFrag.rawFlag = false;
                                    vSegmentFrag.encryptedFlag = false;
                                    vSegmentFrag.url = anUrl;
                                    vSegmentFrag.rawParent = sgParent;
                                    if (vSegmentFrag.fileType == 2) {
                                        videoFrags.add(vSegmentFrag);
                                    } else {
                                        otherFrags.add(vSegmentFrag);
                                    }
                                }
                                fragList.add(rawFrag);
                            }
                        }

                        // A representation-level pssh adds a license descriptor only when no key
                        // is stored for it yet. Its url is the Base64 pssh itself, which
                        // fetchLicenses later decodes as init data if the key was not fetched
                        // here.
                        String repPsshData = rep.cencPsshData();
                        if(!TextUtils.isEmpty(repPsshData) && android_support && (cencProtectionType || rep.hasWidevineProtection())){
                            CnCLogger.Log.d("Representation set pssh: " + repPsshData);
                            Context ctx = CommonUtil.getApplicationContext();

                            ILicenseManager loader_test = LicenseManager.buildWithAsset(ctx, this);
                            if(loader_test.getKey(ctx, repPsshData) == null){
                                contentProtected = true;
                                protectionUuid = UUIDS.WIDEVINE_UUID.toString();
                                if ((loader_test.supportedLicenseFlags() & 1) > 0) {
                                    FragmentDescriptor psshFrag = new FragmentDescriptor();
                                    psshFrag.rawFlag = true;
                                    psshFrag.fileType = 7;
                                    psshFrag.url = repPsshData;
                                    psshFrag.pendingErrorFlag = false;
                                    psshFrag.rawId = -1;
                                    psshFrag.rawData = UUIDS.WIDEVINE_UUID.toString();
                                    // set up async download
                                    final CountDownLatch latch = new CountDownLatch(1);
                                    KeyFetcher key_fetcher = null;
                                    try {
                                        final FragmentDescriptor used_drm = psshFrag;
                                        key_fetcher = new KeyFetcher(CommonUtil.getApplicationContext(), UUIDS.WIDEVINE_UUID, loader_test, new KeyFetcher.KeyResponseHandler() {
                                            @Override
                                            public void onKeyResponse(String aKey, byte[] aRawKey, Exception aError) {
                                                if (aError != null) {
                                                    if (aError instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
                                                        unsupportedProtection = true;
                                                    }
                                                    CnCLogger.Log.e("onKeyResponse rep pssh: ", aError);
                                                } else {
                                                    CnCLogger.Log.d("onKeyResponse rep pssh: key retrieved for cacheid: " + aKey);
                                                    used_drm.pendingErrorFlag = true;
                                                }
                                                latch.countDown();
                                            }

                                            @Override
                                            public void onProvisioned() {
                                                CnCLogger.Log.d("onProvisioned  rep pssh");
                                            }
                                        }, null);
                                        final String final_cache_id = repPsshData;
                                        key_fetcher.drmInitData(new IDrmInitData() {
                                            @Override
                                            public SchemeInitData get(UUID aUuid) {
                                                return new SchemeInitData("video/mp4", Base64.decode(final_cache_id, Base64.NO_WRAP));
                                            }
                                        });
                                    } catch (UnsupportedDrmException ude) {
                                        CnCLogger.Log.e("onPopulate rep pssh: ", ude);
                                        unsupportedProtection = true;
                                        latch.countDown();
                                    }
                                    try {
                                        latch.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (key_fetcher != null) {
                                            key_fetcher.close();
                                            key_fetcher = null;
                                        }
                                    }
                                    otherFrags.add(psshFrag);
                                }
                            }
						}
					}
                    // Handles an adaptation-set pssh the same way as a representation-level one,
                    // but only for set-level WIDEVINE_UUID protection. It runs once per set, after
                    // all of that set's representations.
                    if(android_support && cencProtectionType && !TextUtils.isEmpty(psshData)){
                        //need to check if keys are available before adding this.
                        CnCLogger.Log.d("Adaptation set pssh: " + psshData);
                        Context ctx = CommonUtil.getApplicationContext();

                        ILicenseManager loader_test = LicenseManager.buildWithAsset(ctx, this);
                        if(loader_test.getKey(ctx, psshData) == null){
                            contentProtected = true;
                            protectionUuid = UUIDS.WIDEVINE_UUID.toString();
                            if ((loader_test.supportedLicenseFlags() & 1) > 0) {
                                FragmentDescriptor psshFrag = new FragmentDescriptor();
                                psshFrag.rawFlag = true;
                                psshFrag.fileType = 7;
                                psshFrag.url = psshData;
                                psshFrag.pendingErrorFlag = false;
                                psshFrag.rawId = -1;
                                psshFrag.rawData = UUIDS.WIDEVINE_UUID.toString();
                                // set up async download
                                final CountDownLatch latch = new CountDownLatch(1);
                                KeyFetcher key_fetcher = null;
                                try {
                                    final FragmentDescriptor used_drm = psshFrag;
                                    key_fetcher = new KeyFetcher(CommonUtil.getApplicationContext(), UUIDS.WIDEVINE_UUID, loader_test, new KeyFetcher.KeyResponseHandler() {
                                        @Override
                                        public void onKeyResponse(String aKey, byte[] aRawKey, Exception aError) {
                                            if (aError != null) {
                                                if (aError instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
                                                    unsupportedProtection = true;
                                                }
                                                CnCLogger.Log.e("onKeyResponse adaptation pssh: ", aError);
                                            } else {
                                                CnCLogger.Log.d("onKeyResponse adaptation pssh: key retrieved for cacheid: " + aKey);
                                                used_drm.pendingErrorFlag = true;
                                            }
                                            latch.countDown();
                                        }

                                        @Override
                                        public void onProvisioned() {
                                            CnCLogger.Log.d("onProvisioned adaptation pssh");
                                        }
                                    }, null);
                                    final String final_cache_id = psshData;
                                    key_fetcher.drmInitData(new IDrmInitData() {
                                        @Override
                                        public SchemeInitData get(UUID aUuid) {
                                            return new SchemeInitData("video/mp4", Base64.decode(final_cache_id, Base64.NO_WRAP));
                                        }
                                    });
                                } catch (UnsupportedDrmException ude) {
                                    CnCLogger.Log.e("onPopulate adaptation pssh: ", ude);
                                    unsupportedProtection = true;
                                    latch.countDown();
                                }
                                try {
                                    latch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (key_fetcher != null) {
                                        key_fetcher.close();
                                        key_fetcher = null;
                                    }
                                }
                                otherFrags.add(psshFrag);
                            }
                        }
                    }
                }
                periodId++;
            }
            int totalOtherFrags = otherFrags.size();
            int totalVideoFrags = videoFrags.size();
            CnCLogger.Log.d("Adding " + (totalOtherFrags+totalVideoFrags) + " media segments.");
            // Media rows follow all the raw rows. For example, 2 other and 4 video rows give O0 V0
            // O1 V1 V2 V3, while 4 other and 2 video give O0 O1 O2 V0 O3 V1, so surplus other rows
            // come first. Equal counts alternate O and V.
            int delta_frags = totalOtherFrags-totalVideoFrags;
            if (delta_frags < 0) {
                // more video, the delta is negative
                for (int i=0; i< totalVideoFrags; i++) {
                	if (i < totalOtherFrags) {
                		fragList.add(otherFrags.get(i));
                	}
                	fragList.add(videoFrags.get(i));
                }
            }
            else if (delta_frags > 0) {
                // more other, the delta is positive
                for (int i=0; i< totalOtherFrags; i++) {
                    fragList.add(otherFrags.get(i));
                    if (i >= delta_frags) {
                        fragList.add(videoFrags.get(i-delta_frags));
                    }
                }
            }
            else {
                // equal parts both other
                for (int i=0; i< totalOtherFrags; i++) {
                    fragList.add(otherFrags.get(i));
                    fragList.add(videoFrags.get(i));
                }
            }
            bitRate = maxVideoBPS;
            audioBitRate = maxAudioBPS;
            long maxByteVBPS = maxVideoBPS/8;
            long maxByteABPS = maxAudioBPS/8;
			// The summed period duration is replaced by the MPD duration when it is shorter, or
			// when it is longer and the MPD gives a positive duration. For example, periods
			// summing 590000 ms against an MPD of 600000 ms use 600000.
			if (presentedMseconds < mpdMseconds || ((presentedMseconds > mpdMseconds) && (mpdMseconds > 0))) {
				presentedMseconds = mpdMseconds;
			}
			long summedDurationSeconds = presentedMseconds/((long)1000);
            // For example, 600 seconds at 4000000 and 128000 bits per second gives 600*500000 +
            // 600*16000 = 309600000 bytes.
            expectedSize = summedDurationSeconds*maxByteVBPS + summedDurationSeconds*maxByteABPS;

            CnCLogger.Log.d("MPD TargetDuration: " + mpdMseconds + " , SummedDuration: " + summedDurationSeconds);
			duration = summedDurationSeconds;
            addFragmentDescriptors(VirtuosoContentBox.context, fragList);

            // The weight is zeroed after the insert so weightOf recomputes it from the new
            // totalFragments.
            segmentedState.weight.setAndGet(0);
        }

    }

}
