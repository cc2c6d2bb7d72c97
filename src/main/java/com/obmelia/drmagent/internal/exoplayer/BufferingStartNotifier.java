package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.drmagent.mediaplayer.MediaPlayer;

/**
 * Convenience class to throw buffering info event to listener.
 */
final class BufferingStartNotifier implements Runnable
{

    /** Player to notify. */
    private final ExoPlayerMediaPlayer player;

    /**
     * Creates a new buffering start notifier.
     * @param player player to notify
     */
    BufferingStartNotifier(final ExoPlayerMediaPlayer player)
    {
        this.player = player;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        if (player.infoListener != null)
        {
            // The buffered percentage is read from the delegate when this runs, not when buffering
            // started.
            player.infoListener
                .onInfo(player, MediaPlayer.OnInfoEventType.MEDIA_INFO_BUFFERING_START,
                        player.delegate.getBufferedPercentage());
        }
    }

}
