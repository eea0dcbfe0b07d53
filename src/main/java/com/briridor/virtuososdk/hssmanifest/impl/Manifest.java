package com.briridor.virtuososdk.hssmanifest.impl;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Root of a Smooth Streaming manifest. It holds stream indices and protection entries and writes
 * them back as XML.
 */
public class Manifest implements Cloneable {

    /** Major version. */
    private int majorVersion;

    /** Minor version. */
    private int minorVersion;

    /** Presentation duration. */
    private long duration;

    /** Timescale. */
    private long timescale = 10_000_000;

    private List<StreamIndex> streamIndices = new LinkedList<StreamIndex>();

    private List<Protection> protections = new LinkedList<Protection>();

    /** Deprecate default constructor to prevent other class from using it. */
    private Manifest() {
    }

    public Manifest(int majorVersion, int minorVersion, long duration) {
        this();
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.duration = duration;

        // Every constructor starts from 10,000,000 units per second. Duration is counted in these
        // units, so 1200000000 means 120 seconds.
        this.timescale = 10_000_000;
    }

    public Manifest(int majorVersion, int minorVersion, long duration, long timescale) {
        this(majorVersion, minorVersion, duration);
        // Replaces the default set by the three-argument constructor.
        this.timescale = timescale;
    }

    @Override
    public Manifest clone() throws CloneNotSupportedException {
        // The stream indices and protections are not copied into the clone.
        super.clone();
        // The result of super.clone() is discarded, and a fresh object is returned instead.
        return new Manifest(majorVersion, minorVersion, duration, timescale);
    }

    /**
     * Parse the given manifest, and return it.
     *
     * @param playlist manifest data
     * @param baseURL  the manifest base URL
     * @return a {@link Manifest}
     * @throws ParserException if something wrong happened while parsing the given manifest.
     * @throws NullPointerException if given playlist is null.
     */
    public static Manifest parse(InputStream playlist,
                                 String baseURL) throws ParserException {
        // Checked here so a null stream fails before the parser is created.
        if (playlist == null) {
            throw new NullPointerException("playlist");
        }

        return ManifestParser.create().parse(playlist,baseURL);
    }

    /**
     * Return the major version number.
     *
     * @return major version number.
     */
    public int majorVersion() {
        return majorVersion;
    }

    public int minorVersion() {
        return minorVersion;
    }

    /**
     * Return the presentation duration.
     *
     * @return duration.
     */
    public long duration() {
        return duration;
    }

    /**
     * Return the timescale.
     *
     * @return timescale.
     */
    public long timescale() {
        return timescale;
    }

    /**
     * Returns the live list, so changes made through it change this manifest and its XML.
     */
    public List<StreamIndex> streamIndices() {
        return streamIndices;
    }

    public List<Protection> protection() {
        return protections;
    }

    public void addStreamIndex(StreamIndex si) {
        streamIndices.add(si);
    }

    public void addProtection(Protection p) {
        protections.add(p);
    }

    /**
     * Returns the manifest as raw XML text.
     *
     * @return manifest as a string
     */
    @Override
    public String toString() {

        StringBuilder outputString = new StringBuilder();

        outputString.append(HSSConstants.XML_PREFIX).append("\n");

        outputString.append("<").append(HSSConstants.ROOT_ELEMENT_NAME).append(" ")
                .append(HSSConstants.MAJOR_VERSION_PROPERTY_NAME).append("=\"").append(this.majorVersion).append("\" ")
                .append(HSSConstants.MINOR_VERSION_PROPERTY_NAME).append("=\"").append(this.minorVersion).append("\" ")
                .append(HSSConstants.DURATION_PROPERTY_NAME).append("=\"").append(this.duration).append("\" ")
                .append(HSSConstants.TIMESCALE_PROPERTY_NAME).append("=\"").append(this.timescale)
                .append("\">\n");

        // Stream indices are written before protection entries, all inside the root element.
        for (StreamIndex si : streamIndices) {
            outputString.append(si.toString());
        }

        for (Protection p : protections) {
            outputString.append(p.toString());
        }

        outputString.append("</").append(HSSConstants.ROOT_ELEMENT_NAME).append(">");

        return outputString.toString();
    }

}
