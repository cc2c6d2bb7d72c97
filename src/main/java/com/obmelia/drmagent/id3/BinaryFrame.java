package com.obmelia.drmagent.id3;

/**
 * Any frame kept as raw bytes, under its own id.
 */
public final class BinaryFrame extends Id3Frame
{

    /** Frame bytes. */
    public final byte[] data;

    public BinaryFrame(final String id, final byte[] data)
    {
        super(id);
        this.data = data;
    }
}
