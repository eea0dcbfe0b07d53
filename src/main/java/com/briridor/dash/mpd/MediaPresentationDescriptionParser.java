package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for Virtuoso MediaPresentationDescription.
 *<br><br>
 * Each object in the hierarchy that corresponds to an MPD element is an {@link ElementTree},
 * from which the element can be written back as xml.
 *<br><br>
 * See {@link VirtuosoMediaPresentationDescription} for the parsing of the MPD element.
 *
 */
public class MediaPresentationDescriptionParser extends DefaultHandler implements UriLoadable.Parser<VirtuosoMediaPresentationDescription> {

    private final XmlPullParserFactory parserFactory;
    private final String contentId;

    public MediaPresentationDescriptionParser() {
        this(null);
    }

    public MediaPresentationDescriptionParser(String contentId) {
        this.contentId = contentId;
        try {
            // One factory per parser object. Each parse call creates a fresh pull parser from it.
            parserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
        }
    }

    @Override
    public VirtuosoMediaPresentationDescription parse(String connectionUrl, InputStream inputStream)
            throws IOException, ParserException {
        try {
            XmlPullParser xpp = parserFactory.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the document.
            xpp.setInput(inputStream, null);

            // next() skips the declaration, comments and processing instructions, so the first
            // event it reports must be the MPD start tag. The name check is case-sensitive.
            if (xpp.next() != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a valid media presentation description");

            }
            return parseDescription(xpp, connectionUrl);
        } catch (XmlPullParserException e) {
            // XML errors and value parse errors both reach the loader as ParserException, with the
            // cause wrapped.
            throw new ParserException(e);
        } catch (ParseException e) {
            throw new ParserException(e);
        }
    }

    /**
        * Subclasses can override this method if they wish to provide a custom implementation. Default
        * behavior simply parses as a single stream.
        * @param xpp parser positioned on the MPD tag
        * @param connectionUrl url the description was loaded from
        * @return the parsed description
        * @throws XmlPullParserException
        * @throws IOException
        * @throws ParseException
        */
    protected VirtuosoMediaPresentationDescription parseDescription(XmlPullParser xpp, String connectionUrl) throws XmlPullParserException, IOException, ParseException {
        return VirtuosoMediaPresentationDescription.parse(xpp, connectionUrl);
    }

}
