package com.briridor.exoplayer.com.google.android.exoplayer;

/**
 * A component of an {@link ExoPlayer}.
 */
public interface ExoPlayerComponent {

  /**
   * Called when the player wishes to communicate with the component. The contents of the message are
   * specified by the application/component that registered the target.
   *
   * @param messageType A component-defined type for the message.
   * @param message The message object.
   * @throws ExoPlaybackException If the component wishes to indicate that it has failed.
   */
  void handleMessage(int messageType, Object message) throws ExoPlaybackException;

}
