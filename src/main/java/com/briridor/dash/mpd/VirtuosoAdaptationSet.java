package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.MimeTypes;
import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsing for AdaptationSet element.
 * <p>
 * Parsed elements:
 * <ul><ul>
 *  <li>{@link #MPD_TAG}
 *  <li>{@link VirtuosoSegmentBase}
 *  <li>{@link VirtuosoSegmentTemplate}
 *  <li>{@link SegmentList}
 *  <li>{@link VirtuosoRepresentation}
 *  <li>{@link ElementTree}
 * </ul></ul>
 */
public class VirtuosoAdaptationSet extends ElementTree {

    public static final String MPD_TAG = "AdaptationSet";

    /**
     * One of {@link #TYPE_AUDIO}, {@link #TYPE_VIDEO}, {@link #TYPE_TEXT}, or
     * {@link #TYPE_UNKNOWN}
     */
    public final int type;


    /** Base URL if provided for this set of content components. Resolved using any parent provided base url */
    public final String baseUrl;

    /**
     * Collection of all representations of the adaptation set.
     */
    public final List<VirtuosoRepresentation> representations;

    /**
     * Content language, if provided. Do not parse, just store the content.
     */
    public final String language;

    /**
     * Default mime type, if provided.
     */
    public final String mimetype;

    /**
     * Holds VirtuosoSegmentBase, VirtuosoSegmentTemplate or SegmentList, if any.
     */
    public final VirtuosoSegment vsegment;

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_TEXT = 5;
    public static final int TYPE_INIT = 6;

    VirtuosoAdaptationSet(String attribs, String text, String baseUrl
            , int type, String lang, String mimeType, List<ElementTree> children
            , List<VirtuosoRepresentation> reps, VirtuosoSegment vsegment) {
        super(MPD_TAG, attribs, text, children);

        this.type = type;
        this.baseUrl = baseUrl;
        // Representations are stored as given, not wrapped read-only like children.
        this.representations = reps;
        this.language = lang;
        this.mimetype = mimeType;
        this.vsegment = vsegment;
    }


    /**
     * Segment info is written before representations, and both follow the plain children in
     * toXmlString output.
     */
    @Override
    protected String internalXmlString(int lvl) {
        StringBuffer buf = new StringBuffer();

        if(vsegment != null)
            buf.append(vsegment.toXmlString(lvl));
        for(VirtuosoRepresentation r : representations)
            buf.append(r.toXmlString(lvl));

        return buf.toString();
    }

    /**
     * parentSeg is the segment description inherited from the enclosing element. A SegmentBase,
     * SegmentList or SegmentTemplate here replaces it, with the inherited one passed in to build
     * on.
     */
    public static VirtuosoAdaptationSet parse(XmlPullParser parser, String parentBaseUrl, VirtuosoSegment parentSeg)
            throws XmlPullParserException, IOException {

        String attributes = Element.parseAttributes(parser);
        // Must run while the parser is still on the AdaptationSet start tag. contentType takes
        // priority over mimeType.
        int type = typeFromContentType(parser);
        //language
        String lang = ParserUtil.parseString(parser, "lang");
        //mime type
        String mimeType = ParserUtil.parseString(parser, "mimeType");


        // Starts as the parent's base URL. Only the first BaseURL child refines it and is stored.
        String baseUrl = parentBaseUrl;
        String text = null; //default
        boolean baseUrlNodeSet = false;
        List<ElementTree> children = new ArrayList<ElementTree>();
        List<VirtuosoRepresentation> reps = new ArrayList<VirtuosoRepresentation>();

        VirtuosoSegment vsegment = parentSeg;
        do {
            parser.next();

            if (ParserUtil.isStartTag(parser, "BaseURL")) {
                if(!baseUrlNodeSet)
                {
                    baseUrl = parseBaseUrl(parser, baseUrl, children);
                    baseUrlNodeSet = true;
                }
            }
            else if (ParserUtil.isStartTag(parser, "Representation")) {
                // Each representation gets the base URL and segment info as they stand at this
                // point, so only elements placed before it in the document affect it.
                VirtuosoRepresentation rep = VirtuosoRepresentation.parse(parser, baseUrl, mimeType, lang, vsegment);
                reps.add(rep);
            }
            else if (ParserUtil.isStartTag(parser, "SegmentBase")) {
                vsegment = VirtuosoSegmentBase.parseSegmentBase(parser, baseUrl, (VirtuosoSegmentBase)vsegment);
            } else if (ParserUtil.isStartTag(parser, "SegmentList")) {
                vsegment = SegmentList.parseSegmentList(parser, baseUrl, (SegmentList)vsegment);
            } else if (ParserUtil.isStartTag(parser, "SegmentTemplate")) {
                vsegment = VirtuosoSegmentTemplate.parseSegmentTemplate(parser, baseUrl, (VirtuosoSegmentTemplate)vsegment);
            }
            else if(ParserUtil.isTextTag(parser))
            {
                text = parser.getText();
            }
            else if(ParserUtil.isStartTag(parser))
            {
                ElementTree child = ElementTree.parseElementTree(parser); //recurse to parse children and add as child of this element
                children.add(child);
            }
        } while (!ParserUtil.isEndTag(parser, MPD_TAG));


        //if we have an unknown type
        if(type == TYPE_UNKNOWN)
        {
            //try and get it from the mime type, falling back to the mime type of the
            //first representation when it differs from that of the adaptation set
            type = typeFromMimeType(mimeType);
            // Only the first representation is consulted. Example: no contentType, no set
            // mimeType, and a first representation of video/mp4 give TYPE_VIDEO, and the set's
            // mimeType becomes video/mp4.
            if(type == TYPE_UNKNOWN && reps.size() > 0)
            {
                String repMimeType = reps.get(0).mimeType;
                if(!TextUtils.isEmpty(repMimeType) && !repMimeType.equals(mimeType))
                {
                    mimeType = repMimeType;
                    type = typeFromMimeType(repMimeType);
                }
            }
        }

        VirtuosoAdaptationSet adptSet = new VirtuosoAdaptationSet(attributes, text, baseUrl,
                type, lang, mimeType, children, reps, vsegment);


        return adptSet;
    }

    protected static int typeFromMimeType(String mimeType)
    {
        if(!TextUtils.isEmpty(mimeType))
        {
            // Prefix checks are case-sensitive, so "audio/mp4" gives TYPE_AUDIO but "Audio/mp4"
            // does not.
            if(mimeType.startsWith("audio"))
            {
                return TYPE_AUDIO;
            }
            if(mimeType.startsWith("video"))
            {
                return TYPE_VIDEO;
            }
            if(MimeTypes.isText(mimeType))
            {
                return TYPE_TEXT;
            }
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Reads the parser's current tag, so it must be called before the parser advances.
     */
    protected static int typeFromContentType(XmlPullParser parser)
    {
        final String contentType = parser.getAttributeValue(null, "contentType");
        if(!TextUtils.isEmpty(contentType))
        {
            if(contentType.startsWith("audio"))
            {
                return TYPE_AUDIO;
            }
            if(contentType.startsWith("video"))
            {
                return TYPE_VIDEO;
            }
            // Values such as "image" fall through to TYPE_UNKNOWN, which later lets the mime type
            // decide.
            if(contentType.startsWith("text"))
            {
                return TYPE_TEXT;
            }
        }
        return TYPE_UNKNOWN;
    }

}
