/*
 * Models a DASH SegmentTemplate, whose media segment URLs are built from a URL template, a segment
 * number and a start time, then resolved against a base URL. parseSegmentTemplate reads the
 * element and inherits timescale, offset, duration, start number, templates, initialization and
 * timeline from a parent template when they are absent. The segment count comes from the
 * timeline's length when there is one, and otherwise from the period duration divided by the fixed
 * segment duration. segmentUrls then walks the numbers from startNumber to the last one, building
 * and resolving each URL.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UriUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UrlTemplate;
import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VirtuosoSegmentTemplate extends MultiSegmentBase {
	
    /**
     * Builds the initialization URL; null when neither this element nor a parent gave an
     * initialization attribute.
     */
    final UrlTemplate initializationTemplate;
    /**
     * Fills in representation id, segment number, bandwidth and start time to give each media
     * segment's URL.
     */
    final UrlTemplate mediaTemplate;
    
	private VirtuosoSegmentTemplate(String attributes, String content, List<ElementTree> additionalElements,
		      long timescale, long presentationTimeOffset, VirtuosoInitialization initialization, int startNumber,
		      long duration, List<TimelineEntry> timeline, UrlTemplate initializationTemplate,
		      UrlTemplate mediaTemplate, String anchor) {
		super("SegmentTemplate", attributes, content, additionalElements, timescale, presentationTimeOffset, initialization, startNumber, duration, timeline, anchor);
		this.mediaTemplate = mediaTemplate;
		this.initializationTemplate = initializationTemplate;
		
	}

	/** A copy of this template under another base URL. */
	VirtuosoSegmentTemplate withBaseUrl(String baseUrl) {
		// Every field but the base URL is carried over.
		return new VirtuosoSegmentTemplate(attributes, text, children, timescale, timeOffset, initialization, startNumber, duration, timeline,
				initializationTemplate, mediaTemplate, baseUrl);
	}

	@Override
	public boolean isTemplate() {
		
		return true;
	}

	@Override
	public String getSegmentUrl(int segmentNumber) {
		long time;
		// Segment numbers count from startNumber, so number minus startNumber indexes the
		// timeline; without one, startNumber 1, duration 4000 and number 3 give time (3 - 1) *
		// 4000 = 8000 timescale units.
		if (timeline != null) {
	      time = timeline.get(segmentNumber - startNumber).startTime;
	    } else {
	      time = (segmentNumber - startNumber) * duration;
	    }
	    return mediaTemplate.buildUri(representationId, segmentNumber, bandwidth, time);
	}
	
	@Override
	public int getLastSequenceNumber(long durationUs) {
	    // The range is inclusive, so startNumber 1 with 5 segments ends at 5.
	    return startNumber + getNumSegments(durationUs) - 1;
	}
	
	@Override
	public int getStartSequenceNumber() {
		return startNumber;
	}
	
	@Override
	public int getNumSegments(long durationUs) {
	    if (timeline != null) {
	      return timeline.size();
	    } else {
	      // Converts the segment duration to microseconds, so 4000 at timescale 1000 is 4,000,000
	      // us; rounding up gives a partial last segment its own number, so a 10 s period yields
	      // ceil(10 / 4) = 3.
	      long segmentDurationUs = (duration * 1000000) / timescale;
	      return (int) Util.ceilDivide(durationUs, segmentDurationUs);
	    }
	}
	
	@Override
	public List<String> segmentUrls(long duration) {
		List<String> urls = new ArrayList<String>();
		int lastSequenceNumber = getLastSequenceNumber(duration);
	    for (int i = getStartSequenceNumber(); i <= lastSequenceNumber; i++) {
	    	// Each built URL is resolved against baseUrl, so templates may hold relative paths.
	    	urls.add(UriUtil.resolve(baseUrl, getSegmentUrl(i)));
	    }
	    return urls;
	}
	
	@Override
	public String initializationUrl() {
		if (initializationTemplate != null) {
			// Number and time are 0 because the initialization URL belongs to no media segment;
			// without a template the superclass answer is used.
			String urlString = initializationTemplate.buildUri(representationId, 0 /*segmentIndex*/,
			      bandwidth /*bitrate*/, 0 /*time*/);
      return UriUtil.resolve(baseUrl, urlString);
    }
    return super.initializationUrl();
	}
	
static UrlTemplate parseUrlTemplate(XmlPullParser xpp, String name,
      UrlTemplate defaultValue) {
    String valueString = xpp.getAttributeValue(null, name);
    // An absent attribute returns the default, which lets a template inherit its parent's pattern.
    return (valueString != null) ? UrlTemplate.compile(valueString) : defaultValue;
  }  
   static VirtuosoSegment parseSegmentTemplate(XmlPullParser xpp, String anchor, VirtuosoSegmentTemplate parent)
			throws XmlPullParserException, IOException {
		  String attributes = parseAttributes(xpp);
		  String content = null;
		  List<ElementTree> additionalElements = new ArrayList<ElementTree>();
		  long timescale = ParserUtil.parseLong(xpp, "timescale", (parent != null) ? parent.timescale : 1);
		    long presentationTimeOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset",
		        (parent != null) ? parent.timeOffset : 0);
		    // Without a parent, duration defaults to -1 and startNumber to 1.
		    long duration = ParserUtil.parseLong(xpp, "duration", (parent != null) ? parent.duration : -1);
		    int startNumber = ParserUtil.parseInt(xpp, "startNumber", (parent != null) ? parent.startNumber : 1);
		    List<TimelineEntry> timeline = null;
		    UrlTemplate mediaTemplate = parseUrlTemplate(xpp, "media",
		      (parent != null) ? parent.mediaTemplate : null);
		    UrlTemplate initializationTemplate = parseUrlTemplate(xpp, "initialization",
		      (parent != null) ? parent.initializationTemplate : null);
		    VirtuosoInitialization initialization = (parent != null) ? parent.initialization : null;

		    // The parser advances before each test, so the opening SegmentTemplate tag is never
		    // handled as a child; a SegmentTimeline child becomes timeline entries, and other
		    // unknown children are kept as ElementTree.
		    do {
		      xpp.next();
		      if (ParserUtil.isStartTag(xpp, "Initialization")) {
		        initialization = VirtuosoInitialization.parse(xpp, anchor);
		      } else if (ParserUtil.isStartTag(xpp, "SegmentTimeline")) {
		        timeline = parseSegmentTimeline(xpp, additionalElements);
		      } else if (ParserUtil.isTextTag(xpp)) {
		        content = xpp.getText();
		      } else if (ParserUtil.isStartTag(xpp)) {
		        additionalElements.add(ElementTree.parseElementTree(xpp));
		      }
		    } while (!ParserUtil.isEndTag(xpp, "SegmentTemplate"));
		    // A template with no SegmentTimeline of its own takes the parent's, and this happens
		    // after the loop so that a parsed one takes precedence.
		    if(parent != null){
		    initialization = initialization!=null?initialization:parent.initialization;
		    timeline = timeline != null ? timeline : parent.timeline;
		    }
		    return new VirtuosoSegmentTemplate(attributes, content, additionalElements, timescale, presentationTimeOffset, initialization, startNumber, duration, timeline,
		            initializationTemplate, mediaTemplate, anchor);
	}

}
