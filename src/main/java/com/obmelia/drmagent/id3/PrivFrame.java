package com.obmelia.drmagent.id3;

/**
 * Private frame (PRIV).
 */
public final class PrivFrame extends Id3Frame
{

    /** Frame id. */
    public static final String ID = "PRIV";

    /** Owner identifier. */
    public final String owner;

    /** Private data bytes. */
    public final byte[] privateData;

    public PrivFrame(final String owner, final byte[] privateData)
    {
        super(ID);
        this.owner = owner;
        this.privateData = privateData;
    }
}
