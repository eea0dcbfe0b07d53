/*
 * Holds what segment descriptions made of several media segments share: a start number, a fixed
 * duration, an optional expanded timeline and a base URL. It also expands a SegmentTimeline
 * element into one TimelineEntry per segment, and adds the element to the caller's child list so
 * it is written back out.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Multi segment base represents the manifest with multiple file inclusions */
abstract class MultiSegmentBase extends VirtuosoSegment {

	final long duration;
	final int startNumber;
	/**
	 * Null when the element had no SegmentTimeline and none was inherited; otherwise one entry per
	 * segment.
	 */
	final List<TimelineEntry> timeline;
	String baseUrl;
	
	protected MultiSegmentBase(String name, String containers, String content, List<ElementTree> nonXmlElements, long timescale,
			long timeOffset, VirtuosoInitialization initialization, int startNumber, long duration, List<TimelineEntry> timeline, String baseUrl) {
		super(name, containers, content, nonXmlElements, timescale, timeOffset, initialization);
		this.startNumber=startNumber;
		this.duration=duration;
		this.timeline=timeline;
		this.baseUrl=baseUrl;
	}

    @Override
    public String baseUrl(){
        return baseUrl;
    }

	static List<TimelineEntry> parseSegmentTimeline(XmlPullParser xpp, List<ElementTree> parent) throws XmlPullParserException, IOException {
		String name = xpp.getName();
		String containers = parseAttributes(xpp);
		List<ElementTree> nonXmlElements = new ArrayList<ElementTree>();
		List<TimelineEntry> timeline = new ArrayList<TimelineEntry>();
		long elapsedTime = 0;
		do {
			xpp.next();
			if (ParserUtil.isStartTag(xpp,"S")) {
				// elapsedTime is passed as the fallback for a missing t, so an S without t starts
				// where the previous S ended.
				long t = ParserUtil.parseLong(xpp, "t", elapsedTime);
				long d = ParserUtil.parseLong(xpp, "d");
				// r counts extra repeats, so a missing r gives one segment; e.g. t=0, d=10, r=2
				// adds (0,10), (10,10), (20,10) and leaves elapsedTime at 30.
				int r = 1 + ParserUtil.parseInt(xpp, "r", 0);
				nonXmlElements.add(new ElementTree("S", parseAttributes(xpp), null));
				for (; r > 0; r--) {
					timeline.add(new TimelineEntry(t, d));
					t += d;
				}
				// Make sure the elapsed time is up to date.
				elapsedTime = t;
			}
		} while (!ParserUtil.isEndTag(xpp, "SegmentTimeline"));
		parent.add(new ElementTree(name,containers,nonXmlElements));
		return timeline;
	}
}
