package com.briridor.exoplayer.com.google.android.exoplayer;

import com.briridor.virtuososdk.client.drm.IDrmInitData;

/**
 * Holds a {@link MediaFormat} and an accompanying {@link IDrmInitData}.
 */
public final class MediaFormatHolder {

  /**
   * Both fields are mutable and are null until assigned.
   */
  public MediaFormat format;
  public IDrmInitData drmInitData;

}
