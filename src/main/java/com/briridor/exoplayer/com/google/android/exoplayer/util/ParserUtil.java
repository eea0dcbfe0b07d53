package com.briridor.exoplayer.com.google.android.exoplayer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers for reading xml with an {@link XmlPullParser}: tests on the current event and attribute
 * values of the current tag. Names are compared as written, prefix included.
 */
public final class ParserUtil {

  /**
   * xs:duration, e.g. PT1H2M3.5S or P1DT12H.
   */
  private static final Pattern XS_DURATION_PATTERN = Pattern.compile("^(-)?P(([0-9]*)Y)?(([0-9]*)M)?"
      + "(([0-9]*)D)?(T(([0-9]*)H)?(([0-9]*)M)?(([0-9.]*)S)?)?$");

  private ParserUtil() {} // Prevent instantiation.

  public static boolean isStartTag(XmlPullParser xpp, String name) throws XmlPullParserException {
    return isStartTag(xpp) && xpp.getName().equals(name);
  }

  public static boolean isStartTag(XmlPullParser xpp) throws XmlPullParserException {
    return xpp.getEventType() == XmlPullParser.START_TAG;
  }

  /**
   * Whether the current event ends the named tag. The document ending first is an error, so a
   * truncated document does not keep a read loop going.
   */
  public static boolean isEndTag(XmlPullParser xpp, String name) throws XmlPullParserException {
    if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
      throw new XmlPullParserException("Document ended before </" + name + ">", xpp, null);
    }
    return xpp.getEventType() == XmlPullParser.END_TAG && xpp.getName().equals(name);
  }

  public static boolean isTextTag(XmlPullParser xpp) throws XmlPullParserException {
    return xpp.getEventType() == XmlPullParser.TEXT;
  }

  /**
   * @return The attribute value, or null when the attribute is absent.
   */
  public static String parseString(XmlPullParser xpp, String name) {
    return parseString(xpp, name, null);
  }

  public static String parseString(XmlPullParser xpp, String name, String defaultValue) {
    String value = xpp.getAttributeValue(null, name);
    return value == null ? defaultValue : value;
  }

  /**
   * @return The attribute value, or -1 when the attribute is absent.
   */
  public static int parseInt(XmlPullParser xpp, String name) throws XmlPullParserException {
    return parseInt(xpp, name, -1);
  }

  public static int parseInt(XmlPullParser xpp, String name, int defaultValue)
      throws XmlPullParserException {
    String value = xpp.getAttributeValue(null, name);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new XmlPullParserException("Invalid " + name + ": " + value, xpp, e);
    }
  }

  /**
   * @return The attribute value, or -1 when the attribute is absent.
   */
  public static long parseLong(XmlPullParser xpp, String name) throws XmlPullParserException {
    return parseLong(xpp, name, -1L);
  }

  public static long parseLong(XmlPullParser xpp, String name, long defaultValue)
      throws XmlPullParserException {
    String value = xpp.getAttributeValue(null, name);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      throw new XmlPullParserException("Invalid " + name + ": " + value, xpp, e);
    }
  }

  /**
   * Reads an xs:duration attribute in milliseconds. A year counts as 365 days and a month as 30.
   * For example PT1H2M3.5S gives 3723500.
   *
   * @return The duration in milliseconds, or the default when the attribute is absent.
   */
  public static long parseDuration(XmlPullParser xpp, String name, long defaultValue)
      throws XmlPullParserException {
    String value = xpp.getAttributeValue(null, name);
    if (value == null) {
      return defaultValue;
    }
    Matcher matcher = XS_DURATION_PATTERN.matcher(value.trim());
    if (!matcher.matches()) {
      throw new XmlPullParserException("Invalid " + name + ": " + value, xpp, null);
    }
    try {
      double seconds = 0;
      seconds += durationPart(matcher.group(3)) * 365 * 24 * 60 * 60;
      seconds += durationPart(matcher.group(5)) * 30 * 24 * 60 * 60;
      seconds += durationPart(matcher.group(7)) * 24 * 60 * 60;
      seconds += durationPart(matcher.group(10)) * 60 * 60;
      seconds += durationPart(matcher.group(12)) * 60;
      seconds += durationPart(matcher.group(14));
      long durationMs = Math.round(seconds * 1000);
      return matcher.group(1) != null ? -durationMs : durationMs;
    } catch (NumberFormatException e) {
      throw new XmlPullParserException("Invalid " + name + ": " + value, xpp, e);
    }
  }

  private static double durationPart(String part) {
    return part == null || part.length() == 0 ? 0 : Double.parseDouble(part);
  }

}
