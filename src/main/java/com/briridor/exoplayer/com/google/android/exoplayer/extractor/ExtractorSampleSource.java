package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import java.io.IOException;

/**
 * Holds the error raised when media cannot be read by the extractors.
 */
public final class ExtractorSampleSource {

  private ExtractorSampleSource() {} // Prevent instantiation.

  /**
   * Thrown when the input is not in a format the extractor can read, or lacks the data it is
   * read for.
   */
  public static final class UnrecognizedInputFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    public UnrecognizedInputFormatException(String message) {
      super(message);
    }

  }

}
