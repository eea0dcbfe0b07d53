/*
 * Reads an M3U/M3U8 playlist line by line from a Readable and turns it into a Playlist of
 * Elements. Playlist-wide tags set locals such as version, playlist type, end-list flag, target
 * duration, media sequence and media time. Per-entry tags collect in one shared ElementBuilder,
 * and a URI line or an #EXT-X-MEDIA tag builds an Element from it and resets it. The result of the
 * latest #EXT-X-KEY is attached to each later URI line. Every trimmed line is also copied into a
 * CRLF-joined raw text, which is returned with the parsed values.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only the playlist type; parse keeps all its working state in locals, so one instance can
 * parse several inputs one after another.
 */
final class PlaylistParser {

    /** Playlist type. */
    private PlaylistType playlistType;

    /**
     * Static factory with the same null check on type as the constructor.
     */
    static PlaylistParser create(PlaylistType type)
    {
        return new PlaylistParser(type);
    }

    /**
     * Construct a playlist parser.
     *
     * @param playlistType type of playlist for this parser.
     *
     * @throws NullPointerException if given type is null.
     */
    public PlaylistParser(PlaylistType playlistType) {
        if (playlistType == null) {
            throw new NullPointerException("type");
        }
        this.playlistType = playlistType;
    }

    /**
     * Parse the given playlist.
     *
     * @param input playlist data.
     * @return playlist which containing all playlist data in the given input stream.
     *
     * @throws ParseException if the playlist is not expected to be parsed by this parser (i.e. m3u8
     * playlist type is specified, but the playlist is not started with "#EXTM3U").
     * @throws NullPointerException if given readable is null.
     */
    public Playlist parse(Readable input) throws ParseException {
        // Scanner does not throw read errors from the Readable; they are collected through
        // ioException() after the loop.
        Scanner scanner = new Scanner(input);
        String line;
        int lineNumber = 0;

        boolean firstEntry = true;
        List<Element> playlistElements = new ArrayList<Element>(10);
        // One builder is reused for every entry: tags seen since the last emitted element pile up
        // in it until a URI or #EXT-X-MEDIA line builds and resets it.
        ElementBuilder elementBuilder = new ElementBuilder();
        boolean hasExtXEndList = false;

        // -1 is used as a "null" value for hasExtXTargetDuration and hasExtXMediaSequence
        int hasExtXTargetDuration = -1;
        int hasExtXMediaSequence = -1;

        // Defaults used when the playlist lacks the tag: media time 0, playlist type "VOD",
        // version "3".
        float hasExtXMediaTime = 0;

        String ExtXPlayListType = "VOD";
        String ExtXVersion = "3";

        // Key state carries across entries: null until a key tag, then reused for every later URI
        // line until the next key tag; a key with METHOD NONE sets it back to null.
        EncryptionInfo encryptionInfo = null;

        StringBuilder rawPlayList = new StringBuilder(500);
        String newLine = "\r\n";

        while (scanner.hasNextLine()) {
            // Trimming first lets indented tags still pass the startsWith tests, and the raw copy
            // holds the trimmed text.
            line = scanner.nextLine().trim();

            // The separator goes before every line but the first, so the raw text has no trailing
            // CRLF; empty lines still add one.
            if (rawPlayList.length() > 0) {
                rawPlayList.append(newLine);
            }
            rawPlayList.append(line);

            if (line.length() == 0) {
                // meeh empty line, ignored
            }

            // m3u8 tags
            else if (line.startsWith("#EXT")) {
                // The first #EXT line is checked as the header and stored under #EXTM3U; it is not
                // passed on to the tag branches below.
                if (firstEntry) {
                    checkPlaylistStart(lineNumber, line);
                    firstEntry = false;

                    addTag(elementBuilder, "#EXTM3U", line);

                } else if (line.startsWith("#EXTINF")) {
                    parseExtInf(line, lineNumber, elementBuilder);
                    addTag(elementBuilder, "#EXTINF", line);

                } else if (line.startsWith("#EXT-X-VERSION")) {
                    // Keeps the text after the tag and its colon, e.g. "#EXT-X-VERSION:4" gives
                    // "4"; a bare tag with nothing after it makes substring throw
                    // StringIndexOutOfBoundsException.
                    ExtXVersion = line.substring("#EXT-X-VERSION".length() + 1);
                    addTag(elementBuilder, "#EXT-X-VERSION", line);

                } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                    ExtXPlayListType = line.substring("#EXT-X-PLAYLIST-TYPE".length() + 1);
                    addTag(elementBuilder, "#EXT-X-PLAYLIST-TYPE", line);

                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    // Only sets the flag; the end-list tag is not added to the builder's raw
                    // elements.
                    hasExtXEndList = true;

                } else if (line.startsWith("#EXT-X-TARGETDURATION")) {
                    // A second target-duration tag is rejected; the scanner is closed here because
                    // the close after the loop is skipped when throwing.
                    if (hasExtXTargetDuration != -1) {
                        scanner.close();
                        throw new ParseException(line, lineNumber, "#EXT-X-TARGETDURATION duplicated");
                    }
                    hasExtXTargetDuration = parseTargetDuration(line, lineNumber);
                    addTag(elementBuilder, "#EXT-X-TARGETDURATION", line);

                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    if (hasExtXMediaSequence != -1) {
                        scanner.close();
                        throw new ParseException(line, lineNumber, "#EXT-X-MEDIA-SEQUENCE duplicated");
                    }
                    hasExtXMediaSequence = parseMediaSequence(line, lineNumber);
                    addTag(elementBuilder, "#EXT-X-MEDIA-SEQUENCE", line);

                } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME")) {
                    // The program date is stored on the pending element, not on the playlist.
                    final long date = parseProgramDateTime(line, lineNumber);
                    elementBuilder.setProgramDate(date);

                } else if (line.startsWith("#EXT-X-KEY") && !line.contains("faxs://")) {
                    encryptionInfo = parseKey(line, lineNumber);

                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    // Stream-inf attributes wait in the builder; the element is emitted when the
                    // next URI line arrives.
                    parseStreamInfTag(elementBuilder, line, lineNumber);
                } else if (line.startsWith("#EXT-X-MEDIA-TIME")) {
                    hasExtXMediaTime = parseMediaTime(line, lineNumber);
                    addTag(elementBuilder, "#EXT-X-MEDIA-TIME", line);
                } else if (line.startsWith("#EXT-X-MEDIA")) {
                    parseMediaTag(elementBuilder, line, lineNumber);
                    // Unlike stream-inf, a media tag is emitted at once, together with whatever
                    // the builder already holds, without waiting for a URI line.
                    playlistElements.add(elementBuilder.build());
                    elementBuilder.reset();
                } else if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                    // I-frame stream tags are only logged and add nothing to the builder.
                    CnCLogger.Log.d("Caught and ignored iframe streams.");

                } else {
                    // Unknown tags are kept raw and split at the first colon: "#EXT-X-FOO:A:B"
                    // gives key "#EXT-X-FOO" and value "A:B", while a trailing colon or no colon
                    // gives a null value.
                    CnCLogger.Log.d("Unknown: '" + line + "'");
                    int colonpos = line.indexOf(":");
                    if (colonpos > -1) {
                        String key = line.substring(0, colonpos);
                        String value = null;
                        if (colonpos + 1 < line.length())
                            value = line.substring(colonpos + 1);
                        elementBuilder.addRawElement(key, value);
                    } else
                        elementBuilder.addRawElement(line, null);
                }

            } else if (line.startsWith("#")) {
                // Lines starting with # but not #EXT are logged and dropped, and they do not end
                // the first-entry check.
                CnCLogger.Log.d("----- Comment: " + line);
            } else {
                // firstEntry is not cleared here, so an M3U8 parser rejects any URI line seen
                // before an #EXT line; other types pass.
                if (firstEntry) {
                    checkPlaylistStart(lineNumber, line);
                }

                // Each URI line gets the current key state, including null.
                elementBuilder.setEncryptionInfo(encryptionInfo);
                elementBuilder.setURI(parseUri(line, lineNumber));

                playlistElements.add(elementBuilder.build());
                elementBuilder.reset();
            }

            // Line numbers in errors are zero-based and count every line, including empty and
            // comment lines.
            lineNumber++;
        }
        IOException readError = scanner.ioException();
        scanner.close();
        if (readError != null) {
            // A read failure is reported with empty line text and the line count reached.
            throw new ParseException("", lineNumber, "Failed to read playlist: " + readError.getMessage());
        }

        return new Playlist(Collections.unmodifiableList(playlistElements),
                hasExtXEndList, hasExtXTargetDuration, hasExtXMediaSequence, ExtXPlayListType, ExtXVersion, hasExtXMediaTime, rawPlayList.toString());
    }

    /**
     * Stores the tag with the text after the tag plus one separator character, or null when
     * nothing follows; e.g. "#EXTINF:9.5," gives "9.5," and a bare "#EXTM3U" gives null.
     */
    private void addTag(ElementBuilder elementBuilder, String tag, String line) {
        String value = null;
        if (line.length() > tag.length()) {
            String ext = line.substring(tag.length() + 1);
            if (!TextUtils.isEmpty(ext)) {
                value = ext;
            }
        }
        elementBuilder.addRawElement(tag, value);
    }

    private void parseMediaTag(ElementBuilder builder, String line, int lineNumber) throws ParseException {
        Map<String, String> attrs =  M3u8ParseUtils.parseMediaInfLine(line);
        // type, group-id and name must all be non-empty before any per-type check; this also means
        // rendition below is never null for the switch.
        if (TextUtils.isEmpty(attrs.get("type")) || TextUtils.isEmpty(attrs.get("group-id")) ||
            TextUtils.isEmpty(attrs.get("name")))
        {
            throw new ParseException(line, lineNumber, "EXT_X_MEDIA must specify at least type,group and name");
        }

        String rendition = attrs.get("type");
        // Per-type rules: CLOSED-CAPTIONS needs instream-id and no uri; SUBTITLES needs a uri and,
        // through the fall-through, no instream-id; any other type must not set instream-id.
        switch (rendition)
        {
            case "CLOSED-CAPTIONS":
                if (!TextUtils.isEmpty(attrs.get("uri")))
                {
                    throw new ParseException(line, lineNumber, "EXT_X_MEDIA must not specify uri for closed-captions");
                }
                if (TextUtils.isEmpty(attrs.get("instream-id")))
                {
                    throw new ParseException(line, lineNumber, "EXT_X_MEDIA must specify instream_id for closed-captions");
                }
                break;
            case "SUBTITLES":
                if (TextUtils.isEmpty(attrs.get("uri")))
                {
                    throw new ParseException(line, lineNumber, "EXT_X_MEDIA must specify uri for subtitles");
                }
                // falls through: subtitles must not set instream-id either
            default:
                if (!TextUtils.isEmpty(attrs.get("instream-id")))
                {
                    throw new ParseException(line, lineNumber, "EXT_X_MEDIA must not set instream_id for " + rendition);
                }
                break;
        }

        CnCLogger.Log.d("Parsed media info line with Type(" + attrs.get("type") +
            ") Group-ID(" + attrs.get("group-id") + ") Language(" + attrs.get("language") +
            ") URI(" + attrs.get("uri") + ")");

        try {
            builder.setMediaInfo(attrs.get("type"), attrs.get("group-id"), attrs.get("name"),
                attrs.get("autoselect"), attrs.get("default"), attrs.get("language"), attrs.get("uri"), line);
        } catch (NumberFormatException ex) {
            CnCLogger.Log.d("Caught exception.  Throwing new parse exception.", ex);
            throw new ParseException(line, lineNumber, ex);
        }
    }

    private void parseStreamInfTag(ElementBuilder builder,String line, int lineNumber) throws ParseException
    {
        Map<String, String> attrs = M3u8ParseUtils.parseStreamInfLine(line);
        // A null map from parseStreamInfLine is rejected as an invalid line.
        if (attrs == null)
        {
            throw new ParseException(line, lineNumber, "Invalid EXT_X_STREAM_INF line");
        }

        if (TextUtils.isEmpty(attrs.get("bandwidth")) ||
            TextUtils.isEmpty(attrs.get("program-id")))
        {
            throw new ParseException(line, lineNumber, "EXT_X_STREAM_INF must specify at least bandwidth and program id");
        }

        CnCLogger.Log.d("PlaylistParser Parsed stream info line with ProgramID(" + attrs.get("program-id") +
            ") Bandwidth(" + attrs.get("bandwidth") + ") Codecs(" + attrs.get("codecs") +
            ") Resolution(" + attrs.get("resolution") + ") Subtitles(" + attrs.get("subtitles") + ")");

        try
        {
            // program-id and bandwidth must parse as Integer, so "BANDWIDTH=1280000" is accepted
            // but "BANDWIDTH=1.2e6" becomes a ParseException.
            builder.setPlayListInfo(Integer.valueOf(attrs.get("program-id")),
                Integer.valueOf(attrs.get("bandwidth")), attrs.get("codecs"), attrs.get("subtitles"),
                attrs.get("audio"), attrs.get("resolution"), line);
        }
        catch (NumberFormatException ex)
        {
            throw new ParseException(line, lineNumber, ex);
        }
    }


    /**
     * Tries the text as it is, then once more with curly braces percent-encoded, e.g. "seg{1}.ts"
     * becomes "seg%7B1%7D.ts"; if that also fails, the error reports the encoded text.
     */
    private URI parseUri(String uri, int lineNumber) throws ParseException {
        try {
            return URI.create(uri);
        } catch (IllegalArgumentException e) {
            // probably an illegal url.
            // just try again after encoding brackets
            try {
                uri = uri.replaceAll("\\{", "%7B").replaceAll("\\}", "%7D");
                return URI.create(uri);
            } catch (IllegalArgumentException retryE) {
                throw new ParseException(uri, lineNumber, retryE);
            }
        }
    }

    private long parseProgramDateTime(String line, int lineNumber) throws ParseException
    {
        return M3uConstants.TagPatterns.parseProgramDateTime(line,lineNumber);
    }

    private float parseMediaTime(String line, int lineNumber) throws ParseException
    {
        return  parseFloatValue(line, lineNumber, M3uConstants.TagPatterns.MEDIA_TIME_PATTERN, "#EXT-X-MEDIA-TIME");
    }

    private int parseTargetDuration(String line, int lineNumber) throws ParseException
    {
        long duration = parseDurationValue(line, lineNumber, M3uConstants.TagPatterns.TARGET_DURATION_PATTERN, "#EXT-X-TARGETDURATION");
        // The long from the pattern is narrowed to int, so values beyond the int range wrap.
        return (int) duration;
    }

    private int parseMediaSequence(String line, int lineNumber) throws ParseException
    {
        long duration = parseDurationValue(line, lineNumber, M3uConstants.TagPatterns.MEDIA_SEQUENCE_PATTERN, "#EXT-X-MEDIA-SEQUENCE");
        return (int) duration;
    }

    /**
     * Reads capture group 1 of the pattern; no match gives the "must specify float value" error,
     * and an unparsable number gives a ParseException wrapping the NumberFormatException.
     */
    private float parseFloatValue(String line, int lineNumber, Pattern pattern, String description) throws ParseException
    {
        Matcher m = pattern.matcher(line);
        if (m.find() || m.matches()) {
            if (m.groupCount() >= 1) {
                try {
                    return Float.valueOf(m.group(1));
                } catch (NumberFormatException ex) {
                      throw new ParseException(line, lineNumber, ex);
                }
            }
        }
        throw new ParseException(line, lineNumber, description + " must specify float value");
    }

    /**
     * Same as parseFloatValue but with Long.valueOf, so a fractional value such as "10.5" is
     * rejected.
     */
    private long parseDurationValue(String line, int lineNumber, Pattern pattern, String description) throws ParseException
    {
        Matcher m = pattern.matcher(line);
        if (m.find() || m.matches()) {
            if (m.groupCount() >= 1) {
                try {
                    return Long.valueOf(m.group(1));
                } catch (NumberFormatException ex) {
                    throw new ParseException(line, lineNumber, ex);
                }
            }
        }
        throw new ParseException(line, lineNumber, description + " must specify duration");
    }

    /**
     * Only M3U8 parsers require a #EXTM3U first line; other types accept any line.
     */
    private void checkPlaylistStart(int lineNumber, String line) throws ParseException {
        if (playlistType == PlaylistType.M3U8) {
            if (!line.startsWith("#EXTM3U")) {
                throw new ParseException(line, lineNumber,
                        "Playlist type '" + PlaylistType.M3U8 + "' must start with " + "#EXTM3U");
            }
        }
    }

    /**
     * Group 1 is the duration, parsed as a float; group 2, if the pattern has one, becomes the
     * element tag, otherwise the tag is an empty string.
     */
    private void parseExtInf(String line, int lineNumber, ElementBuilder builder) throws ParseException {
        Matcher m = M3uConstants.TagPatterns.EXTINF_PATTERN.matcher(line);

        if (m.find() || m.matches()) {
            if (m.groupCount() >= 1) {
                final String duration = m.group(1);
                String tag = "";
                if (m.groupCount() > 1) {
                    tag = m.group(2);
                }
                try {
                    builder.setFloatDuration(Float.valueOf(duration))
                           .setTag(tag);
                } catch (NumberFormatException ex) {
                    throw new ParseException(line, lineNumber, ex);
                }

                return;
            }
        }

        throw new ParseException(line, lineNumber, "EXTINF must specify at least the duration");
    }

    /**
     * Groups 1, 3 and 4 are method, URI and IV; METHOD NONE, in any case, returns null and clears
     * the key for later segments. A URI goes through parseUri with its brace retry, and a missing
     * URI or IV stays null. Lines that do not fully match the pattern throw "illegal input".
     */
    private EncryptionInfo parseKey(String line, int lineNumber) throws ParseException {
        Matcher m = M3uConstants.TagPatterns.KEY_PATTERN.matcher(line);

        if (m.find() && m.matches()  && m.groupCount() >= 1) {
            String method = m.group(1);
            String uri = m.group(3);
            String iv = m.group(4);
            if( "none".equalsIgnoreCase(method) )
                return null;
            URI uriURI = uri != null ? parseUri(uri, lineNumber) : null;
            return new ElementImpl.KeyInfo(uriURI, method, iv);
        }

        throw new ParseException(line, lineNumber, "illegal input: " + line);
    }
}
