package com.briridor.virtuososdk.internal.interfaces.mpd;

/**
 * Interface to provide access to an MPD Manifest and its metadata. Generally clients are not interested
 * in the properties of this class unless they have particular knowledge of the DASH standard.
 */
public interface IMpdManifest
{
}
