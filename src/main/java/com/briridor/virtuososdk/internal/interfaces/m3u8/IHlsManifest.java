package com.briridor.virtuososdk.internal.interfaces.m3u8;

/**
 * Provides access to the parsed metadata for an M3U8 Manifest
 *
 */
public interface IHlsManifest
{
}
