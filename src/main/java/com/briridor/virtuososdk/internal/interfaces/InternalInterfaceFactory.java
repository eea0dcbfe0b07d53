/*
 * Wraps the base InterfaceFactory builders for an identifier and for HLS, HSS and MPD segmented
 * files in static methods, returning the client interface types.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

/**
 *
 * @hide
 */
public final class InternalInterfaceFactory extends InterfaceFactory {

    /**
     * A private constructor keeps the class usable only through its static methods.
     */
    private InternalInterfaceFactory() {}

    public static IIdentifier identifier() {
    	return newIdentifier();
    }

    /**
     * Only the HLS variant takes the key-download flag, a type and a version; HSS and MPD take
     * just an asset id and metadata.
     */
    public static ISegmentedAsset virtuosoHLSFile(String aAssetId, String aMetaData, boolean aDownloadEncryptionkeys, String type, String version) {
    	return newHlsFile(aAssetId, aMetaData, aDownloadEncryptionkeys, type, version);
    }
    
    public static ISegmentedAsset virtuosoHSSFile(String aAssetId, String aMetadata) {
    	return newHssFile(aAssetId, aMetadata);
    }
    
    public static ISegmentedAsset virtuosoMPDFile(String aAssetId, String aMetadata) {
    	return newMpdFile(aAssetId, aMetadata);
    }
}
