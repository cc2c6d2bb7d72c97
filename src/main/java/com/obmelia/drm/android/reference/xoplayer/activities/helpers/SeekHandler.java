package com.obmelia.drm.android.reference.xoplayer.activities.helpers;

import android.util.Log;
import android.widget.SeekBar;

/**
 * Sets itself as the seek bar's change listener, replacing any earlier one. It reports drags in
 * seek bar units.
 */
public class SeekHandler {
	
	private static final String TAG = SeekHandler.class.getSimpleName();
	
	private SeekBar mSeekBar;
	private int mDesiredPosition;
	private final SeekEventCallbackHandler mSeekEventCallbackHandler;
	
	public SeekHandler(SeekBar seekBar, final SeekEventCallbackHandler seekEventCallbackHandler) {
		mSeekBar = seekBar;
		mSeekEventCallbackHandler = seekEventCallbackHandler;
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "SeekBar tracking stopped @ " + mDesiredPosition);
				seekEventCallbackHandler.seekEnd(mDesiredPosition);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "SeekBar tracking started");
				// A touch without a drag seeks to where the thumb already is.
				mDesiredPosition = seekBar.getProgress();
				seekEventCallbackHandler.seekStart();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.v(TAG, "Progress changed: " + progress + (fromUser ? "(tracking!)" : ""));
				// Only drags update the target. The poller's setProgress calls are ignored, so
				// seekEnd reports the last dragged value, or the thumb's place at the touch.
				if (fromUser) {
					mDesiredPosition = progress;
				}
				
			}
		});
	}
	

	public interface SeekEventCallbackHandler
	{
		void seekStart();
		void seekEnd(int desiredPosition);
	}
	
}
