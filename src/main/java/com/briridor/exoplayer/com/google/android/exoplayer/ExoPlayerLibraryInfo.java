package com.briridor.exoplayer.com.google.android.exoplayer;

/**
 * Defines the ExoPlayer version and version integer.
 */
public final class ExoPlayerLibraryInfo {

  /**
   * Every field here is a compile-time constant, so Java inlines the values into code that reads
   * them. That code must be rebuilt to see a changed value.
   */
  private ExoPlayerLibraryInfo() {} // Prevent instantiation.

  /**
   * The version of the library, expressed as a string.
   */
  public static final String VERSION = "1.5.6";

  /**
   * The version of the library, expressed as an integer.
   * <p>
   * Three digits are used for each component of {@link #VERSION}. For example "1.2.3" has the
   * corresponding integer version 001002003.
   */
  public static final int VERSION_INT = 1005006;

  /**
   * Whether the library was compiled with {@link com.briridor.exoplayer.com.google.android.exoplayer.util.Assertions} checks
   * enabled.
   */
  public static final boolean ASSERTIONS_ENABLED = true;
  
  /**
   * Whether the library was compiled with {@link com.briridor.exoplayer.com.google.android.exoplayer.util.TraceUtil} trace
   * enabled.
   */
  public static final boolean TRACE_ENABLED = true;

}
