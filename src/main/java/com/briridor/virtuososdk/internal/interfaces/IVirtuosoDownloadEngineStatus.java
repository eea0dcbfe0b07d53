package com.briridor.virtuososdk.internal.interfaces;

import android.os.Parcelable;

import com.briridor.virtuososdk.download.VirtuosoEngineStatus;

public interface IVirtuosoDownloadEngineStatus extends Parcelable {

  public int status();


  /**
   * Parcelable unmarshalling for this interface is delegated to VirtuosoEngineStatus's CREATOR.
   */
  public static final Creator<IVirtuosoDownloadEngineStatus> CREATOR = VirtuosoEngineStatus.CREATOR;
}
