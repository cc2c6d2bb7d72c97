package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

/**
 * Fires a video quality change event to listener, based on the Format passed to this object.
 */
final class VideoQualityNotifier implements Runnable
{

    /** Player to notify. */
    final ExoPlayerMediaPlayer player;

    /** The format (delivered by DataSource). */
    final Format format;

    /**
     * Creates a new video quality notifier.
     * @param player player to notify
     * @param format the format (delivered by DataSource)
     */
    VideoQualityNotifier(final ExoPlayerMediaPlayer player, final Format format)
    {
        this.player = player;
        this.format = format;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        // Reports the bitrate of the format passed in, not a level index. For example, a format at
        // 1200000 bit/s gives extra 1200000.
        if (player.infoListener != null)
        {
            player.infoListener.onInfo(player, MediaPlayer.OnInfoEventType.MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE,
                    format.bitrate);
        }
    }
}
