package com.obmelia.drmagent.internal.exoplayer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Thread-safe state machine of {@link ExoPlayerMediaPlayer}.
 * <p>
 * BUFFERING and SEEKING are passing states: entering one of them saves the current state together
 * with its previous state, and {@link PlayerState#LAST_PUSHED_STATE} restores the last saved pair.
 * A seek that is interrupted by buffering therefore unwinds as BUFFERING -> SEEKING -> the state
 * before the seek. Setting any other state drops the saved pairs.
 */
public final class PlayerStateTracker
{

    /**
     * States of the media player.
     */
    public enum PlayerState
    {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        SEEKING,
        BUFFERING,
        COMPLETE,
        STOPPED,
        ERROR,
        RELEASING,
        END,
        /** Not a state: asks the tracker to restore the state saved by the last BUFFERING or SEEKING. */
        LAST_PUSHED_STATE
    }

    /** Saved (state, previous state) pairs, the latest first. */
    private final Deque<PlayerState[]> pushed = new ArrayDeque<PlayerState[]>();

    private PlayerState state = PlayerState.IDLE;

    private PlayerState previousState = PlayerState.IDLE;

    /**
     * Sets the new state, or restores the last saved one for {@link PlayerState#LAST_PUSHED_STATE}.
     * Setting the current state again changes nothing.
     *
     * @param newState the state to set
     */
    public synchronized void setState(final PlayerState newState)
    {
        if (newState == PlayerState.LAST_PUSHED_STATE)
        {
            final PlayerState[] saved = pushed.poll();
            if (saved != null)
            {
                state = saved[0];
                previousState = saved[1];
            }
            else if (isPassing(state))
            {
                // Nothing saved: leave the passing state for the one it came from, or IDLE
                final PlayerState from = isPassing(previousState) ? PlayerState.IDLE : previousState;
                previousState = state;
                state = from;
            }
            return;
        }

        if (newState == state)
        {
            return;
        }

        if (isPassing(newState))
        {
            pushed.push(new PlayerState[] { state, previousState });
        }
        else
        {
            pushed.clear();
        }
        previousState = state;
        state = newState;
    }

    /**
     * @return the current state
     */
    public synchronized PlayerState getState()
    {
        return state;
    }

    /**
     * @return the state that was current before the current one was set (restored along with it)
     */
    public synchronized PlayerState getPreviousState()
    {
        return previousState;
    }

    private static boolean isPassing(final PlayerState s)
    {
        return s == PlayerState.BUFFERING || s == PlayerState.SEEKING;
    }
}
