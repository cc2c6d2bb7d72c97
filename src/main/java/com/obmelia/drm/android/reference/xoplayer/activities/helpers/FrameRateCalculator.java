package com.obmelia.drm.android.reference.xoplayer.activities.helpers;

import android.os.Handler;
import android.os.Looper;

import com.obmelia.drmagent.mediaplayer.CodecCounters;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

/**
 * A helper class to calculate the rendered frames per second of the given
 * {@link MediaPlayer}.
 */
public class FrameRateCalculator
{

    public interface FrameRateReportCallback
    {
        void framesPerSecond(int frameRate);
    }

    /**
     * Zero means no baseline has been taken yet.
     */
    int mLastRenderedOutputBufferCount;

    private boolean mKeepRunning = true;

    private MediaPlayer mMediaPlayer;

    private final FrameRateReportCallback mFrameRateReportCallback;

    private CodecCounters mCodecCounters;

    /**
     * Constructor that allows the caller to pass in a {@link FrameRateReportCallback} to get the
     * result of the frame rate calculations.
     * 
     * @param mediaPlayer
     *            The media player to get capture frame rates from.
     * @param looper
     *            The looper to use for the timer to check for frame rate
     * @param frameRateReportCallback
     *            The callback to report the frame rate to.
     */
    public FrameRateCalculator(final MediaPlayer mediaPlayer, final Looper looper,
            final FrameRateReportCallback frameRateReportCallback)
    {
        mMediaPlayer = mediaPlayer;
        mFrameRateReportCallback = frameRateReportCallback;
        // One counters object is reused on every tick instead of allocating a new one each second.
        mCodecCounters = new CodecCounters(); // use a single instance

        final Handler handler = new Handler(looper);

        final Runnable frameCalculatorRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                calculateCurrentRenderedFramePerSecond();

                if (mKeepRunning) {
                    // Reschedules every 1000 ms. After shutdown, the tick already posted still
                    // runs once but does not post again.
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.postDelayed(frameCalculatorRunnable, 1000);
    }

    /**
     * Calculate the current frames per Second being rendered.
     */
    private void calculateCurrentRenderedFramePerSecond()
    {
        // Nothing is sampled or reported while the player is not playing.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.updateCodecCounters(mCodecCounters);

            // The first playing tick only records a baseline. After that, the rate is the counter
            // change over one tick, e.g. 1530 then 1560 gives 30.
            if (mLastRenderedOutputBufferCount != 0) {
                final int framesPerSecond = mCodecCounters.mRenderedOutputBufferCount - mLastRenderedOutputBufferCount;
                mFrameRateReportCallback.framesPerSecond(framesPerSecond);
            }

            mLastRenderedOutputBufferCount = mCodecCounters.mRenderedOutputBufferCount;
        }
    }

    /**
     * Allow the caller to stop the frames per second calculations.
     */
    public void shutdown()
    {
        // Only stops rescheduling; a tick that is already posted is not removed.
        mKeepRunning = false;
    }
}
