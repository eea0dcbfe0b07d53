/*
 * Lets a downloader update an item's status, status code and sizes, and read its current size,
 * type and custom headers.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.os.Bundle;

/**
  * @hide
  */
public abstract interface IDownloadable {
  void setDownloadStatus(int status);

  void setContentLength(double size);

  void setExpectedSize(double size);

  int getType();

  double getCurrentSize();

  void setCurrentSize(double size);

  void setStatusCode(int code);

  Bundle getCustomHeaders();
}
