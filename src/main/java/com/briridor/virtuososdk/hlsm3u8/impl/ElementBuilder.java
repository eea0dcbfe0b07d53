/*
 * Collects the attributes of one playlist entry across several calls and turns them into an
 * ElementImpl when build() is called. Setters return the builder so calls can be chained. State
 * stays in place after build() until reset() or a clear method runs, so the caller must reset
 * between entries. addRawElement captures the current state into a separate element list, which
 * the next build() attaches.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class ElementBuilder {

    private float floatDuration;
    private URI uri;
    private PlaylistInfo playListInfo;
    private MediaInfo mediaInfo;
    private EncryptionInfo encryptionInfo;
    private String tag;
    /**
     * -1 means no program date was given; reset() sets the field back to the same value.
     */
    private long programDate = -1;
    private String data;
    private String title;
    private List<Element> rawElements;

    public ElementBuilder() {
    }

    public ElementBuilder setProgramDate(long pdt) {
        programDate = pdt;
        return this;
    }

    public ElementBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public ElementBuilder setFloatDuration(float floatDuration) {
        this.floatDuration = floatDuration;
        return this;
    }

    public ElementBuilder setURI(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Each raw element copies the info objects, duration, builder URI, builder tag and program
     * date as they are at this moment. The uri and tag arguments fill the two string slots that
     * build() fills with title and data. Setter calls made afterwards do not change elements
     * already added.
     */
    public ElementBuilder addRawElement(String tag, String uri) {
        if (rawElements == null)
            rawElements = new ArrayList<>(10);
        rawElements.add(new ElementImpl(mediaInfo, playListInfo,
                encryptionInfo, floatDuration, this.uri, this.tag, programDate, uri, tag, null));
        return this;
    }

    public ElementBuilder setPlayListInfo(int programId, int bandWidth, String codecs, String subtitles, String audio, String line, String resolution) {
        this.playListInfo = new ElementImpl.PlayListInfoImpl(programId, bandWidth, codecs, subtitles, audio, resolution, line);
        return this;
    }

    public ElementBuilder setMediaInfo(String type, String groupID, String name, String autoSelect, String defaultStr, String language, String uri, String lineWithUriTag) throws ParseException {
        this.mediaInfo = new ElementImpl.MediaInfoImpl(type, groupID, name, autoSelect, defaultStr, language, uri, lineWithUriTag);
        // Replaces any URI set earlier. An empty or null URI attribute leaves the element with no
        // URI instead of raising a parse error.
        this.uri = TextUtils.isEmpty(uri) ? null : parseUri(uri);
        return this;
    }


    public ElementBuilder clearPlayListInfo() {
        this.playListInfo = null;
        return this;
    }

    public ElementBuilder clearMediaInfo() {
        this.mediaInfo = null;
        return this;
    }

    public ElementBuilder clearEncryptionInfo() {
        this.encryptionInfo = null;
        return this;
    }

    /**
     * Sets every field back to its initial state, including programDate to -1, so the next entry
     * starts empty.
     */
    public ElementBuilder reset() {
        floatDuration = 0;
        uri = null;
        tag = null;
        programDate = -1;
        data = null;
        title = null;
        rawElements = null;
        clearEncryptionInfo();
        clearPlayListInfo();
        clearMediaInfo();
        return this;
    }

    public ElementBuilder setEncryptionInfo(EncryptionInfo info) {
        this.encryptionInfo = info;
        return this;
    }


    /**
     * Builds from the current fields without clearing them, so values carry over into the next
     * entry unless reset() is called.
     */
    public Element build() {
        return new ElementImpl(mediaInfo, playListInfo, encryptionInfo, floatDuration, uri, tag, programDate, title, data, rawElements);
    }


    /**
     * Tries the text as it is first. If it is rejected, retries once with { and } percent-encoded,
     * so "seg{1}.ts" becomes "seg%7B1%7D.ts". A second failure becomes a ParseException with line
     * number 0, and a null line gives null.
     */
    private URI parseUri(String line) throws ParseException {
        try {
            return URI.create(line);
        } catch (IllegalArgumentException iae) {
            // retry with curly braces percent-encoded
            try {
                line = line.replaceAll("\\{", "%7B").replaceAll("\\}", "%7D");
                return URI.create(line);
            } catch (IllegalArgumentException iaeAttemptTwo) {
                throw new ParseException(line, 0, iaeAttemptTwo);
            }
        } catch (NullPointerException ne) {
            // a null uri yields no URI
        }
        return null;
    }
}
