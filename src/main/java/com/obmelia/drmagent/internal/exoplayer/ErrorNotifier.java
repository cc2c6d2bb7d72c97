package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.drmagent.mediaplayer.MediaPlayer;

/**
 * Fires an error event to listener.
 */
final class ErrorNotifier implements Runnable
{

    /** Player to notify. */
    final ExoPlayerMediaPlayer player;

    /** Event type to notify. */
    final MediaPlayer.OnErrorEventType type;

    /** Event details to notify. */
    final Object extra;

    /** Creates a new error notifier.
     * @param player player to notify
     * @param type event type to throw
     * @param extra event details to notify */
    ErrorNotifier(final ExoPlayerMediaPlayer player, final MediaPlayer.OnErrorEventType type, final Object extra)
    {
        this.player = player;
        this.type = type;
        this.extra = extra;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        // The listener is read at run time, so one cleared after posting is skipped. Its boolean
        // return value is ignored here.
        if (player.errorListener != null)
        {
            player.errorListener.onError(player, type, extra);
        }
    }
}
