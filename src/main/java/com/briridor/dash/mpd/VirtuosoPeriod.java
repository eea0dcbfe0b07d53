/*
 * Parses a DASH Period element: its start and duration, its first BaseURL, an optional
 * period-level segment description and its adaptation sets. Other children are kept for
 * re-serialisation. Adaptation sets are parsed with the base URL and segment description seen so
 * far. Serialisation writes the segment description before the adaptation sets.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VirtuosoPeriod extends ElementTree {

	public static final String MPD_TAG = "Period";
	
	public final String baseUrl;
	public final List<VirtuosoAdaptationSet> adaptationSets;
	public final VirtuosoSegment vsegment;
	/**
	 * Taken from the start attribute, or from the end time of the previous period that the caller
	 * passes in.
	 */
	public final long start;
	//note that this is non final as it can be modified during post processing
	//when we find that the duration is unspecified and we are working with a 
	//single period
	public long duration;
	
	VirtuosoPeriod(String attributes, String content, String baseUrl, long start, long duration, List<ElementTree> nonXmlElements, List<VirtuosoAdaptationSet> adaptationSets, VirtuosoSegment vsegment) {
		super(MPD_TAG, attributes, content, nonXmlElements);
		this.baseUrl=baseUrl;
		this.adaptationSets=adaptationSets;
		this.vsegment=vsegment;
		this.start=start;
		this.duration = duration;
	}
	
	@Override
    protected String internalXmlString(int indentLevel) {
	    StringBuffer sb = new StringBuffer();
    	if (vsegment!=null)
    		sb.append(vsegment.toXmlString(indentLevel));
        for (VirtuosoAdaptationSet set : adaptationSets) {
            sb.append(set.toXmlString(indentLevel));
        }
        return sb.toString();
    }

	/**
	 * Multiplies the stored duration by 1000, so 2500 becomes 2500000; an unknown duration of -1
	 * becomes -1000.
	 */
	public long durationUs() {
		return this.duration*1000;
	}

	public static VirtuosoPeriod parse(XmlPullParser xpp, String originalBaseUrl, long prevEndTime) throws XmlPullParserException, IOException {
		String attributes = parseAttributes(xpp);
		// A missing start falls back to prevEndTime, which the manifest parser passes as -1 after
		// a period with no duration.
		long start = ParserUtil.parseDuration(xpp, "start", prevEndTime);
		long duration = ParserUtil.parseDuration(xpp, "duration", -1L);
		String baseUrl =originalBaseUrl; 
		String content=null;
		VirtuosoSegment segment = null;
		boolean baseUrlAlreadySet = false;
		List<ElementTree> nonXml = new ArrayList<ElementTree>();
		List<VirtuosoAdaptationSet> adaptationSets = new ArrayList<VirtuosoAdaptationSet>();
		do {
			xpp.next();
			if (ParserUtil.isStartTag(xpp, "BaseURL")) {
				if(!baseUrlAlreadySet) {
					baseUrl=parseBaseUrl(xpp,baseUrl,nonXml);
					baseUrlAlreadySet =  true;
				}
			} else if (ParserUtil.isStartTag(xpp, "AdaptationSet")) {
				// Only a segment element that appears before this AdaptationSet is passed down as
				// its parent; one that comes later is not seen by earlier sets.
				adaptationSets.add(VirtuosoAdaptationSet.parse(xpp, baseUrl, segment));
			} else if (ParserUtil.isStartTag(xpp, "SegmentBase")) {
				// Period-level segment descriptions are parsed with no parent, and a later one
				// replaces an earlier one.
				segment = VirtuosoSegmentBase.parseSegmentBase(xpp,baseUrl,null);
			} else if (ParserUtil.isStartTag(xpp, "SegmentList")) {
				segment = SegmentList.parseSegmentList(xpp,baseUrl,null);
			} else if (ParserUtil.isStartTag(xpp, "SegmentTemplate")) {
				segment = VirtuosoSegmentTemplate.parseSegmentTemplate(xpp, baseUrl, null);
			} else if (ParserUtil.isTextTag(xpp)) {
				content=xpp.getText();
			} else if(ParserUtil.isStartTag(xpp)) {
				nonXml.add(parseElementTree(xpp));
			}
		} while (!ParserUtil.isEndTag(xpp,MPD_TAG));
		return new VirtuosoPeriod(attributes,content,baseUrl,start,duration,nonXml,adaptationSets,segment);
	}

}
