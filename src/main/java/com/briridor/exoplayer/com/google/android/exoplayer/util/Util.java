package com.briridor.exoplayer.com.google.android.exoplayer.util;

import android.os.Build;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Miscellaneous utility functions.
 */
public final class Util {

  /**
   * The API level of the device, {@link Build.VERSION#SDK_INT}.
   */
  public static final int SDK_INT = Build.VERSION.SDK_INT;

  private Util() {} // Prevent instantiation.

  /**
   * Divides a numerator by a denominator, rounding up. For example 10 / 4 gives 3.
   *
   * @param numerator The numerator.
   * @param denominator The denominator.
   * @return The rounded up quotient.
   */
  public static long ceilDivide(long numerator, long denominator) {
    return (numerator + denominator - 1) / denominator;
  }

  /**
   * Posts data to a url through the SDK's shared connection settings and returns the response
   * body.
   *
   * @param url The url to post to.
   * @param data The body, or null for an empty one.
   * @param requestProperties Request headers, or null for none.
   * @return The response body.
   * @throws IOException If the request fails or the response code is not 2xx.
   */
  public static byte[] executePost(String url, byte[] data, Map<String, String> requestProperties)
      throws IOException {
    HttpURLConnection urlConnection = null;
    try {
      urlConnection = CommonUtil.Parser.getConnection(new URL(url));
      urlConnection.setRequestMethod("POST");
      urlConnection.setDoOutput(data != null);
      urlConnection.setDoInput(true);
      if (requestProperties != null) {
        for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
          urlConnection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
        }
      }
      if (data != null) {
        OutputStream out = urlConnection.getOutputStream();
        try {
          out.write(data);
        } finally {
          out.close();
        }
      }
      int responseCode = urlConnection.getResponseCode();
      if (responseCode < 200 || responseCode > 299) {
        throw new IOException("Unexpected response code " + responseCode + " from " + url);
      }
      InputStream in = urlConnection.getInputStream();
      try {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
          body.write(buffer, 0, read);
        }
        return body.toByteArray();
      } finally {
        in.close();
      }
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }

}
