package com.briridor.virtuososdk.internal.interfaces.m3u8;

import java.net.URI;

/**
 * One media alternative from a master playlist. Attributes are returned as strings, so autoselect
 * and default are the text "YES" or "NO" rather than booleans, and callers must compare them as
 * strings. getSubFolder gives the folder used to relativize the URI references.
 */
public interface IHlsMediaInfo
{
	/**
	 * Returns the type attribute of a media alternative tag
	 * 
	 * @return the tag type
	 */
    String getType();
    
	/**
	 * Returns the GroupID attribute of a media alternative tag
	 * 
	 * @return the groupID of the information
	 */
    String getGroupID();
    
	/**
	 * Returns the name attribute of a media alternative tag
	 * @return the human readable name of the media
	 */
    String getName();
    
	/**
	 * Returns the autoSelect attribute of a media alternative tag
	 *
	 * @return "YES" or "NO"  indicating whether this alternative rendition is eligible to be automatically
	 *  played by the client, in the absence of more salient information from the user.
	 */
    String getAutoselect();
    
	/**
	 * Returns the default attribute of a media alternative tag
	 * 
	 * @return "YES" or "NO" indicating whether this alternative rendition is the default choice
	 */
    String getDefault();
    
	/**
	 * Returns the language attribute of a media alternative tag
	 * 
	 * @return the primary language in the Name.  The
	 *         Language string must be an RFC5646 language tag.
	 */
    String getLanguage();
    
    /**
     * Returns an integer representing the type of playlist.
     * @return the manifest type
     */
    int getManifestType();
    
    /**
     * Returns the underlying playlist as a URI type
     * 
     * @return URI of the playlist file.
     */
    URI getURI();
    
    /**
     * Gets the line in the manifest where the #EXT tag is found
     * @return the line containing the URI tag
     */
    String getLineWithUriTag();
    
    /**
     * Obtain the sub folder that will be used to relativize URI references from a manifest
     * 
     * @return the subfolder containing the MediaInfo file.
     */
    String getSubFolder();
    
}
