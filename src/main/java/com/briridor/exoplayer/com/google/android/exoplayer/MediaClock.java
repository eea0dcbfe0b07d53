package com.briridor.exoplayer.com.google.android.exoplayer;

/**
 * A MediaClock used for providing playback position of the media being rendered.
 */
public interface MediaClock {

  /**
   * @return Returns current media position in microseconds.
   */
  long getPositionUs();

}
