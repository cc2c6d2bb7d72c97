/*
 * Drives a seek bar and two time labels from a MediaInformationExchanger by re-posting itself once
 * a second on a Handler for the given looper. Each tick rounds the playback position and cached
 * duration to whole seconds and changes the views only when a value differs from the last tick. A
 * SeekHandler stops these ticks when a touch starts and asks the exchanger to seek, in
 * milliseconds, when it ends. A FrameRateCalculator on the main looper forwards fps to the
 * exchanger, and shutdown stops it and the next re-post.
 */
package com.obmelia.drm.android.reference.xoplayer.activities.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

public class MediaController implements Runnable {
	
	private final SeekBar mSeekBar;
	private final TextView mDurationTextView;
	private final TextView mCurrentPositionTextView;
	private final Handler mHandler;
	/**
	 * Cleared by seekStart; ticks keep re-posting but change nothing until setUpdating(true) is
	 * called.
	 */
	private boolean mUpdating = true;
	private int mCurrentCachedDurationSec;
	private final MediaInformationExchanger mMediaInformationExchanger;
	/**
	 * Starts at 0, so the labels stay unset until the rounded position first differs from 0.
	 */
	private int mCurrentPositionSec;
	private final int mDurationSec;
	private boolean mIsLiveStream;
	private boolean mShowTimeStampForLiveStreams;
	private boolean mAlwaysShowSeekBar;
	private final SeekHandler mSeekHandler;
	private final FrameRateCalculator mFrameRateCalculator;
	private final MediaPlayer mMediaPlayer;
	
	private boolean mKeepRunning = true;

	public MediaController(MediaPlayer mediaPlayer, SeekBar mediaSeekBar, TextView durationTextView, TextView currentPositionTextView, boolean showTimeStampForLiveStreams, boolean isLiveStream, Looper looper, final MediaInformationExchanger mediaInformationExchanger) {
		mMediaPlayer = mediaPlayer;
		mSeekBar = mediaSeekBar;
		mDurationTextView = durationTextView;
		mCurrentPositionTextView = currentPositionTextView;
		mShowTimeStampForLiveStreams = showTimeStampForLiveStreams;
		mIsLiveStream = isLiveStream;
		mMediaInformationExchanger = mediaInformationExchanger;
		mHandler = new Handler(looper);
		mHandler.postDelayed(this, 1000);
		
		// The duration is read once here, so the bar's maximum and the duration label never follow
		// later duration changes.
		mDurationSec = (int) (mediaInformationExchanger.getDurationMs() / 1000);
		mSeekBar.setMax(mDurationSec);

		mSeekHandler = new SeekHandler(mSeekBar, new SeekHandler.SeekEventCallbackHandler() {

			@Override
			public void seekEnd(int desiredPosition) {
				// Bar progress is in seconds, so a release at 75 seeks to 75000 ms.
				mMediaInformationExchanger.performSeek(desiredPosition * 1000);
			}

			@Override
			public void seekStart() {
				setUpdating(false);
			}
		});
		
		mFrameRateCalculator = new FrameRateCalculator(mediaPlayer, Looper.getMainLooper(), new FrameRateCalculator.FrameRateReportCallback() {
			
			@Override
			public void framesPerSecond(int fps) {
				mMediaInformationExchanger.frameRateUpdate(fps);
			}
		});
	}

	@Override
	public void run() {
		if (mUpdating) {
			
			// Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
			int currentPositionSec = Math.round(mMediaInformationExchanger.getCurrentPositionMs() / 1000f);
			
			if (currentPositionSec != mCurrentPositionSec) {

				mCurrentPositionSec = currentPositionSec;
				if (!mIsLiveStream) {
					
					
					mSeekBar.setProgress(currentPositionSec);
					mDurationTextView.setText(Tools.convertToNiceTime(mDurationSec));
					mCurrentPositionTextView.setText(Tools.convertToNiceTime(mCurrentPositionSec));
				} else {
					
					
					mDurationTextView.setText(Tools.convertToNiceTime(mDurationSec) + " (DVR)");
					mSeekBar.setProgress(mCurrentPositionSec);
					
					// Within 5 s of the end counts as live: with a 600 s window, 594 shows "DVR"
					// and 595 shows "Live".
					if (mCurrentPositionSec < (mDurationSec - 5)) {

							mCurrentPositionTextView.setText("DVR");
					} else {

						mCurrentPositionTextView.setText("Live");

					}

				}
			}
			
			// The cached amount is drawn as the bar's secondary progress, on the same seconds
			// scale as the position.
			int currentCachedDurationSec = Math.round(mMediaInformationExchanger.getCurrentCachedDurationMs() / 1000l);
			
			if (currentCachedDurationSec != mCurrentCachedDurationSec) {
				mCurrentCachedDurationSec = currentCachedDurationSec;
				mSeekBar.setSecondaryProgress(currentCachedDurationSec);
			}

		}

		// Once shutdown has cleared this flag, the pending run still executes once but does not
		// post again.
		if (mKeepRunning) {
			mHandler.postDelayed(this, 1000);
		}
	}

	public void shutdown() {
		mFrameRateCalculator.shutdown();
		mKeepRunning = false;
	}

	public void setUpdating(boolean updating) {
		this.mUpdating = updating;
	}

	/**
	 * Leaves the seek bar as it is and changes only the two labels.
	 */
	public void complete() {
		mDurationTextView.setText("");
		mCurrentPositionTextView.setText("Finished");
	}

	/**
	 * Every value it exchanges is in milliseconds, while the bar and labels work in seconds.
	 */
	public interface MediaInformationExchanger {
		public long getCurrentCachedDurationMs();

		public void performSeek(long desiredPositionMs);

		public long getDurationMs();

		public long getCurrentPositionMs();
		
		public void frameRateUpdate(int framesPerSecond);
	}

}
