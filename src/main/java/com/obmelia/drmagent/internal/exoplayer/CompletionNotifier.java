package com.obmelia.drmagent.internal.exoplayer;

/**
 * Fires completion event to listener.
 */
final class CompletionNotifier implements Runnable
{

    /** Player to notify. */
    final ExoPlayerMediaPlayer player;

    /**
     * Creates a new completion notifier.
     * @param player player to notify
     */
    CompletionNotifier(final ExoPlayerMediaPlayer player)
    {
        this.player = player;
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        // The listener is read when this runs on the handler thread, so a listener cleared after
        // posting gets no call.
        if (player.completionListener != null)
        {
            player.completionListener.onCompletion(player);
        }
    }
}
