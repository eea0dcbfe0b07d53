package com.briridor.exoplayer.com.google.android.exoplayer;

/**
 * Thrown when a non-recoverable playback failure occurs.
 */
public final class ExoPlaybackException extends Exception {

}
