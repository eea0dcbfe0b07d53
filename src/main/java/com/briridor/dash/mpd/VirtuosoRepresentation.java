package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a single representation entry in the dash file.
 */
public class VirtuosoRepresentation extends ElementTree {

	/** String identifying this object's type in ElementTree parsing. */
	public static final String MPD_TAG = "Representation";

	/** Base url for this representation. */
	public final String baseUrl;
	
	/** String containing the mime types set if present. */
	public final String mimeType;
	
	/** String containing language attribute if present. */
	public final String language;
	
	/** The bandwidth required for this stream. */
	public final int bandwidth;

	/** Segment detail for this representation. */
	public final VirtuosoSegment vsegment;
	
	/** The identifier for this Representation set. */
	public final String identifier;
	
	/** The codec contained within this rep. */
	public final String codec;
	
	/**
	 * Create a new representation element.
	 */
	VirtuosoRepresentation(String containers, String content, String baseUrl, String mimeType,
			String language, int bandwidth, List<ElementTree> nonXmlElements, VirtuosoSegment segment, String id, String codec) {
		super(MPD_TAG, containers, content, nonXmlElements);
		this.baseUrl=baseUrl;
		this.mimeType=mimeType;
		this.language=language;
		this.bandwidth=bandwidth;
		this.vsegment=segment;
		this.identifier = id;
		this.codec = codec;
	}
	
	@Override
    protected String internalXmlString(int indentLevel) {
	    StringBuffer sb = new StringBuffer();
    	if(vsegment!=null){
    		sb.append(vsegment.toXmlString(indentLevel));
    	}
        return sb.toString();
    }

	/** Parse a new segment representation from the given parser. 
	 * 
	 * @param xpp input to parse from.
	 * @param originalBaseUrl base URL inherited from the enclosing element.
	 * @param parentMimeType mime type inherited from the enclosing element
	 * @param parentLanguage language id inherited from the enclosing element
	 * @param parentSegmentBase segment inherited from the enclosing element
	 * @return the parsed representation. 
	 * @throws XmlPullParserException parse exception
	 * @throws IOException IO failure.
	 */
	public static VirtuosoRepresentation parse(XmlPullParser xpp, String originalBaseUrl, String parentMimeType,
			String parentLanguage, VirtuosoSegment parentSegmentBase) throws XmlPullParserException, IOException {
		String containers = parseAttributes(xpp);
		int bandwidth = ParserUtil.parseInt(xpp, "bandwidth");
		String mimeType = ParserUtil.parseString(xpp, "mimeType", parentMimeType);
		String language = ParserUtil.parseString(xpp, "lang", parentLanguage);
		VirtuosoSegment segment=null;
		boolean baseUrlAlreadySet = false;
		String id = xpp.getAttributeValue(null, "id");
		String codec = xpp.getAttributeValue(null, "codecs");
		String content=null;
		String baseUrl = originalBaseUrl;
		List<ElementTree> nonXml = new ArrayList<ElementTree>();
		do {
			xpp.next();
			if (ParserUtil.isStartTag(xpp, "BaseURL")) {
				if(!baseUrlAlreadySet) {
					baseUrl=parseBaseUrl(xpp,baseUrl,nonXml);
					baseUrlAlreadySet = true;
				}
			} else if (ParserUtil.isStartTag(xpp,"SegmentBase")) {
				segment = VirtuosoSegmentBase.parseSegmentBase(xpp, baseUrl, (VirtuosoSegmentBase) parentSegmentBase);
			} else if (ParserUtil.isStartTag(xpp,"SegmentList")) {
				segment = SegmentList.parseSegmentList(xpp,baseUrl,(SegmentList) parentSegmentBase);
			} else if (ParserUtil.isStartTag(xpp,"SegmentTemplate")) {
				segment = VirtuosoSegmentTemplate.parseSegmentTemplate(xpp, baseUrl, (VirtuosoSegmentTemplate) parentSegmentBase);
			} else if (ParserUtil.isTextTag(xpp)) {
				content=xpp.getText();
			} else if(ParserUtil.isStartTag(xpp)) {
				nonXml.add(parseElementTree(xpp));
			}
		} while (!ParserUtil.isEndTag(xpp,MPD_TAG));
		if(segment==null) {
			if (parentSegmentBase!=null) {
				//inherit segment attributes if none set
				if (parentSegmentBase instanceof VirtuosoSegmentBase) {
					if(baseUrlAlreadySet){
					    CnCLogger.Log.d("updating baseurl for segment");
					    // a copy, as the enclosing element's segment is shared by its other representations
					    parentSegmentBase = ((VirtuosoSegmentBase) parentSegmentBase).withUrl(baseUrl);
					}
						
				} else if (parentSegmentBase instanceof SegmentList){
				    if(baseUrlAlreadySet){
				        CnCLogger.Log.d("updating baseurl for segment lists");
				        parentSegmentBase = ((SegmentList) parentSegmentBase).withBaseUrl(baseUrl);
				    }
				} else {
				    CnCLogger.Log.e("Segment is not a Single Segment or Segment List");
				    parentSegmentBase = ((VirtuosoSegmentTemplate) parentSegmentBase).withBaseUrl(baseUrl);
				}
				segment=parentSegmentBase;
			}else{
				segment = new VirtuosoSegmentBase(null, null, null, 1L, 0L, null, baseUrl, 0L, -1L);
			}
		}
		return new VirtuosoRepresentation(containers,content,baseUrl,mimeType,language, bandwidth, nonXml, segment, id, codec);
	}
	

}
