package com.briridor.virtuososdk.hssmanifest.impl;

import android.text.TextUtils;

import java.security.InvalidParameterException;

/**
 * <p> Quality Level information. </p>
 */
public class QualityLevel implements Cloneable
{
    /**
     * The type decides which fields are filled. Video levels carry sizes, audio levels carry the
     * sampling fields, and text levels carry only type, index, bitrate and fourCC. Fields outside
     * the type stay 0, and on a text level codecPrivateData and waveFormatEx stay null.
     */
    private int index;
    private long bitrate;
    private String fourCC;
    private int maxWidth;
    private int maxHeight;
    private int width;
    private int height;
    private int samplingRate;
    private int channels;
    private int bitsPerSample;
    private int packetSize;
    private int audioTag;
    private String type;
    private String codecPrivateData;
    private String waveFormatEx;

    /**
     * Private, so every level is built through a constructor that checks its type.
     */
    private QualityLevel()
    {}

    /**
     *
     * @param type               - The type of this level eg "audio", "video" etc.
     * @param index              - An index value for this quality level
     * @param bitrate            - The number of bits per sec for this quality level
     * @param fourCC             - The 4 character code for the quality level
     * @param maxWidth           - The maximum width in pixels for this level
     * @param maxHeight          - The maximum height in pixels for this level
     * @param width              - The width in pixels for this level
     * @param height             - The height in pixels for this level
     * @param codecPrivateData   - A string of private data for the codec.
     */
    public QualityLevel(String type, int index, long bitrate, String fourCC, int maxWidth, int maxHeight, int width, int height, String codecPrivateData)
    {
        this();
        // The type must be exactly "video", compared case-sensitively. A null type throws
        // NullPointerException here rather than InvalidParameterException.
        if(type.equals("video"))
        {
            this.type = type;
            this.index = index;
            this.bitrate = bitrate;
            this.fourCC = fourCC;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.width = width;
            this.height = height;
            this.codecPrivateData = codecPrivateData;
            // The audio fields are zeroed and waveFormatEx is set to "" rather than null, so a
            // video level never reports audio values.
            this.samplingRate = 0;
            this.channels = 0;
            this.bitsPerSample = 0;
            this.packetSize = 0;
            this.audioTag = 0;
            this.waveFormatEx = "";
        }
        else
        {
            throw new InvalidParameterException("Trying to create an video quality level with " + type + " type data.");
        }
    }

    /**
     * @param type               - The type of this level eg "audio", "video" etc.
     * @param index              - An index value for this quality level
     * @param bitrate            - The number of bits per sec for this quality level
     * @param fourCC             - The 4 character code for the quality level
     * @param samplingRate       - The sampling rate for this level
     * @param channels           - The number of channels for the level
     * @param bitsPerSample      - The number of bits per sample for this level
     * @param packetSize         - The packet size for this level
     * @param audioTag           - The audio tag for this level
     * @param codecPrivateData   - A string of private data for the codec.
     * @param waveFormatEx       - A string representing the wave format flags
     */
    public QualityLevel(String type, int index, long bitrate, String fourCC, int samplingRate, int channels, int bitsPerSample, int packetSize, int audioTag, String codecPrivateData, String waveFormatEx )
    {
        this();
        // Width and height are not assigned here, so on an audio level they keep their default of
        // 0.
        if(type.equals("audio"))
        {
            this.type = type;
            this.index = index;
            this.bitrate = bitrate;
            this.fourCC = fourCC;
            this.samplingRate = samplingRate;
            this.channels = channels;
            this.bitsPerSample = bitsPerSample;
            this.packetSize = packetSize;
            this.audioTag = audioTag;
            this.maxHeight = 0;
            this.maxWidth = 0;
            this.codecPrivateData = codecPrivateData;
            this.waveFormatEx = waveFormatEx;
        }
        else
        {
            throw new InvalidParameterException("Trying to create an audio quality level with " + type + " type data.");
        }

    }

    /**
     * @param type               - The type of this level eg "audio", "video" etc.
     * @param index              - An index value for this quality level
     * @param bitrate            - The number of bits per sec for this quality level
     * @param fourCC             - The 4 character code for the quality level
     */
    public QualityLevel(String type, int index, long bitrate, String fourCC)
    {
        this();
        // Only the four common values are set. codecPrivateData stays null, and toString skips it
        // because TextUtils.isEmpty treats null as empty.
        if(type.equals("text"))
        {
            this.type = type;
            this.index = index;
            this.bitrate = bitrate;
            this.fourCC = fourCC;
        }
        else
        {
            throw new InvalidParameterException("Trying to create a text quality level with " + type + " type data.");
        }

    }

    @Override
    public QualityLevel clone() throws CloneNotSupportedException
    {
        // The copy is rebuilt through the constructor for its type, so the type check runs again.
        // A value set with setIndex carries over to the copy.
        super.clone();

        if(type.equals("audio"))
        {
            return new QualityLevel(type, index, bitrate, fourCC, samplingRate, channels, bitsPerSample, packetSize, audioTag, codecPrivateData, waveFormatEx);
        }
        else if(type.equals("video"))
        {
            return new QualityLevel(type, index, bitrate, fourCC, maxWidth, maxHeight, width, height, codecPrivateData);
        }
        else if(type.equals("text"))
        {
            return new QualityLevel(type, index, bitrate, fourCC);
        }

        // Every constructor admits only "audio", "video" or "text", and type has no setter, so
        // this return is not reached.
        return null;
    }

    /**
     * The index for this quality level
     * @return The index value
     */
    public int index()
    {
        return index;
    }

    /**
     * The bitrate for this quality level expressed in bits per sec
     * @return The bitrate
     */
    public long bitrate()
    {
        return bitrate;
    }

    /**
     * The four character code for this quality level
     * @return The four character code
     */
    public String fourCC()
    {
        return fourCC;
    }

    /**
     * The maximum width in pixels for this quality level. Only valid for video levels
     * @return The maximum width
     */
    public int maxWidth()
    {
        return maxWidth;
    }

    /**
     * The maximum height in pixels for this quality level. Only valid for video levels
     * @return The maximum height
     */
    public int maxHeight()
    {
        return maxHeight;
    }

    /**
     * The width in pixels for this quality level. Only valid for video levels
     * @return The width
     */
    public int width()
    {
        return width;
    }

    /**
     * The height in pixels for this quality level. Only valid for video levels
     * @return The height
     */
    public int height()
    {
        return height;
    }

    /**
     * The sampling rate for this quality level. Only valid for audio levels
     * @return The sampling rate
     */
    public int samplingRate()
    {
        return samplingRate;
    }

    /**
     * The number of channels for this quality level. Only valid for audio levels
     * @return The channel count
     */
    public int channels()
    {
        return channels;
    }

    /**
     * The number of bits per sample for this level. Only valid for audio levels
     * @return The number of bits per sample
     */
    public int bitsPerSample()
    {
        return bitsPerSample;
    }

    /**
     * The packet size for this level. Only valid for audio levels
     * @return The packet size
     */
    public int packetSize()
    {
        return packetSize;
    }

    /**
     * The audio tag value for this level. Only valid for audio levels
     * @return The audio tag value
     */
    public int audioTag()
    {
        return audioTag;
    }

    /**
     * The type of the data that this level represents. One of audio, video, etc
     * @return THe type of this level
     */
    public String type()
    {
        return type;
    }

    /**
     * The private data used by the codec associated with this level
     * @return A string representing the private data
     */
    public String codecPrivateData()
    {
        return codecPrivateData;
    }

    /**
     * The wave format flags associated with this level. Only valid for audio levels
     * @return A string representing the wave format flags
     */
    public String waveFormatEx()
    {
        return waveFormatEx;
    }

    /**
     * <p>Set the index for this quality level.</p>
     * @param index The index to set as an int
     */
    public void setIndex(int index){
        // Index is the only field that can change after construction. It appears as the Index
        // attribute in toString.
        this.index = index;
    }

    @Override
    public String toString()
    {
        // Builds one self-closing QualityLevel element. Index and Bitrate are always written; the
        // other attributes are written only when set.
        StringBuilder qualityLevelBuilder = new StringBuilder();
        qualityLevelBuilder.append("<QualityLevel ");
        qualityLevelBuilder.append("Index=\"");
        qualityLevelBuilder.append(index);
        qualityLevelBuilder.append("\" ");
        qualityLevelBuilder.append("Bitrate=\"");
        qualityLevelBuilder.append(bitrate);
        qualityLevelBuilder.append("\" ");
        // fourCC must not be null here. The parser passes "" when the FourCC attribute is absent,
        // which leaves the attribute out.
        if(fourCC.length() > 0)
        {
            qualityLevelBuilder.append("FourCC=\"");
            qualityLevelBuilder.append(fourCC);
            qualityLevelBuilder.append("\" ");
        }

        if(type.equals("audio"))
        {
            // Zero stands for absent, because the parser defaults missing numbers to 0.
            // SamplingRate 48000 is written, but 0 is dropped. The same holds for the fields
            // below.
            if(samplingRate > 0)
            {
                qualityLevelBuilder.append("SamplingRate=\"");
                qualityLevelBuilder.append(samplingRate);
                qualityLevelBuilder.append("\" ");
            }
            if(channels > 0)
            {
                qualityLevelBuilder.append("Channels=\"");
                qualityLevelBuilder.append(channels);
                qualityLevelBuilder.append("\" ");
            }
            if(bitsPerSample > 0)
            {
                qualityLevelBuilder.append("BitsPerSample=\"");
                qualityLevelBuilder.append(bitsPerSample);
                qualityLevelBuilder.append("\" ");
            }
            if(packetSize > 0)
            {
                qualityLevelBuilder.append("PacketSize=\"");
                qualityLevelBuilder.append(packetSize);
                qualityLevelBuilder.append("\" ");
            }
            if(audioTag > 0)
            {
                qualityLevelBuilder.append("AudioTag=\"");
                qualityLevelBuilder.append(audioTag);
                qualityLevelBuilder.append("\" ");
            }
            if(!TextUtils.isEmpty(waveFormatEx))
            {
                qualityLevelBuilder.append("WaveFormatEx=\"");
                qualityLevelBuilder.append(waveFormatEx);
                qualityLevelBuilder.append("\" ");
            }
        }
        else if(type.equals("video"))
        {
            // Video sizes follow the same rule: only values above 0 are written.
            if(maxWidth > 0)
            {
                qualityLevelBuilder.append("MaxWidth=\"");
                qualityLevelBuilder.append(maxWidth);
                qualityLevelBuilder.append("\" ");
            }
            if(maxHeight > 0)
            {
                qualityLevelBuilder.append("MaxHeight=\"");
                qualityLevelBuilder.append(maxHeight);
                qualityLevelBuilder.append("\" ");
            }
            if(width > 0)
            {
                qualityLevelBuilder.append("Width=\"");
                qualityLevelBuilder.append(width);
                qualityLevelBuilder.append("\" ");
            }
            if(height > 0)
            {
                qualityLevelBuilder.append("Height=\"");
                qualityLevelBuilder.append(height);
                qualityLevelBuilder.append("\" ");
            }
        }

        // Written for any type, but skipped when null or empty.
        if(!TextUtils.isEmpty(codecPrivateData))
        {
            qualityLevelBuilder.append("CodecPrivateData=\"");
            qualityLevelBuilder.append(codecPrivateData);
            qualityLevelBuilder.append("\" ");
        }
        // The trailing newline puts each level on its own line when StreamIndex.toString joins
        // them.
        qualityLevelBuilder.append("/>\n");

        return qualityLevelBuilder.toString();
    }
}
