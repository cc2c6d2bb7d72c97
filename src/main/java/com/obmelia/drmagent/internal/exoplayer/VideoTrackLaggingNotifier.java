package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.drmagent.mediaplayer.MediaPlayer;

/**
 * Fires a video track lagging event to listener.
 */
final class VideoTrackLaggingNotifier implements Runnable
{

    /** Player to notify. */
    final ExoPlayerMediaPlayer player;

    /** Dropped frames (by exo player). */
    final int droppedFrames;

    /**
     * Creates a new video track lagging notifier.
     * @param player player to notify
     * @param droppedFrames dropped frames (by exo player)
     */
    VideoTrackLaggingNotifier(final ExoPlayerMediaPlayer player, final int droppedFrames)
    {
        this.player = player;
        this.droppedFrames = droppedFrames;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        if (player.infoListener != null)
        {
            // Each dropped-frame report is posted on its own with the delegate's count as extra;
            // nothing is added up here.
            player.infoListener.onInfo(player, MediaPlayer.OnInfoEventType.MEDIA_INFO_VIDEO_TRACK_LAGGING,
                    droppedFrames);
        }
    }

}
