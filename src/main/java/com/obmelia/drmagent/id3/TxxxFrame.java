package com.obmelia.drmagent.id3;

/**
 * User defined text information frame (TXXX).
 */
public final class TxxxFrame extends Id3Frame
{

    /** Frame id. */
    public static final String ID = "TXXX";

    /** Description of the text. */
    public final String description;

    /** The text value. */
    public final String value;

    public TxxxFrame(final String description, final String value)
    {
        super(ID);
        this.description = description;
        this.value = value;
    }
}
