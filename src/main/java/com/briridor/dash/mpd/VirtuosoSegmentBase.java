/*
 * Models a DASH SegmentBase, where all of a representation's media sits at one URL, optionally
 * with a byte range that locates its segment index. parseSegmentBase reads the element from an
 * XmlPullParser. Where the element leaves out timescale, time offset, index range or
 * initialization, it takes them from a parent. The URL queries below report that single URL as one
 * segment with sequence number zero.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VirtuosoSegmentBase extends VirtuosoSegment {
	 /**
	  * The one URL that baseUrl, getSegmentUrl and segmentUrls all return.
	  */
	 public String singleUrl;
	 public final long indexStart;
	 /**
	  * Byte count of the index, derived inclusively from indexRange; -1 when no end byte was given
	  * and no parent supplied one.
	  */
	 public final long indexLength;


  VirtuosoSegmentBase(String attributes, String content,
      List<ElementTree> additionalElements, long timescale, long presentationTimeOffset,
      VirtuosoInitialization initialization, String anchor, long indexStart, long indexLength) {
    super("SegmentBase", attributes, content, additionalElements, timescale, presentationTimeOffset, initialization);
    this.singleUrl = anchor;
    this.indexStart = indexStart;
    this.indexLength = indexLength;
    
  }
  /** A copy of this segment at another URL. */
  VirtuosoSegmentBase withUrl(String anchor) {
    // Every field but the URL is carried over, so the copy differs only in where its media lives.
    return new VirtuosoSegmentBase(attributes, text, children, timescale, timeOffset, initialization, anchor, indexStart, indexLength);
  }

@Override
public boolean isSingle() {
	return true;
}

@Override
public String baseUrl() {
	return singleUrl;
}

@Override
public List<String> segmentUrls(long periodDuration) {
	  // The period duration is ignored, since the single URL covers the whole period.
	  return Arrays.asList(singleUrl);
	}
@Override
public int getNumSegments(long durationUs) {
	return 1;
}

@Override
public String getSegmentUrl(int segmentIndex) {
	return singleUrl;
}
@Override
public int getStartSequenceNumber() {
	return 0;
}
@Override
public int getLastSequenceNumber(long durationUs) {
	return 0;
}

 static VirtuosoSegment parseSegmentBase(XmlPullParser xpp, String anchor, VirtuosoSegmentBase parent)
			throws XmlPullParserException, IOException {
		  String attributes = parseAttributes(xpp);
		  String content = null;
		  List<ElementTree> additionalElements = new ArrayList<ElementTree>();
		    // Attributes absent from this element fall back to the parent's values, or to a
		    // timescale of 1 and an offset of 0 when there is no parent.
		    long timescale = ParserUtil.parseLong(xpp, "timescale", (parent != null) ? parent.timescale : 1);
		    long presentationTimeOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset",
		        (parent != null) ? parent.timeOffset : 0);

		    long indexStart = (parent != null) ? parent.indexStart : 0;
		    long indexLength = (parent != null) ? parent.indexLength : -1;
		    String indexRangeText = xpp.getAttributeValue(null, "indexRange");
		    if (indexRangeText != null) {
		      // indexRange holds inclusive start and end bytes, so "100-199" gives indexStart 100
		      // and indexLength 199 - 100 + 1 = 100; with no end part, the length keeps its
		      // inherited or -1 value.
		      String[] indexRange = indexRangeText.split("-");
		      indexStart = Long.parseLong(indexRange[0].trim());
		      if (indexRange.length == 2) {
		        indexLength = Long.parseLong(indexRange[1].trim()) - indexStart + 1;
		      }
		    }
		    
		    VirtuosoInitialization initialization = (parent != null) ? parent.initialization : null;

		    // Reads events up to the matching SegmentBase end tag: an Initialization child
		    // replaces the inherited one, text becomes the content, and any other child element is
		    // kept whole as an ElementTree.
		    while (true) {
		      xpp.next();
		      if (ParserUtil.isStartTag(xpp, "Initialization")) {
		        initialization = VirtuosoInitialization.parse(xpp, anchor);
		      }else if (ParserUtil.isTextTag(xpp)) {
			        content = xpp.getText();
			      } else if (ParserUtil.isStartTag(xpp)) {
			        additionalElements.add(ElementTree.parseElementTree(xpp));
			      }
		      else if(ParserUtil.isEndTag(xpp, "SegmentBase")){
		    	  break;
		      }
		    }
		   return new VirtuosoSegmentBase(attributes, content, additionalElements, timescale, presentationTimeOffset, initialization, anchor, indexStart, indexLength);
	}
}
