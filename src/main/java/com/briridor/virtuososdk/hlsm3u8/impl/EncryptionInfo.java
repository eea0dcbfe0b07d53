/*
 * Key details for encrypted media: URI, method, extra attributes and comparison.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;

public interface EncryptionInfo {
    public URI getURI();

    public String getMethod();

    public String getExtra();

    public boolean isEqual(EncryptionInfo e);
}
