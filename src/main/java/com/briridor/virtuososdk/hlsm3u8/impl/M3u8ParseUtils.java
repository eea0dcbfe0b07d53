/*
 * Turns the attribute list of an #EXT-X-STREAM-INF or #EXT-X-MEDIA line into a map from lowercased
 * attribute name to value, using the patterns in M3uConstants.TagPatterns. The public constants
 * are the keys callers look up. Both parsers return null when the whole line does not match or
 * when reading a value throws, so null means the line is unusable. A missing key means the
 * attribute was absent or its name is not one of the recognised ones.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public final class M3u8ParseUtils {

    public final static String BANDWIDTH_GROUP = "bandwidth";
    public final static String PROGRAM_ID_GROUP = "program-id";
    public final static String CODECS_GROUP = "codecs";
    public final static String RESOLUTION_GROUP = "resolution";
    public final static String SUBTITLES_GROUP = "subtitles";
    public final static String AUDIO_GROUP = "audio";
    public final static String VIDEO_GROUP = "video";
    public final static String CC_GROUP = "closed-captions";
    public final static String AVG_BANDWIDTH_GROUP = "average-bandwidth";
    public final static String NAME_GROUP = "name";

    public final static String MEDIA_TYPE = "type";
    public final static String MEDIA_GROUP_ID = "group-id";
    public final static String MEDIA_NAME = NAME_GROUP;
    public final static String MEDIA_AUTOSELECT = "autoselect";
    public final static String MEDIA_DEFAULT = "default";
    public final static String MEDIA_FORCED = "forced";
    public final static String MEDIA_LANGUAGE = "language";
    public final static String MEDIA_URI = "uri";
    public final static String MEDIA_INSTREAM_ID = "instream-id";
    public final static String MEDIA_ASSOC_LANG = "assoc-language";
    public final static String MEDIA_CHARACTERISTICS = "characteristics";

    /**
     * For #EXT-X-STREAM-INF:BANDWIDTH=1280000,CODECS="avc1.4d401f,mp4a.40.2", group 1 is BANDWIDTH
     * and group 6 is CODECS. The result is {program-id=0, bandwidth=1280000,
     * codecs=avc1.4d401f,mp4a.40.2}.
     */
    public static Map<String, String> parseStreamInfLine(String input) {
        Map<String, String> dataMap = new HashMap<>();
        Matcher m = M3uConstants.TagPatterns.STREAM_INF_PATTERN.matcher(input);
        // matches() needs the entire line to fit the pattern, so trailing text the pattern cannot
        // take in gives null instead of a partial map.
        if (!m.find() || !m.matches()) {
            return null;
        }
        // Preset so that program-id is present even when the line has no PROGRAM-ID; a PROGRAM-ID
        // on the line replaces it.
        dataMap.put(PROGRAM_ID_GROUP, "0");
        // Each pair takes five groups, with its name at group 1, 6, 11 and so on and the value one
        // group later. Every group is tested, and only text equal to a known name is treated as a
        // key, whose value is then read from group i+1.
        for (int i = 0; i < m.groupCount(); i++) {
            if (m.group(i) != null) {
                try {
                    String key, value;
                    key = m.group(i);
                    switch (key.toLowerCase()) {

                        case CODECS_GROUP:
                        case SUBTITLES_GROUP:
                        case AUDIO_GROUP:
                        case VIDEO_GROUP:
                        case CC_GROUP:
                        case NAME_GROUP:;
                        // Quoted values have all double quotes removed, so a quoted list
                        // containing commas becomes one plain string.
                        value = m.group(i+1).trim().replaceAll("\"", ""); // skip 1 since this group is for the value anyway
                            dataMap.put(key.toLowerCase(), value);
                            break;
                        case BANDWIDTH_GROUP:
                        case RESOLUTION_GROUP:
                        case PROGRAM_ID_GROUP:
                        case AVG_BANDWIDTH_GROUP:;
                        // These values are only trimmed; converting them to numbers is left to the
                        // caller.
                        value = m.group(i+1).trim(); // skip 1 since this group is for the value anyway
                            dataMap.put(key.toLowerCase(), value);
                            break;
                        default: break;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return dataMap;
    }

    /**
     * Works like parseStreamInfLine but adds no default entry. TYPE, AUTOSELECT, DEFAULT and
     * FORCED are only trimmed, and every other recognised value also loses its double quotes.
     */
    public static Map<String, String> parseMediaInfLine(String input) {
        Map<String, String> dataMap = new HashMap<>();
        Matcher m = M3uConstants.TagPatterns.MEDIA_PATTERN.matcher(input);
        if (m.find() && m.matches()) {
            for (int i = 0; i < m.groupCount(); i++) {
                if (m.group(i) != null) {
                    try {
                        String key, value;
                        key = m.group(i);
                        switch (key.toLowerCase()) {

                            case MEDIA_GROUP_ID:
                            case MEDIA_NAME:
                            case MEDIA_LANGUAGE:
                            case MEDIA_URI:
                            case MEDIA_INSTREAM_ID:
                            case MEDIA_ASSOC_LANG:
                            case MEDIA_CHARACTERISTICS:;
                            value = m.group(i+1).trim().replaceAll("\"", ""); // skip 1 since this group is for the value anyway
                                dataMap.put(key.toLowerCase(), value);
                                break;
                            case MEDIA_TYPE:
                            case MEDIA_AUTOSELECT:
                            case MEDIA_DEFAULT:
                            case MEDIA_FORCED:;
                                value = m.group(i+1).trim(); // skip 1 since this group is for the value anyway
                                dataMap.put(key.toLowerCase(), value);
                                break;
                            default: break;
                        }
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        } else {
            return null;
        }
        return dataMap;
    }
}
