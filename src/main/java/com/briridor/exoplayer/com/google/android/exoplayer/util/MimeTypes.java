package com.briridor.exoplayer.com.google.android.exoplayer.util;

/**
 * Helpers for MIME types.
 */
public final class MimeTypes {

  private MimeTypes() {} // Prevent instantiation.

  /**
   * Whether the top-level type of the MIME type is text. Parameters such as "; charset=utf-8" are
   * ignored, and null gives false.
   *
   * @param mimeType The MIME type, or a Content-Type header value.
   * @return Whether the top-level type is text.
   */
  public static boolean isText(String mimeType) {
    if (mimeType == null) {
      return false;
    }
    int slash = mimeType.indexOf('/');
    String topLevelType = slash == -1 ? mimeType : mimeType.substring(0, slash);
    return "text".equalsIgnoreCase(topLevelType.trim());
  }

}
