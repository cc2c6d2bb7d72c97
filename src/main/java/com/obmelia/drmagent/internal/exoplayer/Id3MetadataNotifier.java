package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.android.exoplayer.metadata.Metadata;
import com.obmelia.android.exoplayer.metadata.id3.ApicFrame;
import com.obmelia.android.exoplayer.metadata.id3.BinaryFrame;
import com.obmelia.android.exoplayer.metadata.id3.GeobFrame;
import com.obmelia.android.exoplayer.metadata.id3.PrivFrame;
import com.obmelia.drmagent.id3.Id3Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Fire an ID3 metadata event to listener.
 */
final class Id3MetadataNotifier implements Runnable
{

    /** Player to notify. */
    final ExoPlayerMediaPlayer player;

    /** Event details to notify. */
    final Metadata metadata;

    /**
     * Create a new ID3 metadata notifier.
     * @param player player to notify
     * @param metadata event details to notify
     */
    Id3MetadataNotifier(final ExoPlayerMediaPlayer player, final Metadata metadata)
    {
        this.player = player;
        this.metadata = metadata;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        // Conversion happens only when a listener is set, and it runs on the handler thread.
        if (player.id3MetadataListener != null)
        {
            // Convert the ExoPlayer metadata entries to frames of our drmagent.id3 package
            List<Id3Frame> frameList = new ArrayList<Id3Frame>();
            // Entries are converted in order. Only APIC, GEOB, PRIV and binary frames are kept;
            // any other entry is dropped. The resulting list can be empty, and the listener is
            // still called with it.
            for (int i = 0; i < metadata.length(); i++)
            {
                if (metadata.get(i) instanceof ApicFrame)
                {
                    ApicFrame apicFrame = (ApicFrame) metadata.get(i);
                    frameList.add(new com.obmelia.drmagent.id3.ApicFrame(apicFrame.mimeType,
                            apicFrame.description, apicFrame.pictureType, apicFrame.pictureData));
                }
                else if (metadata.get(i) instanceof GeobFrame)
                {
                    GeobFrame geobFrame = (GeobFrame) metadata.get(i);
                    frameList.add(new com.obmelia.drmagent.id3.GeobFrame(geobFrame.mimeType,
                            geobFrame.filename, geobFrame.description, geobFrame.data));
                }
                else if (metadata.get(i) instanceof PrivFrame)
                {
                    PrivFrame privFrame = (PrivFrame) metadata.get(i);
                    frameList.add(new com.obmelia.drmagent.id3.PrivFrame(privFrame.owner,
                            privFrame.privateData));
                }
                else if (metadata.get(i) instanceof BinaryFrame)
                {
                    BinaryFrame binaryFrame = (BinaryFrame) metadata.get(i);
                    frameList.add(new com.obmelia.drmagent.id3.BinaryFrame(binaryFrame.id, binaryFrame.data));
                }
                // Other frame types (chapter, text information, URL link, comment...) are not supported
            }
            // Call listener
            player.id3MetadataListener.onId3Metadata(frameList);
        }
    }
}
