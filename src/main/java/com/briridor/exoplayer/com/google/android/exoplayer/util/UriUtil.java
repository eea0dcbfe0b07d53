package com.briridor.exoplayer.com.google.android.exoplayer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves URI references against a base URI as RFC 3986 section 5.2 describes.
 */
public final class UriUtil {

  /**
   * RFC 3986 appendix B: groups 2 scheme, 4 authority, 5 path, 7 query and 9 fragment.
   */
  private static final Pattern URI_PATTERN =
      Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

  private UriUtil() {} // Prevent instantiation.

  /**
   * Resolves a reference against a base URI. A null base counts as empty, and a null or empty
   * reference gives the base. For example "seg/1.m4s" against "http://a/b/c.mpd" gives
   * "http://a/b/seg/1.m4s", and "../x" against "http://a/b/c/" gives "http://a/b/x".
   *
   * @param baseUri The base URI.
   * @param referenceUri The reference, absolute or relative.
   * @return The resolved URI.
   */
  public static String resolve(String baseUri, String referenceUri) {
    if (baseUri == null) {
      baseUri = "";
    }
    if (referenceUri == null || referenceUri.length() == 0) {
      return baseUri;
    }
    Matcher base = URI_PATTERN.matcher(baseUri);
    Matcher reference = URI_PATTERN.matcher(referenceUri);
    // The pattern matches every string.
    base.matches();
    reference.matches();

    String scheme;
    String authority;
    String path;
    String query;
    String referencePath = reference.group(5);
    if (reference.group(2) != null) {
      scheme = reference.group(2);
      authority = reference.group(4);
      path = removeDotSegments(referencePath);
      query = reference.group(7);
    } else {
      scheme = base.group(2);
      if (reference.group(4) != null) {
        authority = reference.group(4);
        path = removeDotSegments(referencePath);
        query = reference.group(7);
      } else {
        authority = base.group(4);
        if (referencePath.length() == 0) {
          path = base.group(5);
          query = reference.group(7) != null ? reference.group(7) : base.group(7);
        } else {
          if (referencePath.startsWith("/")) {
            path = removeDotSegments(referencePath);
          } else {
            path = removeDotSegments(merge(authority, base.group(5), referencePath));
          }
          query = reference.group(7);
        }
      }
    }

    StringBuilder result = new StringBuilder();
    if (scheme != null) {
      result.append(scheme).append(':');
    }
    if (authority != null) {
      result.append("//").append(authority);
    }
    result.append(path);
    if (query != null) {
      result.append('?').append(query);
    }
    if (reference.group(9) != null) {
      result.append('#').append(reference.group(9));
    }
    return result.toString();
  }

  /**
   * RFC 3986 section 5.2.3.
   */
  private static String merge(String baseAuthority, String basePath, String referencePath) {
    if (baseAuthority != null && basePath.length() == 0) {
      return "/" + referencePath;
    }
    return basePath.substring(0, basePath.lastIndexOf('/') + 1) + referencePath;
  }

  /**
   * RFC 3986 section 5.2.4.
   */
  private static String removeDotSegments(String input) {
    StringBuilder output = new StringBuilder();
    while (input.length() > 0) {
      if (input.startsWith("../")) {
        input = input.substring(3);
      } else if (input.startsWith("./")) {
        input = input.substring(2);
      } else if (input.startsWith("/./")) {
        input = input.substring(2);
      } else if (input.equals("/.")) {
        input = "/";
      } else if (input.startsWith("/../")) {
        input = input.substring(3);
        removeLastSegment(output);
      } else if (input.equals("/..")) {
        input = "/";
        removeLastSegment(output);
      } else if (input.equals(".") || input.equals("..")) {
        input = "";
      } else {
        int end = input.indexOf('/', input.startsWith("/") ? 1 : 0);
        if (end == -1) {
          end = input.length();
        }
        output.append(input, 0, end);
        input = input.substring(end);
      }
    }
    return output.toString();
  }

  private static void removeLastSegment(StringBuilder output) {
    int lastSlash = output.lastIndexOf("/");
    output.setLength(lastSlash == -1 ? 0 : lastSlash);
  }

}
