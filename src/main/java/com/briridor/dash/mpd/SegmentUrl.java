package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UriUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsing for SegmentURL element.
 * <p>
 * Note the {@link #text} can be empty for this object if not provided
 * <p>
 * Parsed elements:
 * <ul><ul>
 *  <li>{@link #MPD_TAG}
 *  <li>{@link ElementTree}
 * </ul></ul>
 * <p>
 */
public class SegmentUrl extends ElementTree {

    /**
     * The MPD tag we parse for this element
     */
    public static final String MPD_TAG = "SegmentURL";


    String baseUrl;
    final String mediaUrl;

    private SegmentUrl(String attrib, String text, List<ElementTree> children, String baseUrl, String mediaUrl) {
        super(MPD_TAG, attrib, text, children);



        this.baseUrl = baseUrl;

        this.mediaUrl = mediaUrl;
    }

    static SegmentUrl parse(XmlPullParser parser, String baseUrl)
            throws XmlPullParserException, IOException {

        // media is held in mediaUrl rather than in attributes, so the playback manifest can write
        // its own local media; toXmlString puts the original back.
        String attributes = Element.parseAttributes(parser, "media");

        String text = null; //default
        List<ElementTree> children = new ArrayList<ElementTree>();

        String mediaUrl = parser.getAttributeValue(null, "media");

        long start = -1;
        long len = -1;
        String range = parser.getAttributeValue(null, "mediaRange");
        if (range != null)
        {
            String[] parts = range.split("-");
            start = Long.parseLong(parts[0]);
            if (parts.length == 2) {
                len = Long.parseLong(parts[1])-start + 1;
            }
        }

        // Nested elements are kept as generic children. The loop ends at the SegmentURL end tag.
        do {
            parser.next();

            if (ParserUtil.isTextTag(parser)) {
                text = parser.getText();

            } else if (ParserUtil.isStartTag(parser)) {
                ElementTree child = ElementTree.parseElementTree(parser); //recurse to parse children and add as child of this element
                children.add(child);
            }

        } while (!ParserUtil.isEndTag(parser, MPD_TAG));

        // text stays null when none was found, and the Element constructor turns that into an
        // empty string.
        SegmentUrl un = new SegmentUrl(attributes, text, children, baseUrl, mediaUrl);
        return un;
    }

    /** A copy of this SegmentURL under another base URL. */
    SegmentUrl withBaseUrl(String baseUrl)
    {
        return new SegmentUrl(attributes, text, children, baseUrl, mediaUrl);
    }

    @Override
    public String toXmlString(int level)
    {
        String xml = super.toXmlString(level);
        if (mediaUrl == null)
            return xml;
        int at = xml.indexOf("<" + MPD_TAG) + MPD_TAG.length() + 1;
        return xml.substring(0, at) + " media=\"" + TextUtils.htmlEncode(mediaUrl) + "\"" + xml.substring(at);
    }

    public String url()
    {
        // Resolved on each call against the base URL that was in effect where this SegmentURL was
        // parsed.
        return UriUtil.resolve(baseUrl, mediaUrl);
    }

    public String mediaReference()
    {
        // The media attribute as written, unresolved, and null when absent.
        return mediaUrl;
    }
}
