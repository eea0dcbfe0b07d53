package com.briridor.exoplayer.com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holder for the {@link Parser} that turns a loaded stream into an object.
 */
public final class UriLoadable {

  private UriLoadable() {} // Prevent instantiation.

  /**
   * Parses an object from loaded data.
   */
  public interface Parser<T> {

    /**
     * @param connectionUrl The url the data was loaded from, after any redirection.
     * @param inputStream An {@link InputStream} from which the data should be read.
     * @return The parsed object.
     * @throws IOException If the data could not be read or parsed.
     */
    T parse(String connectionUrl, InputStream inputStream) throws IOException;

  }

}
