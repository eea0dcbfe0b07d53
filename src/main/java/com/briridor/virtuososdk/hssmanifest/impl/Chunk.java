package com.briridor.virtuososdk.hssmanifest.impl;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.URI;

/**
 * One fragment of a stream index. An index or fragment time of -1 means absent, and that value is
 * left out of the XML.
 */
public class Chunk implements Cloneable {
    /** Chunk index. */
    private long chunkIndex;

    /** Chunk duration. */
    private long duration;

    private String urlFormatValue;

    private long timeSlice;

    private String streamIndexType;

    /* 2 = video, 3 = audio, 4 = other */
    private int manifestType;

    private long fragmentTime;

    /** private default constructor to prevent other classes from using it */
    private Chunk() {
    }

    /**
     * Construct a chunk.
     *
     * @param index chunk index.
     * @param duration chunk duration.
     * @param url chunk URL.
     */
    public Chunk(long index, long duration, String url, long timeSlice, long fragtime, String chunkType) {
        this();
        this.chunkIndex = index;
        this.duration = duration;

        this.urlFormatValue = url;
        this.timeSlice = timeSlice;
        this.fragmentTime = fragtime;

        this.setStreamIndexType(chunkType);
    }

    /**
     * Construct a chunk.
     *
     * @param index chunk index.
     * @param duration chunk duration.
     * @param url chunk URL.
     */
    public Chunk(long index, long duration, String url, long timeSlice, long offset) {
        // The last argument becomes the fragment time.
        this(index, duration, url, timeSlice, offset, null);
    }

    public Chunk(long duration, String url, long timeSlice) {
        this(duration, url, timeSlice, null);
    }

    public Chunk(long duration, String url, long timeSlice, String chunkType) {
        // Chunks built this way have no index and no fragment time.
        this(-1, duration, url, timeSlice, -1, chunkType);
    }

    @Override
    public Chunk clone() throws CloneNotSupportedException {
        Chunk c = (Chunk) super.clone();
        // Manually copy all the members into the clone.
        c.chunkIndex = this.chunkIndex;
        c.duration = this.duration;
        c.urlFormatValue = this.urlFormatValue;
        c.timeSlice = this.timeSlice;
        c.streamIndexType = this.streamIndexType;
        c.manifestType = this.manifestType;
        c.fragmentTime = this.fragmentTime;

        return c;
    }
    /**
     * Create an URI.
     *
     * @param bitrate bitrate to use.
     * @return URI of this chunk.
     */
    public URI uri(long bitrate) {
        // Any failure, including a null URL format or an illegal URL, gives null instead of an
        // exception.
        try {
            final String url = url(bitrate);
            return new URI(url);
        } catch (Exception e) {
            CnCLogger.Log.d(getClass().getName(), "Exception has been caught and handled gracefully.  Logging for tracking purposes.", e);
            return null;
        }
    }

    /**
     * Return the URL format of this chunk.
     *
     * @return chunk URL format.
     */
    public String urlFormat() {
        return urlFormatValue;
    }

    /**
     * Build an URL, and return it.
     *
     * @param bitrate bitrate to use.

     * @return chunk URL.
     */
    public String url(long bitrate) {
        // Plain text replacement of the two placeholders. With format
        // "QualityLevels({bitrate})/Fragments(video={start time})", bitrate 1500000 and time slice
        // 20000000, the result is "QualityLevels(1500000)/Fragments(video=20000000)".
        String url = urlFormatValue.replace("{bitrate}", Long.toString(bitrate))
                              .replace("{start time}", Long.toString(timeSlice));
        return url;
    }

    /**
     * Return chunk index.
     *
     * @return chunk index.
     */
    public long index() {
        return chunkIndex;
    }

    public long fragmentTime() {
        return fragmentTime;
    }

    /**
     * Return chunk duration.
     *
     * @return chunk duration.
     */
    public long duration() {
        return duration;
    }


    public String getStreamIndexType() {
        return streamIndexType;
    }

    public void setStreamIndexType(String streamIndexType) {
        this.streamIndexType = streamIndexType;

        // Audio maps to 3, video to 2 and anything else to 4; a null type counts as video.
        // Matching is case-sensitive.
        if (this.streamIndexType != null) {
            this.manifestType = (this.streamIndexType.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO)) ? 3 : (this.streamIndexType
                    .equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO)) ? 2 : 4;
        } else {
            this.manifestType = 2;
        }
    }

    public int getManifestType() {
        return manifestType;
    }

    /**
     * Returns the chunk as raw XML text.
     */
    @Override
    public String toString() {
        StringBuilder outputString = new StringBuilder();

        String indexString = "";
        if (this.chunkIndex >= 0)
            indexString = HSSConstants.CHUNK_INDEX_NAME + "=\"" + this.chunkIndex + "\" ";

        String fragTimeString = "";
        if (this.fragmentTime >= 0)
            fragTimeString = HSSConstants.CHUNK_TIME + "=\"" + this.fragmentTime + "\" ";

        String durationString = "";
        if (this.duration >= 0)
            durationString = HSSConstants.CHUNK_DURATION_NAME + "=\"" + this.duration + "\" ";

        // Emits a self-closing element with only the set attributes. Index 0, no fragment time and
        // duration 20000000 give <c n="0" d="20000000"  />. The URL format and time slice are not
        // written.
        outputString
            .append("<").append(HSSConstants.CHUNK_ELEMENT_NAME).append(" ")
            .append(indexString)
            .append(fragTimeString)
            .append(durationString)
            .append(" />\n");

        return outputString.toString();
    }
}
