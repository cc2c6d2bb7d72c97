package com.obmelia.drm.android.reference.xoplayer.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.mediaplayer.CodecCounters;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlayMediaXOPlayerActivity extends PlayMediaSharedPlayerActivity{

	public static final String TAG = PlayMediaXOPlayerActivity.class.getSimpleName();

	// Shows the number of output buffers rendered per second.
	protected TextView mRenderedBufferCountTxt;

	// Executor service used to continuously calculate the current Frame count
	private ScheduledExecutorService scheduleTaskExecutor;

	// Last rendered output buffer count
	private int mLastRenderedOutputBufferCount;
	
	private CodecCounters mCodecCounters = new CodecCounters();

	@Override
	protected int getContentView()
	{
		return R.layout.video;
	}

	@Override
	protected int getControlPanelLinearLayout()
	{
		return R.id.ControlPanel;
	}

	@Override
	protected int getSurfaceView()
	{
		return R.id.surface;
	}

	@Override
	protected int getBitrateAndBandWidthInfoLayout()
	{
		return R.id.bitrate_info_layout;
	}

	@Override
	protected int getBitrateInfoTxt()
	{
		return R.id.current_bitrate_txt;
	}

	@Override
	protected int getBandwidthInfoTxt()
	{
		return R.id.perceived_bandwidth_txt;
	}

	@Override
	protected int getStreamResolutionInfoTxt()
	{
		return R.id.stream_resolution_txt;
	}

	@Override
	protected int getCcAudioBox()
	{
		return R.id.CC_Audio_Box;
	}

	@Override
	protected int getAudioLabel()
	{
		return R.id.Audio_Label;
	}

	@Override
	protected int getSpinnerAudio()
	{
		return R.id.Spinner_Audio;
	}

	@Override
	protected int getSpinnerSubtitle()
	{
		return R.id.Spinner_CC;
	}

	@Override
	protected int getSubtitleLabel()
	{
		return R.id.CC_Label;
	}

	/*
	 * The seekbar control is only changed while onAudioSelectionFlag is set.
	 */
	@Override
	protected void enableSeekBarControl(boolean enabled)
	{
		// While onAudioSelectionFlag is clear the request is ignored; onInfo clears the flag at
		// BUFFERING_END.
		if ( onAudioSelectionFlag )
		{
			super.enableSeekBarControl(enabled);
		}
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		mRenderedBufferCountTxt = (TextView) findViewById(R.id.rendered_output_buffer_count_txt);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Schedule a task to run every second; onPause shuts it down, so each resume starts a new one
		scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
		// Runs first after one second and then every second; the work is posted to the UI thread
		// because it updates a view.
		scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
		  @Override
		  public void run() 
		  {
			  runOnUiThread(new Runnable()
			  {
				@Override
				public void run()
				{
				  calculateCurrentRenderedFramePerSecond();
				}
			  });
		  }
		}, 1, 1, TimeUnit.SECONDS);
	}

	private void calculateCurrentRenderedFramePerSecond()
	{
		// Samples are skipped while not playing, so the baseline stays at the last playing sample.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			mMediaPlayer.updateCodecCounters(mCodecCounters);
			
			// The first sample only records a baseline. Later ones show the difference of two
			// samples one second apart: 300 then 330 shows 30. A counter that is still zero is
			// also treated as no baseline.
			if (mLastRenderedOutputBufferCount != 0)
			{
				updateContentInfoTxtView(mRenderedBufferCountTxt, "Rendered Buffer Count / Sec.: "
								+ (mCodecCounters.mRenderedOutputBufferCount - mLastRenderedOutputBufferCount));
			}
			
			// Update mLastRenderedOutputBufferCount
			mLastRenderedOutputBufferCount = mCodecCounters.mRenderedOutputBufferCount;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Stop executor service (there is none when the activity never resumed)
		if (scheduleTaskExecutor != null)
		{
			scheduleTaskExecutor.shutdown();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Stop executor service
		scheduleTaskExecutor.shutdown();
		super.onPause();
	}
}
