package com.briridor.virtuososdk.internal.interfaces;

import android.os.Bundle;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;

public interface IVirtuosoDownloadEngineStatus extends Parcelable {

  public int status();

  /**
   * Extra data of the status, such as the asset concerned ("virtuoso_file") and the reason
   * ("failure_reason").
   */
  public Bundle extras();

  /**
   * True when the engine is blocked on storage or headroom.
   */
  public boolean blockedOnStorageOrHeadroom();

  /**
   * True when the engine is blocked because the device download limit is reached.
   */
  public boolean blockedOnDownloadLimitReached();

  /**
   * The largest download size the engine allows, -1 if none is given.
   */
  public long maxDownloadSize();

  /**
   * The asset the status concerns, null if none.
   */
  public IIdentifier virtuosoFile();

  /**
   * The reason of a block or error, -1 if none is given.
   */
  public int failureReason();


  /**
   * Parcelable unmarshalling for this interface is delegated to VirtuosoEngineStatus's CREATOR.
   */
  public static final Creator<IVirtuosoDownloadEngineStatus> CREATOR = VirtuosoEngineStatus.CREATOR;
}
