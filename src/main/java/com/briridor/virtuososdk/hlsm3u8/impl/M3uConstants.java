/*
 * Holds compiled regular expressions for HLS tag lines, plus a parser for program date-times; the
 * class cannot be instantiated. Parsers in this package match a line against a pattern and read
 * the values from numbered groups.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uConstants {

    /**
     * Throws even when called through reflection, so no instance can exist.
     */
    private M3uConstants() {
        throw new AssertionError("Not allowed");
    }

    static class TagPatterns {

        /**
         * Allows whitespace before the tag and around its colon, so "#EXTINF : 10" still matches.
         */
        private static String tagPattern(String tag) {
            return "\\s*" + tag + "\\s*:\\s*";
        }

        /**
         * Group 1 is the duration, either -1 or digits and dots, and may be empty. The title after
         * the comma is in groups 2 and 3, so "#EXTINF:9.5,Intro" gives "9.5" and "Intro".
         */
        static final Pattern EXTINF_PATTERN = Pattern.compile(tagPattern("#EXTINF")
                + "\\s*(-1|[0-9\\.]*)\\s*(?:,((.*)))?");

        /**
         * The first NAME=VALUE pair is in groups 1 and 2. A quoted value (group 3) may contain
         * commas, while an unquoted one (group 4) stops at the next comma. Each optional block
         * adds one more pair five groups further on, up to ten pairs.
         */
        static final Pattern MEDIA_PATTERN = Pattern.compile("^#EXT-X-MEDIA\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");


        /**
         * Same layout as MEDIA_PATTERN, with room for nine pairs.
         */
        static final Pattern STREAM_INF_PATTERN = Pattern.compile("^#EXT-X-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
                + "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");


        /**
         * Group 1 is the METHOD, group 3 is the URI inside its quotes up to the last quote, and
         * group 4 is any text after that.
         */
        static final Pattern KEY_PATTERN = Pattern.compile(tagPattern("#EXT-X-KEY")
                + "METHOD=([0-9A-Za-z\\-]*)(,URI=\"([^\\\\\"]*.*)\")?(?:,(.*))?(?:,IV=(.*))?");

        /**
         * [0-9]* also accepts an empty value, which hands the caller an empty string.
         */
        static final Pattern TARGET_DURATION_PATTERN = Pattern.compile(tagPattern("#EXT-X-TARGETDURATION")
                + "([0-9]*)");

        static final Pattern MEDIA_SEQUENCE_PATTERN = Pattern.compile(tagPattern("#EXT-X-MEDIA-SEQUENCE")
                + "([0-9]*)");

        /**
         * Needs a dot, so "12" alone does not match while "12.5" gives "12.5".
         */
        static final Pattern MEDIA_TIME_PATTERN = Pattern.compile(tagPattern("#EXT-X-MEDIA-TIME")
                + "([0-9]*\\.[0-9]*)");

        /**
         * Group 1 takes the rest of the line; whether it is a valid date-time is checked by
         * parseProgramDateTime.
         */
        static final Pattern PROGRAM_DATE_TIME_PATTERN = Pattern.compile(tagPattern("#EXT-X-PROGRAM-DATE-TIME")
                + "(.*)");

        ////////////////////////////
        ///// PARSING HELPERS //////
        ////////////////////////////


        // Returns milliseconds since 1970; throws if the line carries no parseable date-time
        @SuppressLint("SimpleDateFormat")
        static long parseProgramDateTime(String line, int lineNumber) throws ParseException {
            Matcher m = M3uConstants.TagPatterns.PROGRAM_DATE_TIME_PATTERN.matcher(line);
            long result;
            SimpleDateFormat sdf;
            if (m.find() && m.matches() && m.groupCount() >= 1) {
                // Tries whole seconds first, then three fraction digits, then six, and keeps the
                // first format that parses. If all three fail, the last error is wrapped together
                // with the line number.
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                System.out.println(sdf.format(new Date()));
                String time = m.group(1);
                // SimpleDateFormat reads S as a plain millisecond count, so keep three digits.
                time = time.replaceFirst("(\\.[0-9]{3})[0-9]+", "$1");
                try {
                    result = sdf.parse(time).getTime();
                } catch (java.text.ParseException e1) {
                    try {
                        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        System.out.println(sdf.format(new Date()));
                        result = sdf.parse(time).getTime();
                    } catch (java.text.ParseException e2) {
                        try {
                            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
                            System.out.println(sdf.format(new Date()));
                            result = sdf.parse(time).getTime();
                        } catch (java.text.ParseException e3) {
                            throw new ParseException(line, lineNumber, e3);
                        }
                    }
                }
                return result;
            }
            throw new ParseException(line, lineNumber, " must specify date-time");
        }
    }
    public final static String URI_TAG = "URI_TAG";
}
