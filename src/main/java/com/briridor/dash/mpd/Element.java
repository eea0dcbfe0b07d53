package com.briridor.dash.mpd;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base for objects which represent an XML Element.
 */
public class Element {

    /** Element name */
    public final String name;

    /** Element attributes, empty if none. When produced by
     * {@link #parseAttributes} each attribute is prefixed with a single space */
    public final String attributes;

    /** Any textual data included with the element, empty if none.
     * Whitespace will be trimmed.
     */
    public final String text;


    /**
     * Create an Element from provided data
     * @param name Element tag name
     * @param attributes of the element (including leading white space)
     * @param text text associated with the element, if any (will be trimmed of white space)
     */
    public Element(String name, String attributes, String text)
    {
        this.name = name;
        // Null and empty both become an empty string, so attributes and text are never null.
        this.attributes =  TextUtils.isEmpty(attributes) ? "" : attributes;
        // Only text is trimmed. Attributes keep their leading spaces because toXmlString appends
        // them directly after the tag name.
        this.text =  TextUtils.isEmpty(text) ? "" : text.trim();
    }

    /**
     * Create an Element from provided data with no text
     * @param name Element tag name
     * @param attributes of the element
     */
    public Element(String name, String attributes)
    {
        this(name , attributes, null);
    }

    /**
     * Parse the attributes of the parser's current tag. A space character
     * will be placed before each attrib name/value pair
     * @param parser the xml parser
     * @return a string containing all valid attributes
     */
    public static String parseAttributes(XmlPullParser parser)
    {
        return parseAttributes(parser, null);
    }

    /**
     * Parse the attributes of the parser's current tag. A space character
     * will be placed before each attrib name/value pair
     * @param parser the xml parser
     * @param attribToExclude attribute to exclude
     * @return a string containing all valid attributes
     */
    public static String parseAttributes(XmlPullParser parser, String attribToExclude)
    {
        // Example: attributes id="1" and lang="en" give ' id="1" lang="en"'.
        StringBuffer buf = new StringBuffer();
        int count = parser.getAttributeCount();

        for(int i=0;i<count;i++)
        {
            String attrib = parser.getAttributeName(i);
            // A null or empty exclusion keeps every attribute. Otherwise only the exact,
            // case-sensitive name match is dropped.
            if(TextUtils.isEmpty(attribToExclude) || !attribToExclude.equals(attrib))
            {
                buf.append(" ");
                buf.append(attrib);
                buf.append("=\"");
                buf.append(TextUtils.htmlEncode(parser.getAttributeValue(i)));
                buf.append("\"");
            }
        }
        return buf.toString();
    }
}
