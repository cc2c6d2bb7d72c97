package com.obmelia.drmagent.id3;

/**
 * Base class of the ID3 frames handed to {@link com.obmelia.drmagent.mediaplayer.MediaPlayer.Id3MetadataListener}.
 */
public abstract class Id3Frame
{

    /** The four-character frame id, e.g. "PRIV". */
    public final String id;

    /**
     * @param id the frame id
     */
    protected Id3Frame(final String id)
    {
        this.id = id;
    }
}
