package com.obmelia.drmagent.internal.exoplayer;

/**
 * Fires the video size changed event to listener, based on the size data.
 */
final class VideoSizeNotifier implements Runnable
{

    /** Player to notify. */
    final ExoPlayerMediaPlayer player;

    /** Width (px). */
    final int width;

    /** Height (px). */
    final int height;

    /**
     * Create a video size notifier.
     * @param player player to notify
     * @param width width (px)
     * @param height height (px)
     */
    VideoSizeNotifier(final ExoPlayerMediaPlayer player, final int width, final int height)
    {
        this.player = player;
        this.width = width;
        this.height = height;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        if (player.videoSizeChangedListener != null)
        {
            // Width and height are captured when posted, so each event carries its own size even
            // if a later report has already updated the player.
            player.videoSizeChangedListener.onVideoSizeChanged(player, width, height);
        }
    }
}
