/*
 * Parses a DASH SegmentList into an explicit list of segment URLs and answers sequence-number
 * queries by indexing into that list. Sequence numbers start at startNumber, so number n maps to
 * list index n - startNumber. Parsing can inherit defaults, the initialization, the timeline and
 * the URL list from an enclosing SegmentList. withBaseUrl rebuilds the list under a new base URL.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SegmentList extends MultiSegmentBase {

	final List<SegmentUrl> segmentUrls;
	
	private SegmentList(String containers, String content, List<ElementTree> nonXmlElements, long timescale, long timeOffset,
			VirtuosoInitialization initialization, int startNumber, long duration, List<TimelineEntry> timeline, List<SegmentUrl> segmentUrls, String baseUrl) {
		super("SegmentList", containers,content,nonXmlElements, timescale, timeOffset, initialization, startNumber, duration, timeline, baseUrl);
		this.segmentUrls=segmentUrls;
	}
	
	@Override
    public SegmentUrl getSegmentUrlElement(int i){
        // Returns null instead of throwing when there is no list or the index is outside 0 to size
        // - 1.
        return segmentUrls == null ? null : segmentUrls.size() > i && i >= 0 ? segmentUrls.get(i) : null;
    }

	/** A copy of this list, and of its segment URLs, under another base URL. */
	SegmentList withBaseUrl(String baseUrl) {
		// A new list receives the re-based URLs, and every other field is passed through as it is.
		List<SegmentUrl> urls = new ArrayList<SegmentUrl>();
		for (SegmentUrl segmentUrl : segmentUrls) {
			urls.add(segmentUrl.withBaseUrl(baseUrl));
		}
		return new SegmentList(attributes, text, children, timescale, timeOffset, initialization, startNumber, duration, timeline, urls, baseUrl);
	}

	@Override
	public boolean isList() {
		return true;
	}
	
	@Override
    protected String internalXmlString(int indentLevel) {
	    StringBuffer sb = new StringBuffer();
    	String str = super.internalXmlString(indentLevel);
    	if(!TextUtils.isEmpty(str))
    		sb.append(str);
        if(segmentUrls!=null)  {
        	for (SegmentUrl segmentUrl : segmentUrls) {
        		sb.append(segmentUrl.toXmlString(indentLevel));
        	}	    
        }
        
        return sb.toString();
    }	

	@Override
	public int getNumSegments(long periodDurationUs) {
		// The period duration is ignored: the count is simply the number of SegmentURL entries.
		return segmentUrls.size();
	}

	@Override
	public String getSegmentUrl(int sequenceNumber) {
		// Converts the sequence number to a list index; with startNumber 1, sequence 3 reads index
		// 2.
		return segmentUrls.get(sequenceNumber-startNumber).url();
	}

	@Override
	public int getLastSequenceNumber(long periodDuration) {
		// With startNumber 5 and 4 URLs, the last number is 5 + 4 - 1 = 8.
		return (startNumber + getNumSegments(periodDuration) - 1);
	}

	@Override
	public int getStartSequenceNumber() {
		return startNumber;
	}
	
	@Override
    public List<String> segmentUrls(long periodDurationUs) {
        List<String> urls = new ArrayList<String>();
        int end = getLastSequenceNumber(periodDurationUs);
        int start = getStartSequenceNumber();
        // Walks from start to last inclusive, so the result holds one URL per SegmentURL, in list
        // order.
        for (int i = start; i <= end; ++i) {
            urls.add(getSegmentUrl(i));
        }
        return urls;
    }
	
	static VirtuosoSegment parseSegmentList(XmlPullParser xpp, String originalBaseUrl, SegmentList parentSegmentList) throws XmlPullParserException, IOException{
		String containers = parseAttributes(xpp);
		// Each attribute falls back to the enclosing SegmentList's value. Without one, the
		// defaults are timescale 1, offset 0, duration -1 and start number 1.
		long timescale = ParserUtil.parseLong(xpp, "timescale", parentSegmentList != null ? parentSegmentList.timescale : 1L);
		long presentationTimeOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset", parentSegmentList != null ? parentSegmentList.timeOffset : 0L);
		long duration = ParserUtil.parseLong(xpp, "duration", parentSegmentList != null ? parentSegmentList.duration : -1L);
		int startNumber = ParserUtil.parseInt(xpp, "startNumber", parentSegmentList != null ? parentSegmentList.startNumber : 1);
		List<TimelineEntry> timeline = null;
		List<SegmentUrl> segmentUrls = null;
		String content=null;
		List<ElementTree> nonXmlElements = new ArrayList<ElementTree>();
		VirtuosoInitialization initialization = parentSegmentList != null ? parentSegmentList.initialization : null;
		do {
			xpp.next();
			if (ParserUtil.isStartTag(xpp, "Initialization")) {
				initialization = VirtuosoInitialization.parse(xpp, originalBaseUrl);
			} else if (ParserUtil.isStartTag(xpp,"SegmentURL")) {
				// The list stays null when no SegmentURL appears, which lets the parent's list be
				// inherited after the loop.
				if(segmentUrls == null) {
				    segmentUrls = new ArrayList<SegmentUrl>();
				}
				
				segmentUrls.add(SegmentUrl.parse(xpp, originalBaseUrl));
			} else if (ParserUtil.isStartTag(xpp,"SegmentTimeline")) {
				timeline = parseSegmentTimeline(xpp,nonXmlElements);
			} else if (ParserUtil.isTextTag(xpp)) {
				content=xpp.getText();
			} else if(ParserUtil.isStartTag(xpp)) {
				nonXmlElements.add(parseElementTree(xpp));
			}
		} while (!ParserUtil.isEndTag(xpp,"SegmentList"));
		// Missing parts are filled in from the parent only after the loop, so the element's own
		// Initialization, SegmentTimeline or SegmentURL entries take precedence.
		if (parentSegmentList!=null) {
			initialization = initialization != null ? initialization : parentSegmentList.initialization ;
			timeline = timeline != null ? timeline: parentSegmentList.timeline;
			segmentUrls = segmentUrls != null ? segmentUrls: parentSegmentList.segmentUrls;
		}
		// The base URL given by the caller becomes this list's base URL.
		return new SegmentList(containers,content,nonXmlElements,timescale,presentationTimeOffset, initialization, startNumber, duration, timeline, segmentUrls, originalBaseUrl);
	}

}
