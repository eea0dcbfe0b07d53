package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UriUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsing for Initialization element.
 * <p>
 * Parsed elements:
 * <ul><ul>
 *  <li>{@link #MPD_TAG}
 *  <li>{@link ElementTree}
 * </ul></ul>
 */
public class VirtuosoInitialization extends ElementTree {

    /**
     * The MPD tag we parse for this element
     */
    public static final String MPD_TAG = "Initialization";


    /** Base url that is valid for this initialization */
    public final String baseUri;

    /** Source url of the initialization, from the sourceURL attribute, if provided */
    public final String referenceUri;

    /** Start of the range if provided, otherwise 0 */
    public final long start;

    /** Length of the range if provided, otherwise -1 */
    public final long length;

    private VirtuosoInitialization(String attrib, String text, List<ElementTree> children, String baseUri
            , String ref, long start, long length) {
        super(MPD_TAG, attrib, text, children);


        this.baseUri = baseUri;
        this.referenceUri = ref;
        this.start = start;
        this.length = length;
    }

    public String sourceUrl()
    {
        return referenceUri;
    }


    public String url()
    {
        // Resolved on each call against the base URL that was in effect at parse time.
        return UriUtil.resolve(baseUri, referenceUri);
    }

    static VirtuosoInitialization parse(XmlPullParser parser, String baseUri)
            throws XmlPullParserException, IOException {

        // sourceURL is held in referenceUri rather than in attributes, so the written XML omits
        // it.
        String attributes = Element.parseAttributes(parser, "sourceURL");
        String ref = parser.getAttributeValue(null, "sourceURL");

        long start, end;
        // With no range attribute, start stays 0 and length stays -1.
        start = end = 0;
        long len = -1;
        String range = parser.getAttributeValue(null, "range");
        if(range != null)
        {
            // The end byte is inclusive, so "0-861" gives start 0 and length 862. "500" alone
            // gives start 500 and length -1. Parts are trimmed, so "0 - 861" also parses, and a
            // non-numeric part throws NumberFormatException.
            String [] parts = range.split("-");
            start = Long.parseLong(parts[0].trim());
            if(parts.length == 2)
            {
                end = Long.parseLong(parts[1].trim());
                len = end - start +1;
            }
        }

        String text = null; //default
        List<ElementTree> children = new ArrayList<ElementTree>();

        do {
            parser.next();

            if (ParserUtil.isTextTag(parser)) {
                text = parser.getText();

            } else if (ParserUtil.isStartTag(parser)) {
                ElementTree child = ElementTree.parseElementTree(parser); //recurse to parse children and add as child of this element
                children.add(child);
            }

        } while (!ParserUtil.isEndTag(parser, MPD_TAG));

        VirtuosoInitialization init = new VirtuosoInitialization(attributes, text, children, baseUri, ref, start, len);
        return init;
    }

}
