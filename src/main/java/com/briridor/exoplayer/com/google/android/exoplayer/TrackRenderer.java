package com.briridor.exoplayer.com.google.android.exoplayer;

/**
 * Renders the media of a track.
 */
public abstract class TrackRenderer implements ExoPlayerComponent {

  /** Indicates that the duration is unknown. */
  public static final long UNKNOWN_TIME_US = -1L;

  /** Indicates that a renderer should match another renderer's duration. */
  public static final long MATCH_LONGEST_US = -2L;

  /** Indicates that a renderer has reached the end of its track. */
  public static final long END_OF_TRACK_US = -3L;

  /**
   * By default every message type is ignored and nothing is thrown. Subclasses override this only
   * to accept messages.
   */
  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    // Do nothing.
  }

}
