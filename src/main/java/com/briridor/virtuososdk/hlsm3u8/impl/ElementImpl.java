/*
 * Holds one parsed playlist entry as immutable fields and answers the Element queries from them.
 * The kind of entry is not stored separately: it follows from which of the three info objects are
 * non-null, so isEncrypted, isPlayList and isMedia are each a null check. The three nested classes
 * hold the attributes of a variant stream, a media rendition and a key. MediaInfoImpl also
 * rewrites the rendition line so its URI can be swapped later. Raw elements are exposed both as a
 * list and through iteration, and iteration treats a null list as empty.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import android.text.TextUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * One playlist entry built by ElementBuilder: a segment, a variant stream, a media rendition or a
 * raw tag row. Raw rows carry the tag as key and the text after its colon as data.
 */
final class ElementImpl implements Element {

    /**
     * Non-null only for a media rendition entry; isMedia reports exactly whether it is set.
     */
    private final MediaInfo mediaInfo;
    /**
     * Non-null only for a variant stream entry; isPlayList reads its presence.
     */
    private final PlaylistInfo playlistInfo;
    /**
     * The key in force for this entry, or null; isEncrypted is true exactly when it is set.
     */
    private final EncryptionInfo encryptionInfo;
    /**
     * Kept as a float so fractional segment lengths survive; getDuration truncates it and
     * getFloatDuration does not.
     */
    private final float duration;
    private final URI uri;
    private final String title;
    private final long programDate;
    private final String data;
    private final String tag;
    /**
     * Child entries; may be null or empty, and rawElements() hands out this same list.
     */
    private final List<Element> rawElements;

    ElementImpl(MediaInfo mediaInfo, PlaylistInfo playlistInfo, EncryptionInfo encryptionInfo, float duration,
                URI uri, String title, long programDate, String data, String tag, List<Element> rawElements) {
        this.mediaInfo = mediaInfo;
        this.playlistInfo = playlistInfo;
        this.encryptionInfo = encryptionInfo;
        this.duration = duration;
        this.uri = uri;
        this.title = title;
        this.programDate = programDate;
        this.data = data;
        this.tag = tag;
        this.rawElements = rawElements;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getDuration() {
        // The cast truncates toward zero, so 9.97 seconds reports 9 and 0.5 reports 0.
        return (int) duration;
    }

    @Override
    public float getFloatDuration() {
        return duration;
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public boolean isEncrypted() {
        return encryptionInfo != null;
    }

    @Override
    public boolean isPlayList() {
        return playlistInfo != null;
    }

    @Override
    public boolean isMedia() {
        return mediaInfo != null;
    }

    @Override
    public boolean hasRawElements() {
        // A null list and an empty list both count as having none.
        return rawElements != null && !rawElements.isEmpty();
    }

    @Override
    public List<Element> rawElements() {
        return rawElements;
    }

    @Override
    public EncryptionInfo getEncryptionInfo() {
        return encryptionInfo;
    }

    @Override
    public PlaylistInfo getPlayListInfo() {
        return playlistInfo;
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public long getProgramDate() {
        return programDate;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getData() {
        return data;
    }

    /**
     * Iterates the raw elements; empty when there are none.
     */
    @Override
    public Iterator<Element> iterator() {
        // Guards the null case, which rawElements() itself passes through unchanged.
        if (rawElements == null)
            return Collections.<Element>emptyList().iterator();
        return rawElements.iterator();
    }

    /**
     * One #EXT-X-STREAM-INF variant; line is the tag line as read.
     */
    static final class PlayListInfoImpl implements PlaylistInfo {

        private final int programId;
        private final int bandWidth;
        private final String codecs;
        private final String subtitles;
        private final String audio;
        /**
         * The full tag line as passed in; getLine returns it unchanged.
         */
        private final String line;
        private final String resolution;

        PlayListInfoImpl(int programId, int bandWidth, String codecs, String subtitles, String audio, String line, String resolution) {
            this.programId = programId;
            this.bandWidth = bandWidth;
            this.codecs = codecs;
            this.subtitles = subtitles;
            this.audio = audio;
            this.line = line;
            this.resolution = resolution;
        }

        @Override
        public int getProgramId() {
            return programId;
        }

        @Override
        public int getBandWitdh() {
            return bandWidth;
        }

        @Override
        public String getCodecs() {
            return codecs;
        }

        @Override
        public String getSubtitles() {
            return subtitles;
        }

        @Override
        public String getAudio() {
            return audio;
        }

        @Override
        public String getLine() {
            return line;
        }

        @Override
        public String getResolution() {
            return resolution;
        }
    }

    /**
     * One #EXT-X-MEDIA rendition. The line keeps every attribute, but its URI value becomes
     * M3uConstants.URI_TAG, which the root manifest writers replace with a local path. A line
     * without a URI (closed captions) stays as read.
     */
    static final class MediaInfoImpl implements MediaInfo {

        private final String type;
        private final String groupID;
        private final String name;
        private final String autoSelect;
        private final String defaultStr;
        private final String language;
        /**
         * The URI value alone; once the line is rewritten, it no longer contains this value.
         */
        private final String uri;
        private final String lineWithUriTag;

        MediaInfoImpl(String type, String groupID, String name, String autoSelect, String defaultStr, String language, String uri, String line) {
            this.type = type;
            this.groupID = groupID;
            this.name = name;
            this.autoSelect = autoSelect;
            this.defaultStr = defaultStr;
            this.language = language;
            this.uri = uri;
            // The line is rewritten only when it exists and a non-empty URI was parsed; otherwise
            // it is stored as given. The pattern needs ':' or ',' just before URI, so an attribute
            // whose name merely ends in URI is left alone. It takes either a quoted value or
            // everything up to the next comma. Only the first match is replaced, group 1 keeps the
            // separator and the spacing around '=', and the new value is always quoted, so
            // URI=a.m3u8 also ends up quoted. If nothing matches, the line stays as it was.
            if (line != null && !TextUtils.isEmpty(uri)) {
                // e.g. URI="en/index.m3u8" becomes URI="URI_TAG"
                line = line.replaceFirst("([:,]\\s*URI\\s*=\\s*)(\"[^\"]*\"|[^,]*)", "$1\"" + M3uConstants.URI_TAG + "\"");
            }
            // Holds the rewritten line, the original when no rewrite applied, or null.
            this.lineWithUriTag = line;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getGroupID() {
            return groupID;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAutoselect() {
            return autoSelect;
        }

        @Override
        public String getDefault() {
            return defaultStr;
        }

        @Override
        public String getLanguage() {
            return language;
        }

        @Override
        public String getURI() {
            return uri;
        }

        @Override
        public String getLineWithUriTag() {
            return lineWithUriTag;
        }
    }

    /**
     * One #EXT-X-KEY. Extra holds the attributes after the URI as read, e.g. IV=0x...
     */
    static final class KeyInfo implements EncryptionInfo {

        /**
         * The key location; together with method and extra it is all that isEqual compares.
         */
        private final URI uri;
        private final String method;
        private final String extra;

        KeyInfo(URI uri, String method, String extra) {
            this.uri = uri;
            this.method = method;
            this.extra = extra;
        }

        @Override
        public URI getURI() {
            return uri;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getExtra() {
            return extra;
        }

        /**
         * False for null; otherwise URI, method and extra must all match.
         */
        @Override
        public boolean isEqual(EncryptionInfo e) {
            // Objects.equals counts two nulls as equal, so two keys that both lack extra still
            // match.
            return e != null && Objects.equals(uri, e.getURI()) && Objects.equals(method, e.getMethod())
                    && Objects.equals(extra, e.getExtra());
        }
    }
}
