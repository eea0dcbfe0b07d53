/*
 * Parses a streaming manifest read as XML from a stream into a Manifest object. The manifest holds
 * StreamIndex entries, each filled with its QualityLevel and Chunk children, plus Protection
 * entries. parse builds its own DOM parser with external entities and DTD loading turned off where
 * the parser allows it. It then reads the root attributes and walks the root's children in
 * document order, giving each chunk a running start time as it goes. Any exception raised on the
 * way, including a missing required attribute or a non-numeric value, is logged and rethrown as a
 * ParserException.
 */
package com.briridor.virtuososdk.hssmanifest.impl;

import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.InputStream;
import java.security.InvalidParameterException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class to handle parsing of HSS manifest files.
 */
final class ManifestParser
{
    /**
     * Holds no state. Each parse call creates its own factory and builder.
     */
    public ManifestParser() {}

    /**
     * A static factory constructor to create instances of this class.
     * @return a new {@link ManifestParser} object
     */
    static ManifestParser create()
    {
        return new ManifestParser();
    }

    /**
     * Parse the xml manifest data to create a {@link Manifest} object.
     * @param inputStream The input stream containing the manifest xml data.
     * @param baseURL     The base url for the manifest. Used for creating the chunk urls.
     * @return A fully populated {@link Manifest} object
     * @exception ParserException if unable to parse manifest file
     */
    public Manifest parse(InputStream inputStream, String baseURL) throws ParserException
    {
        // A new factory and builder are made on every call, so separate parse calls share no
        // parser state.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Not every parser supports these features; any it rejects keep its defaults
        setFeatureIfSupported(dbf, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Turning off external general and parameter entities stops the parser from expanding
        // entity references that point outside the document.
        setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
        // With loading of external DTDs off, a DOCTYPE that names an outside DTD is not fetched
        // while parsing.
        setFeatureIfSupported(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db;

        try
        {
            // Creating the builder is inside the try, so a configuration failure here also ends up
            // as a ParserException.
            db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            Element docElement = doc.getDocumentElement();

            //Read the manifest attributes first.
            NamedNodeMap manifestNodeMap = docElement.getAttributes();

            // Default used only when the root has no TimeScale attribute; a non-numeric TimeScale
            // throws instead of falling back.
            long timeScaleValue = 10000000;
            Node timeScale = manifestNodeMap.getNamedItem("TimeScale");
            if(timeScale != null) {
                timeScaleValue = Long.parseLong(timeScale.getNodeValue());
            }

            // MajorVersion, MinorVersion and Duration are required: a missing one makes
            // getNamedItem return null and the call throws, which the catch below turns into a
            // ParserException.
            Manifest manifest = new Manifest(
                    Integer.parseInt(manifestNodeMap.getNamedItem("MajorVersion").getNodeValue()),
                    Integer.parseInt(manifestNodeMap.getNamedItem(
                            "MinorVersion").getNodeValue()),
                    Long.parseLong(manifestNodeMap.getNamedItem("Duration").getNodeValue()),
                    timeScaleValue);

            NodeList streamIndexElements = docElement.getChildNodes();
            // getChildNodes also counts text nodes such as whitespace, so this check only rejects
            // a root with no child nodes at all. A root holding only whitespace passes and gives a
            // manifest with no stream indexes.
            if(streamIndexElements.getLength() == 0)
            {
                throw new UnsupportedException("No StreamIndex elements found.");
            }

            // Root children that are neither StreamIndex nor Protection are skipped. Stream
            // indexes and protections are added in document order.
            for (int i = 0; i < streamIndexElements.getLength(); i++) {
                Node streamIndexNode = streamIndexElements.item(i);
                if (streamIndexNode.getNodeName().equals("StreamIndex")) {
                    NamedNodeMap indexNodeMap = streamIndexNode.getAttributes();

                    // Type, Chunks and Url are required attributes; every other StreamIndex
                    // attribute falls back to an empty string, null or 0.
                    String type = indexNodeMap.getNamedItem("Type").getNodeValue();

                    String name = "";
                    Node nameNode = indexNodeMap.getNamedItem("Name");
                    if (nameNode != null) {
                        name = nameNode.getNodeValue();
                    }

                    String language = "";
                    Node languageNode = indexNodeMap.getNamedItem("Language");
                    if (languageNode != null) {
                        language = languageNode.getNodeValue();
                    }

                    // Subtype stays null when absent, and the text constructor rejects an empty or
                    // unknown subtype, so a text stream index with no Subtype attribute fails the
                    // whole parse.
                    String subtype = null;
                    Node subtypeNode = indexNodeMap.getNamedItem("Subtype");
                    if (subtypeNode != null) {
                        //Validation of identified subtype value is done in constructor
                        subtype = subtypeNode.getNodeValue();
                    }

                    int indexValue = 0;
                    Node indexNode = indexNodeMap.getNamedItem("Index");
                    if (indexNode != null) {
                        indexValue = Integer.parseInt(indexNode.getNodeValue());
                    }

                    int chunks = Integer.parseInt(indexNodeMap.getNamedItem("Chunks").getNodeValue());

                    int qualityLevels = 0;
                    Node qualityLevelsNode = indexNodeMap.getNamedItem("QualityLevels");
                    if (qualityLevelsNode != null) {
                        qualityLevels = Integer.parseInt(qualityLevelsNode.getNodeValue());
                    }

                    int maxWidth = 0;
                    Node maxWidthNode = indexNodeMap.getNamedItem("MaxWidth");
                    if (maxWidthNode != null) {
                        maxWidth = Integer.parseInt(maxWidthNode.getNodeValue());
                    }

                    int maxHeight = 0;
                    Node maxHeightNode = indexNodeMap.getNamedItem("MaxHeight");
                    if (maxHeightNode != null) {
                        maxHeight = Integer.parseInt(maxHeightNode.getNodeValue());
                    }

                    int displayWidth = 0;
                    Node displayWidthNode = indexNodeMap.getNamedItem("DisplayWidth");
                    if (displayWidthNode != null) {
                        displayWidth = Integer.parseInt(displayWidthNode.getNodeValue());
                    }

                    int displayHeight = 0;
                    Node displayHeightNode = indexNodeMap.getNamedItem("DisplayHeight");
                    if (displayHeightNode != null) {
                        displayHeight = Integer.parseInt(displayHeightNode.getNodeValue());
                    }

                    // The Url value becomes the stream index's URL format, and each chunk's URL
                    // below is built by joining baseURL and this value with a slash.
                    String url = indexNodeMap.getNamedItem("Url").getNodeValue();

                    // Type picks the constructor. Audio keeps language but drops sizes and
                    // subtype; video keeps the four sizes but drops language and subtype; text
                    // keeps language and subtype but drops sizes. Any other type aborts the parse.
                    StreamIndex si = null;
                    if(type.equals("audio")) {
                        si = new StreamIndex(type, indexValue, language, name, chunks, qualityLevels, url);
                    }
                    else if(type.equals("video")) {
                        si = new StreamIndex(type, indexValue, name, maxWidth, maxHeight, displayWidth, displayHeight,
                                chunks,
                                qualityLevels, url);
                    }
                    else if(type.equals("text")) {
                        si = new StreamIndex(type, indexValue, language, name, subtype, chunks, qualityLevels, url);
                    }
                    else {
                        throw new InvalidParameterException(
                                "Unsupported StreamIndex type: " + type);
                    }

                    //Now that the stream index has beeen create we need to read each quality level and all the chunks.
                    NodeList streamChildren = streamIndexNode.getChildNodes();

                    // As with the root, whitespace text nodes count here, so a StreamIndex with no
                    // QualityLevel elements but some whitespace gets past this check.
                    if(streamChildren.getLength() == 0)
                    {
                        throw new InvalidParameterException("No QualityLevel elements found.");
                    }

                    // actualQualityLevels counts QualityLevel children. nextChunk is the running
                    // start time of the next chunk. previousT is the t of the last chunk, or -1
                    // before the first chunk or after a chunk without t.
                    int actualQualityLevels = 0;
                    long nextChunk=0, previousT=-1;
                    for (int qi = 0; qi < streamChildren.getLength(); qi++) {
                        Node n = streamChildren.item(qi);
                        // QualityLevel and c children may interleave; each one is handled as it
                        // appears.
                        if (n.getNodeName().equals("QualityLevel")) {
                            actualQualityLevels++;
                            NamedNodeMap qualityLevelNodeMap = n.getAttributes();

                            int mindex = 0;
                            Node mindexNode = qualityLevelNodeMap.getNamedItem("Index");
                            if (mindexNode != null) {
                                mindex = Integer.parseInt(mindexNode.getNodeValue());
                            }

                            // Bitrate is the only required QualityLevel attribute.
                            long bitrate = Long.parseLong(qualityLevelNodeMap.getNamedItem("Bitrate").getNodeValue());

                            String fourCC = "";
                            Node fourCCNode = qualityLevelNodeMap.getNamedItem("FourCC");
                            if (fourCCNode != null) {
                                fourCC = fourCCNode.getNodeValue();
                            }

                            int mMaxWidth = 0;
                            Node mMaxWidthNode = qualityLevelNodeMap.getNamedItem("MaxWidth");
                            if (mMaxWidthNode != null) {
                                mMaxWidth = Integer.parseInt(mMaxWidthNode.getNodeValue());
                            }

                            int mMaxHeight = 0;
                            Node mMaxHeightNode = qualityLevelNodeMap.getNamedItem("MaxHeight");
                            if (mMaxHeightNode != null) {
                                mMaxHeight = Integer.parseInt(mMaxHeightNode.getNodeValue());
                            }

                            int mWidth = 0;
                            Node mWidthNode = qualityLevelNodeMap.getNamedItem("Width");
                            if (mWidthNode != null) {
                                mWidth = Integer.parseInt(mWidthNode.getNodeValue());
                            }

                            int mHeight = 0;
                            Node mHeightNode = qualityLevelNodeMap.getNamedItem("Height");
                            if (mHeightNode != null) {
                                mHeight = Integer.parseInt(mHeightNode.getNodeValue());
                            }

                            String codecPrivateData = "";
                            Node codecPrivateDataNode = qualityLevelNodeMap.getNamedItem("CodecPrivateData");
                            if (codecPrivateDataNode != null) {
                                codecPrivateData = codecPrivateDataNode.getNodeValue();
                            }

                            //Only valid if type is audio
                            int samplingRate = 0;
                            Node samplingRateNode = qualityLevelNodeMap.getNamedItem("SamplingRate");
                            if (samplingRateNode != null) {
                                samplingRate = Integer.parseInt(samplingRateNode.getNodeValue());
                            }

                            int channels = 0;
                            Node channelsNode = qualityLevelNodeMap.getNamedItem("Channels");
                            if (channelsNode != null) {
                                channels = Integer.parseInt(channelsNode.getNodeValue());
                            }

                            int bitsPerSample = 0;
                            Node bitsPerSampleNode = qualityLevelNodeMap.getNamedItem("BitsPerSample");
                            if (bitsPerSampleNode != null) {
                                bitsPerSample = Integer.parseInt(bitsPerSampleNode.getNodeValue());
                            }

                            int packetSize = 0;
                            Node packetSizeNode = qualityLevelNodeMap.getNamedItem("PacketSize");
                            if (packetSizeNode != null) {
                                packetSize = Integer.parseInt(packetSizeNode.getNodeValue());
                            }

                            int audioTag = 0;
                            Node audioTagNode = qualityLevelNodeMap.getNamedItem("AudioTag");
                            if (audioTagNode != null) {
                                audioTag = Integer.parseInt(audioTagNode.getNodeValue());
                            }

                            String waveFormatEx = "";
                            Node waveFormatExNode = qualityLevelNodeMap.getNamedItem("WaveFormatEx");
                            if (waveFormatExNode != null) {
                                waveFormatEx = waveFormatExNode.getNodeValue();
                            }

                            // type is already limited to audio, video or text by the check above,
                            // so one of these branches always sets toAdd.
                            QualityLevel toAdd = null;
                            if (type.equals("audio")) {
                                toAdd = new QualityLevel(type, mindex, bitrate, fourCC, samplingRate,
                                        channels, bitsPerSample, packetSize, audioTag,
                                        codecPrivateData, waveFormatEx);
                            }
                            else if (type.equals("video")) {
                                toAdd = new QualityLevel(type, mindex, bitrate, fourCC, mMaxWidth, mMaxHeight, mWidth, mHeight,
                                        codecPrivateData);
                            }
                            else if (type.equals("text")) {
                                toAdd = new QualityLevel(type, mindex, bitrate, fourCC);
                            }

                            si.addQualityLevel(toAdd);
                        }
                        else if (n.getNodeName().equals("c")) {
                            NamedNodeMap cNodeMap = n.getAttributes();
                            // The chunk number n is optional and stays -1 when absent.
                            Node nNode = cNodeMap.getNamedItem("n");
                            long number = -1;
                            if (nNode != null) {
                                number = Long.parseLong(nNode.getNodeValue());
                            }

                            long t= -1;
                            Node tNode = cNodeMap.getNamedItem("t");
                            if (tNode != null) {
                                // An explicit t resets the running clock, so later chunks without
                                // t count on from this value.
                                t = Long.parseLong(tNode.getNodeValue());
                                nextChunk = t;
                            }

                            long d= -1;
                            Node dNode = cNodeMap.getNamedItem("d");
                            if (dNode != null) {
                                d = Long.parseLong(dNode.getNodeValue());
                            }

                            // A chunk must carry at least one of t and d, or there is no way to
                            // place it or advance the clock.
                            if (t== -1 && d== -1){
                                throw new InvalidParameterException("No d or t found in chunk.");
                            }

                            // This catches a chunk that did not move the clock past the previous
                            // explicit t. Example: chunk t=0 with no d leaves previousT=0 and
                            // nextChunk=0. A following chunk with only d=20 still has nextChunk 0,
                            // equal to previousT, and throws. A following t=50 would pass.
                            if(previousT >-1 && nextChunk == previousT){
                                throw new InvalidParameterException("No t found in chunk. Previous chunk had t but no d");
                            }

                            Chunk toAdd;
                            // The chunk gets the computed start nextChunk and also the raw t,
                            // which is -1 when the element had none.
                            toAdd = new Chunk(number, d, baseURL+"/"+url, nextChunk, t);
                            previousT = t;
                            // A missing d adds nothing. Example: c d=20 followed by c d=20 with no
                            // t starts the chunks at 0 and 20 and leaves nextChunk at 40.
                            nextChunk += d==-1? 0 : d;
                            si.addChunk(toAdd);
                        }
                    }
                    // The declared QualityLevels value wins unless it is 0 or absent, in which
                    // case the counted children are used. Example: absent with 3 QualityLevel
                    // children gives 3; declared 4 with 3 children stays 4.
                    int toSet = qualityLevels == 0 && actualQualityLevels > 0 ? actualQualityLevels : qualityLevels;
                    si.setNumberOfQualityLevels(toSet);

                    manifest.addStreamIndex(si);
                }
                else if(streamIndexNode.getNodeName().equals("Protection")) {
                    // Each ProtectionHeader child adds its own Protection, so one Protection
                    // element can give several entries; a Protection with none aborts the parse.
                    boolean gotProtection = false;

                    NodeList dataNodes = streamIndexNode.getChildNodes();
                    for(int pi=0; pi<dataNodes.getLength(); pi++) {
                        Node protectionNode = dataNodes.item(pi);
                        if(protectionNode.getNodeName().equals("ProtectionHeader")) {
                            NamedNodeMap pn = protectionNode.getAttributes();
                            // SystemID is required; the header body is taken from getTextContent,
                            // which joins all text beneath the element and is stored without
                            // further decoding.
                            String systemID = pn.getNamedItem("SystemID").getNodeValue();
                            String data = protectionNode.getTextContent();

                            Protection toAdd = new Protection(systemID, data);
                            manifest.addProtection(toAdd);

                            gotProtection = true;
                        }
                    }
                    if(!gotProtection) {
                        throw new InvalidParameterException(
                                "Did not find ProtectionHeader" + "in Protection element.");
                    }
                }
            }
            return manifest;

        } catch (Exception e) {
            // The original exception is kept as the cause, so callers catching ParserException can
            // still reach the underlying parse or number error.
            CnCLogger.Log.d(getClass().getName(), "Exception Handled, logged for tracking.",e);
            throw new ParserException(e.getMessage(), e);
        }
    }

    /**
     * Only ParserConfigurationException from setFeature is swallowed. These calls run before the
     * try in parse, so any other exception thrown here would leave parse without being wrapped.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory dbf, String feature, boolean value)
    {
        try
        {
            dbf.setFeature(feature, value);
        }
        catch (ParserConfigurationException ignored)
        {
            // Feature not supported by this parser
        }
    }
}
