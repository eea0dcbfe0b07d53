package com.briridor.virtuososdk.hssmanifest.impl;

import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Stream Index information
 */
public class StreamIndex implements Cloneable
{
    /**
     * As with QualityLevel, the type picks the constructor. Fields outside the type are 0 or "".
     * After construction, language and subtype are never null.
     */
    private String type;
    private String language;
    private String name;
    private String subtype;
    private int index;
    private int numberOfChunks;
    private int numberOfQualityLevels;
    private String urlFormat;
    private int maxWidth;
    private int maxHeight;
    private int displayWidth;
    private int displayHeight;
    /**
     * These lists start empty and grow only through addQualityLevel and addChunk. numberOfChunks
     * and numberOfQualityLevels are declared counts and are never derived from the list sizes.
     */
    private List<QualityLevel> qualityLevels = new LinkedList<>();
    private List<Chunk> chunks = new LinkedList<>();

    /**
     * Private, so every instance goes through a type-checked constructor.
     */
    private StreamIndex()
    {}

    /**
     * <p>A constructor containing parameters common to all type of stream index elements</p>
     * @param type               - The type of this level eg "audio", "video" etc.
     * @param index              - The index number associated with this stream index element
     * @param name               - The name for this stream index
     * @param numberOfChunks        - The number of chunks for this stream index
     * @param numberOfQualityLevels - The number of quality levels associated with this stream index
     * @param urlFormat             - A format string used when constructing chunk urls
     */
    public StreamIndex(String type, int index, String name, int numberOfChunks, int numberOfQualityLevels, String urlFormat)
    {
        // This form passes an empty language to the audio constructor, so it accepts only type
        // "audio" and throws for any other type.
        this(type, index,"", name, numberOfChunks, numberOfQualityLevels, urlFormat);
    }

    /**
     * <p>A constructor containing parameters used with audio stream index elements</p>
     * @param type                  - The type of this level eg "audio", "video" etc.
     * @param index                 - The index number associated with this stream index element
     * @param language              - The language code for the audio data
     * @param name                  - The name for this stream index
     * @param numberOfChunks        - The number of chunks for this stream index
     * @param numberOfQualityLevels - The number of quality levels associated with this stream index
     * @param urlFormat             - A format string used when constructing chunk urls
     */
    public StreamIndex(String type, int index, String language, String name, int numberOfChunks, int numberOfQualityLevels, String urlFormat)
    {
        this();
        if(type.equals("audio"))
        {
            // Only null is replaced. An empty language is kept as given.
            if(language == null)
            {
                language = "";
            }
            this.type = type;
            this.index = index;
            this.language = language;
            this.name = name;
            this.numberOfChunks = numberOfChunks;
            this.numberOfQualityLevels = numberOfQualityLevels;
            this.urlFormat = urlFormat;
            this.maxHeight = 0;
            this.maxWidth = 0;
            this.displayWidth = 0;
            this.displayHeight = 0;
            this.subtype = "";
        }
        else
        {
            throw new InvalidParameterException("Tried to use audio stream index constructor using " + type + " stream index type data.");
        }
    }

    /**
     *
     * @param type                  - The type of this level eg "audio", "video" etc.
     * @param index                 - The index number associated with this stream index element
     * @param language              - The language code for the text data
     * @param name                  - The name for this stream index
     * @param subtype               - The text segment subtype
     * @param numberOfChunks        - The number of chunks for this stream index
     * @param numberOfQualityLevels - The number of quality levels associated with this stream index
     * @param urlFormat             - A format string used when constructing chunk urls
     */
    public StreamIndex(String type, int index, String language, String name, String subtype, int numberOfChunks, int numberOfQualityLevels, String urlFormat)
    {
        this();
        if(type.equals("text"))
        {
            // The subtype must be non-empty and listed in
            // HSSConstants.STREAM_INDEX_SUBTYPE_VALUES. Otherwise construction throws, even when
            // every other argument is valid.
            if(!TextUtils.isEmpty(subtype) && HSSConstants.STREAM_INDEX_SUBTYPE_VALUES.contains(subtype))
            {
                // Here both null and empty become "", unlike the audio constructor, which only
                // replaces null.
                if(TextUtils.isEmpty(language))
                {
                    language = "";
                }
                this.type = type;
                this.index = index;
                this.language = language;
                this.name = name;
                this.numberOfChunks = numberOfChunks;
                this.numberOfQualityLevels = numberOfQualityLevels;
                this.urlFormat = urlFormat;
                this.maxHeight = 0;
                this.maxWidth = 0;
                this.displayWidth = 0;
                this.displayHeight = 0;
                this.subtype = subtype;
            }
            else
            {
                // The message lists the accepted subtype values.
                throw new InvalidParameterException("Segment Subtype not defined as one of: " + Arrays.toString(HSSConstants.STREAM_INDEX_SUBTYPE_VALUES.toArray(new String[0])));
            }
        }
        else
        {
            throw new InvalidParameterException("Tried to use text stream index constructor using " + type + " stream index type data.");
        }
    }

    /**
     * @param type                  - The type of this level eg "audio", "video" etc.
     * @param index                 - The index number associated with this stream index element
     * @param name                  - The name for this stream index
     * @param maxWidth              - The maximum width in pixels for this stream index
     * @param maxHeight             - The maximum height in pixels for this stream index
     * @param displayWidth          - The display width in pixels for this stream index
     * @param displayHeight         - The display height in pixels for this stream index
     * @param numberOfChunks        - The number of chunks for this stream index
     * @param numberOfQualityLevels - The number of quality levels associated with this stream index
     * @param urlFormat             - A format string used when constructing chunk urls
     */
    public StreamIndex(String type, int index, String name, int maxWidth, int maxHeight, int displayWidth, int displayHeight, int numberOfChunks, int numberOfQualityLevels, String urlFormat)
    {
        this();
        if(type.equals("video"))
        {
            this.type = type;
            this.index = index;
            this.name = name;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.numberOfChunks = numberOfChunks;
            this.numberOfQualityLevels = numberOfQualityLevels;
            this.urlFormat = urlFormat;
            // Language and subtype are set to "" so that toString never reads a null language from
            // a video index.
            this.language = "";
            this.subtype = "";
        }
        else
        {
            throw new InvalidParameterException("Tried to use video stream index constructor using " + type + " stream index type data.");
        }
    }

    @Override
    public StreamIndex clone() throws CloneNotSupportedException
    {
        // The copy is rebuilt from the attributes only. Its quality level and chunk lists start
        // empty. MaxWidth and MaxHeight carry over only for video, because the audio and text
        // constructors zero them.
        super.clone();

        if(type.equals("audio"))
        {
            return new StreamIndex(type, index, language, name, numberOfChunks, numberOfQualityLevels, urlFormat);
        }
        else if(type.equals("video"))
        {
            return new StreamIndex(type, index, name, maxWidth, maxHeight, displayWidth, displayHeight, numberOfChunks, numberOfQualityLevels, urlFormat);
        }
        else if(type.equals("text"))
        {
            return new StreamIndex(type, index, language, name, subtype, numberOfChunks, numberOfQualityLevels, urlFormat);
        }

        // Constructors admit only "audio", "video" or "text", and type has no setter, so this
        // return is not reached.
        return null;
    }

    /**
     * The type of the data that this level represents. One of audio, video, etc
     * @return A string representing the type
     */
    public String type()
    {
        return type;
    }

    /**
     * The index number associated with this stream index element
     * @return An integer value of the index
     */
    public int index()
    {
        return index;
    }

    /**
     * The language associated with this stream index element. Only valid for audio and text stream indexes
     * @return A string language specifier
     */
    public String language()
    {
        return language;
    }

    /**
     * The name for this stream index
     * @return A string containing the name
     */
    public String name()
    {
        return name;
    }

    /**
     *  The number of chunks for this stream index
     * @return An integer representing the number of chunks
     */
    public int numberOfChunks()
    {
        return numberOfChunks;
    }

    /**
     * The number of quality levels associated with this stream index
     * @return An integer representing the number of quality levels
     */
    public int numberOfQualityLevels()
    {
        return numberOfQualityLevels;
    }

    /**
     *  A format string used when constructing chunk urls
     * @return A string url format
     */
    public String urlFormat()
    {
        return urlFormat;
    }

    /**
     * The list of quality level elements associated with this stream index element
     * @return A list of quality levels
     */
    public List<QualityLevel> qualityLevels()
    {
       // Returns the list held by this index, not a copy. Changes made through it show up in
       // toString.
       return qualityLevels;
    }

    /**
     * The list of chunk elements associated with this stream index element
     * @return A list of chunks
     */
    public List<Chunk> chunks()
    {
        // Returns the list held by this index, not a copy. Changes made through it show up in
        // toString.
        return chunks;
    }

    /**
     * The maximum width in pixels for this stream index. Only valid for video stream indexes
     * @return An integer representing the maximum width
     */
    public int maxWidth()
    {
        return maxWidth;
    }

    /**
     * The maximum height in pixels for this stream index. Only valid for video stream indexes
     * @return An integer representing the maximum height
     */
    public int maxHeight()
    {
        return maxHeight;
    }

    /**
     * The display width in pixels for this stream index. Only valid for video stream indexes
     * @return An integer representing the display width
     */
    public int displayWidth()
    {
        return displayWidth;
    }

    /**
     * The display height in pixels for this stream index. Only valid for video stream indexes
     * @return An integer represent the display height
     */
    public int displayHeight()
    {
        return displayHeight;
    }

    /**
     * Set the number of quality levels associated with this stream index
     * @param numberOfQualityLevels An integer representing the number of quality levels
     */
    public void setNumberOfQualityLevels(int numberOfQualityLevels)
    {
        // The parser calls this after reading the children. It replaces a missing or zero declared
        // count with the number of QualityLevel elements found.
        this.numberOfQualityLevels = numberOfQualityLevels;
    }

    /**
     * Set the maximum width in pixels for this stream index. Only valid for video stream indexes
     * @param maxWidth An integer representing the maximum width
     */
    public void setMaxWidth(int maxWidth)
    {
        // This accepts a value for any type, but toString writes MaxWidth and MaxHeight only for
        // video.
        this.maxWidth = maxWidth;
    }

    /**
     * Set the maximum height in pixels for this stream index. Only valid for video stream indexes
     * @param maxHeight An integer representing the maximum height
     */
    public void setMaxHeight(int maxHeight)
    {
        this.maxHeight = maxHeight;
    }

    /**
     * Add a quality level object to this stream index. Should ONLY be used when parsing
     * @see com.briridor.virtuososdk.hssmanifest.impl.QualityLevel
     * @param qualityLevel The quality level to add
     */
    public void addQualityLevel(QualityLevel qualityLevel)
    {
        qualityLevels.add(qualityLevel);
    }

    /**
     * Add a chunk object to this stream index. Should ONLY be used when parsing
     * @see com.briridor.virtuososdk.hssmanifest.impl.Chunk
     * @param chunk The chunk to add
     */
    public void addChunk(Chunk chunk)
    {
        // Each chunk is stamped with this stream's type as it is stored, so every chunk in the
        // list carries it.
        chunk.setStreamIndexType(type);
        chunks.add(chunk);
    }

    @Override
    public String toString()
    {
        // Writes the StreamIndex start tag, then the quality levels, then the chunks, each in
        // insertion order. The Chunks and QualityLevels attributes print the declared counts, not
        // the list sizes.
        StringBuilder streamIndexBuilder = new StringBuilder();

        streamIndexBuilder.append("<StreamIndex ");
        streamIndexBuilder.append("Type=\"");
        streamIndexBuilder.append(type);
        streamIndexBuilder.append("\" ");
        streamIndexBuilder.append("Index=\"");
        streamIndexBuilder.append(index);
        streamIndexBuilder.append("\" ");
        // Language and name must not be null. Empty values are left out.
        if(language.length() > 0)
        {
            streamIndexBuilder.append("Language=\"");
            streamIndexBuilder.append(TextUtils.htmlEncode(language));
            streamIndexBuilder.append("\" ");
        }
        if(name.length() > 0)
        {
            streamIndexBuilder.append("Name=\"");
            streamIndexBuilder.append(TextUtils.htmlEncode(name));
            streamIndexBuilder.append("\" ");
        }
        streamIndexBuilder.append("Chunks=\"");
        streamIndexBuilder.append(numberOfChunks);
        streamIndexBuilder.append("\" ");
        streamIndexBuilder.append("QualityLevels=\"");
        streamIndexBuilder.append(numberOfQualityLevels);
        streamIndexBuilder.append("\" ");
        // Only text indexes have a non-empty subtype, so only they write this attribute.
        if(!TextUtils.isEmpty(subtype))
        {
            streamIndexBuilder.append("Subtype=\"");
            streamIndexBuilder.append(TextUtils.htmlEncode(subtype));
            streamIndexBuilder.append("\" ");
        }
        if(type.equals("video"))
        {
            if(maxWidth > 0)
            {
                streamIndexBuilder.append("MaxWidth=\"");
                streamIndexBuilder.append(maxWidth);
                streamIndexBuilder.append("\" ");
            }
            if(maxHeight > 0)
            {
                streamIndexBuilder.append("MaxHeight=\"");
                streamIndexBuilder.append(maxHeight);
                streamIndexBuilder.append("\" ");
            }
            if(displayWidth > 0)
            {
                streamIndexBuilder.append("DisplayWidth=\"");
                streamIndexBuilder.append(displayWidth);
                streamIndexBuilder.append("\" ");
            }
            if(displayHeight > 0)
            {
                streamIndexBuilder.append("DisplayHeight=\"");
                streamIndexBuilder.append(displayHeight);
                streamIndexBuilder.append("\" ");
            }
        }

        // Url is always written. A null urlFormat appears as the text "null".
        streamIndexBuilder.append("Url=\"");
        streamIndexBuilder.append(TextUtils.htmlEncode(String.valueOf(urlFormat)));
        streamIndexBuilder.append("\" >\n");

        for(QualityLevel qualityLevel: qualityLevels)
        {
            streamIndexBuilder.append(qualityLevel.toString());
        }

        for(Chunk chunk : chunks)
        {
            streamIndexBuilder.append(chunk.toString());
        }

        // Unlike QualityLevel, the closing tag has no trailing newline.
        streamIndexBuilder.append("</StreamIndex>");

        return streamIndexBuilder.toString();
    }
}
