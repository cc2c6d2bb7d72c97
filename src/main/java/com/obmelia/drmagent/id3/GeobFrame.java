package com.obmelia.drmagent.id3;

/**
 * General encapsulated object frame (GEOB).
 */
public final class GeobFrame extends Id3Frame
{

    /** Frame id. */
    public static final String ID = "GEOB";

    /** MIME type of the object. */
    public final String mimeType;

    /** File name of the object. */
    public final String filename;

    /** Content description. */
    public final String description;

    /** Encapsulated object bytes. */
    public final byte[] data;

    public GeobFrame(final String mimeType, final String filename, final String description, final byte[] data)
    {
        super(ID);
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
        this.data = data;
    }
}
