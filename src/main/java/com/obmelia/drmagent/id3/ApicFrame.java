package com.obmelia.drmagent.id3;

/**
 * Attached picture frame (APIC).
 */
public final class ApicFrame extends Id3Frame
{

    /** Frame id. */
    public static final String ID = "APIC";

    /** MIME type of the picture. */
    public final String mimeType;

    /** Description of the picture. */
    public final String description;

    /** Picture type, as defined by ID3v2. */
    public final int pictureType;

    /** Picture bytes. */
    public final byte[] pictureData;

    public ApicFrame(final String mimeType, final String description, final int pictureType, final byte[] pictureData)
    {
        super(ID);
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
        this.pictureData = pictureData;
    }
}
