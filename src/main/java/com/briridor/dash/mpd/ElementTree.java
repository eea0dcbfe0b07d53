package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UriUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for elements in an xml tree. Will be a subclass of {@link Element} but also will
 * contain a List of child elements.
 */
public class ElementTree extends Element {

    /** Children elements of this element */
    public final List<ElementTree> children;


    /**
     * Create an ElementTree with no child text of its own
     * @param name Element tag name
     * @param attributes of the element
     * @param children any children elements, will not be modified
     */
    protected ElementTree(String name, String attributes, List<ElementTree> children)
    {
        this(name, attributes, null, children);
    }

    /**
     * Create an ElementTree from provided data
     * @param name Element tag name
     * @param attributes  of the element
     * @param text text associated with the element, if any
     * @param children any children elements, will not be modified
     */
    protected ElementTree(String name, String attributes, String text, List<ElementTree> children)
    {
        super(name, attributes, text);

        // children is never null. A null list becomes an immutable empty list. A given list is
        // wrapped read-only but not copied, so later changes by the caller still show through.
        if(children == null)
            this.children = Collections.emptyList();
        else
            this.children = Collections.unmodifiableList(children);
    }

    /**
     * Parse an elements content into an ElementTree.
     * @param parser the xml parser, the current tag should be one representing the element to parse
     * @return an ElementTree
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static ElementTree parseElementTree(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String name = parser.getName();
        String attribs = parseAttributes(parser); //must call here as once we go further in tree we are no longer on the correct tag

        String text = "";
        List<ElementTree> children = null;
        // Reads until this element's end tag. Each text event overwrites text, so only the last
        // text run is kept. Nested start tags are parsed recursively, which consumes their end
        // tags before the loop checks again.
        do
        {
            parser.next();

            if(ParserUtil.isTextTag(parser))
            {
                //have found some text
                text = parser.getText();
            }
            else if(ParserUtil.isStartTag(parser))
            {
                // Created on first child only, so a leaf keeps the shared empty list.
                if(children == null)
                    children = new ArrayList<ElementTree>();
                ElementTree child = parseElementTree(parser); //recurse to parse children and add as child of this element
                children.add(child);
            }
        }
        while(!ParserUtil.isEndTag(parser, name));


        return new ElementTree(name, attribs, text, children);

    }

    /**
     * Parse a BaseURL element, add it to the container and resolve it against the parent base url
     * @return the resolved base url
     */
    protected static String parseBaseUrl(XmlPullParser parser, String parentBaseUrl, List<ElementTree> container) throws XmlPullParserException, IOException
    {
        String attribs = parseAttributes(parser);
        // The parser is left on the text event, not on the BaseURL end tag. The caller's loop then
        // steps past that end tag.
        parser.next();
        String text = parser.getText();
        ElementTree baseUrl = new ElementTree("BaseURL", attribs, text, null);
        container.add(baseUrl);
        String baseUrlText = text;
        return UriUtil.resolve(parentBaseUrl, baseUrlText);
    }

    /**
     * Return an xml string of hierarchy without internal data of subclasses
     * @param excludeTag tag to exclude from text, only applies to child tags
     * @return the xml string
     */
    public String rawChildrenData(String excludeTag)
    {
        return rawChildrenData(true, excludeTag);
    }

    /**
     * Return an xml string of hierarchy
     * @param excludeInternals whether to leave out internal data of subclasses
     * @return the xml string
     */
    public String rawChildrenData(boolean excludeInternals)
    {
        return rawChildrenData(excludeInternals, null);
    }

    /**
     * Return an xml string of hierarchy
     * @param excludeInternals whether to leave out internal data of subclasses
     * @param excludeTag tag to exclude from text, only applies to child tags
     * @return the xml string
     */
    public String rawChildrenData(boolean excludeInternals, String excludeTag)
    {
        StringBuffer buf = new StringBuffer();

        // Only direct children are filtered here, and their toXmlString filters one level further.
        for(ElementTree c : children)
        {
            if(TextUtils.isEmpty(excludeTag) || !c.name.equals(excludeTag))
                buf.append(c.toXmlString(0, excludeInternals, excludeTag));
        }
        // Subclass internals such as segments and representations come after all plain children.
        if(!excludeInternals)
        {
            String y = internalXmlString(0);
            if(!TextUtils.isEmpty(y))
                buf.append(y);
        }
        return buf.toString();
    }

    /**
     * Check all the elements for a content protection map
     * @return true if cont protect found, false otherwise
     */
    public boolean hasContentProtection()
    {
        boolean retVal = false;
        // Only direct children are checked, by tag name ignoring case.
        for(ElementTree t : children)
        {
            // check for a tag named ContentProtection
            if(t.name.equalsIgnoreCase("ContentProtection"))
            {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * @return true if Widevine protection found, false otherwise
     */
    public boolean hasWidevineProtection() {

        // check for scheme attribute that indicates Widevine protection
        boolean retVal = false;
        for(ElementTree t : children)
        {
            // check for a tag named ContentProtection
            if(t.name.equalsIgnoreCase("ContentProtection"))
            {
                // check for existence of scheme attribute, and compare with known CENC scheme.
                if (!TextUtils.isEmpty(t.attributes)) {
                    // The whole lowercased attribute string is searched, so the scheme id may sit
                    // in any attribute.
                    if (t.attributes.toLowerCase().contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                        retVal = true;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * @return the PSSH data or null if none found.
     */
    public String cencPsshData() {

        for(ElementTree t : children)
        {
            // check for a tag named ContentProtection
            if(t.name.equalsIgnoreCase("ContentProtection"))
            {
                // check for existence of scheme attribute, and compare with known CENC scheme.
                if (!TextUtils.isEmpty(t.attributes)) {
                    // Returns the text of the first cenc:pssh child found. A matching
                    // ContentProtection without one lets the search move on to later elements.
                    if (t.attributes.toLowerCase().contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                        // found the correct tag. look for the pssh record inside.
                        for(ElementTree t1 : t.children)
                        {
                            // Matches the prefixed name as written in the document, so the same
                            // element under another prefix is not found.
                            if (t1.name.equalsIgnoreCase("cenc:pssh"))
                            {
                                // this is the pssh data.
                                return t1.text;
                            }
                        }

                    }
                }
            }
        }
        return null;
    }

    /**
     * Return an xml string of hierarchy without any base url entries
     * @return the xml string
     */
    public String rawChildrenDataNoBaseUrl()
    {
        return rawChildrenData("BaseURL");
    }

    /**
     * Return an xml string of hierarchy
     * @return the xml string
     */
    public String rawChildrenData()
    {
        return rawChildrenData(null);
    }

    /**
     * Return a an xml string from this element tree data
     * @param level any number of tabs to prepend at at start of line
     * @param excludeInternals whether to leave out internal data of subclasses
     * @param excludeTag tag to exclude from text, only applies to child tags
     * @return an xml string repsentation of data
     */
    public String toXmlString(int level, boolean excludeInternals, String excludeTag)
    {
        StringBuffer buf = new StringBuffer();

        String indentation = "";
        // Example: level 2 gives two tabs before the tags and three before the text line.
        for(int i=0;i<level;i++)
            indentation += "\t";

        buf.append(indentation);
        //start tag
        buf.append("<");
        buf.append(name);
        if(!TextUtils.isEmpty(attributes))
            buf.append(attributes);
        buf.append(">");
        // Every line ends with CRLF.
        buf.append("\r\n");

        if(!TextUtils.isEmpty(text))
        {
            buf.append(indentation);
            buf.append("\t");
            buf.append(TextUtils.htmlEncode(text));
            buf.append("\r\n");
        }

        for(ElementTree c : children)
        {
            // excludeTag and excludeInternals apply only at this level. Grandchildren are written
            // with toXmlString(level+1), which keeps every tag and includes internals.
            if(TextUtils.isEmpty(excludeTag) || !c.name.equals(excludeTag))
                buf.append(c.toXmlString(level+1));
        }

        if(!excludeInternals)
        {
            String y = internalXmlString(level+1);
            if(!TextUtils.isEmpty(y))
                buf.append(y);
        }
        //end tag
        buf.append(indentation);
        buf.append("</");
        buf.append(name);
        buf.append(">");
        buf.append("\r\n");

        return buf.toString();
    }


    /**
     * Return a an xml string from this element tree data
     * @param level any number of tabs to prepend at at start of line
     * @return an xml string repsentation of data
     */
    public String toXmlString(int level)
    {
        return toXmlString(level, false, null);
    }

    public String toXmlString()
    {
        return toXmlString(0);
    }

    /**
     * If objects inheriting from this class contain internal data
     * other than what it held in it's child list, that can be
     * converted to an xml string it should be provided here
     * @param level indentation level
     * @return the string or null if none
     */
    protected String internalXmlString(int level)
    {
        // Default: no internal data, so nothing extra is written.
        return null;
    }
}
