package com.obmelia.drmagent.internal.exoplayer;

/**
 * Convenience class to throw buffering update events to listener.
 */
final class BufferingUpdateNotifier implements Runnable
{

    /** Player to notify. */
    private final ExoPlayerMediaPlayer player;

    /**
     * Creates a new buffering update notifier.
     * @param player player to notify
     */
    BufferingUpdateNotifier(final ExoPlayerMediaPlayer player)
    {
        this.player = player;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        if (player.bufferingUpdateListener != null)
        {
            // The percentage is read from the delegate at run time, so queued updates can report
            // the same or a later figure.
            player.bufferingUpdateListener.onBufferingUpdate(player, player.delegate.getBufferedPercentage());
        }
    }

}
