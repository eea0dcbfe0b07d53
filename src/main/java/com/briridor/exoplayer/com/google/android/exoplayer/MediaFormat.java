package com.briridor.exoplayer.com.google.android.exoplayer;

/**
 * Describes the format of a media track; {@link MediaFormatHolder} carries one.
 */
public final class MediaFormat {

}
