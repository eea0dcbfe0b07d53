/*
 * Holds one media entry's attributes, copied from a MediaInfo when the object is built, together
 * with the playlist URI. It also derives two values from them: a numeric manifest type and a
 * folder name.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.text.TextUtils;

import com.briridor.virtuososdk.hlsm3u8.impl.MediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;

import java.net.URI;

/**
 * Implementation of IHlsMediaInfo
 *
 */
public class HlsMediaInfo implements IHlsMediaInfo {

	private final URI uri;
	private final String type;
	private final String groupId;
	private final String name;
	private final String autoselect;
	private final String defaultFlag;
	private final String language;
	private final String lineWithUriTag;

	/**
	 * info must be non-null. Each attribute is read once here, so later changes to info are not
	 * seen.
	 */
	public HlsMediaInfo(URI aPlayListUri, MediaInfo info) {
		uri = aPlayListUri;
		type = info.getType();
		groupId = info.getGroupID();
		name = info.getName();
		autoselect = info.getAutoselect();
		defaultFlag = info.getDefault();
		language = info.getLanguage();
		lineWithUriTag = info.getLineWithUriTag();
	}

	public URI getURI() { return this.uri; }
	public String getType() { return this.type; }
	public String getGroupID() { return this.groupId; }
	public String getName() { return this.name; }
	public String getAutoselect() { return this.autoselect; }
	public String getDefault() { return this.defaultFlag; }
	public String getLanguage() { return this.language; }
	/**
	 * type is matched ignoring case: "SUBTITLES" gives 4, "closed-captions" 5, "audio" 3. Anything
	 * else, including null, gives 2.
	 */
	public int getManifestType() { 
		if ("subtitles".equalsIgnoreCase(type)) return 4;
		if ("closed-captions".equalsIgnoreCase(type)) return 5;
		if ("audio".equalsIgnoreCase(type)) return 3;
		return 2;  
	}
	public String getLineWithUriTag() { return lineWithUriTag; }
	/**
	 * name must be non-null. Empty or null attributes leave just their tag. Example: name "Eng
	 * Audio/1", groupId "aud", language null, autoselect "YES", default "NO" gives
	 * "EngAudio1-GIDaud-LANG-AYES-DNO".
	 */
	public String getSubFolder() {
		String id = name.replace("/", ""); // no subfolders
		id = id.replace(" ", ""); // no spaces.
		id+="-GID"+(TextUtils.isEmpty(groupId)?"":groupId);  
		id+="-LANG"+(TextUtils.isEmpty(language)?"":language);  
		id+="-A"+(TextUtils.isEmpty(autoselect)?"":autoselect);  
		id+="-D"+(TextUtils.isEmpty(defaultFlag)?"":defaultFlag);  
		return id;
	}
}
