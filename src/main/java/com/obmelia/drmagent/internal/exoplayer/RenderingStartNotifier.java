package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.drmagent.mediaplayer.MediaPlayer;

/**
 * Fires a rendering start event to listener.
 */
final class RenderingStartNotifier implements Runnable
{

    /** Player to notify. */
    final ExoPlayerMediaPlayer player;

    /**
     * Creates a new rendering start notifier.
     * @param player player to notify
     */
    RenderingStartNotifier(final ExoPlayerMediaPlayer player)
    {
        this.player = player;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        if (player.infoListener != null)
        {
            // The extra is always 0. One event is posted for every first-frame report from the
            // delegate.
            player.infoListener.onInfo(player, MediaPlayer.OnInfoEventType.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }
}
