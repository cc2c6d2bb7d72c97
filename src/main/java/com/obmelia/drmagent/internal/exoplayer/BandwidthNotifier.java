package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.drmagent.mediaplayer.MediaPlayer;

/**
 * Convenience class to notify bandwidth to an info listener.
 */
final class BandwidthNotifier implements Runnable
{

    /** Player to notify. */
    final ExoPlayerMediaPlayer player;

    /** The bandwidth to notify. */
    final long bandwidth;

    /**
     * Creates a new bandwidth notifier.
     * @param player player to notify
     * @param bandwidth the bandwidth to notify
     */
    BandwidthNotifier(final ExoPlayerMediaPlayer player, final long bandwidth)
    {
        this.player = player;
        this.bandwidth = bandwidth;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        if (player.infoListener != null)
        {
            // The long sample is cast to int, so values above 2147483647 lose their high bits and
            // can turn negative.
            player.infoListener.onInfo(player, MediaPlayer.OnInfoEventType.MEDIA_INFO_BANDWIDTH, (int) bandwidth);
        }
    }
}
