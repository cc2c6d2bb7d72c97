/*
 * Plays DRM-protected video in an activity through the agent's MediaPlayer, with the activity
 * itself as the listener for player events and as the surface holder callback. Once the loader
 * finishes, resumeActivity gets the player on a worker thread and applies the audio and subtitle
 * choices from mLastIntent's extras. It then wires the seek bar and sets mReadyForPlay, which
 * playVideo requires before it will run. Both paths attach listeners, display and a quality
 * evaluator before calling prepareAsync, and onPrepared then starts playback. Size events scale
 * the surface to fit the screen, and failures store an error result and finish the activity.
 */
package com.obmelia.drm.android.reference.xoplayer.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelia.drm.android.reference.activities.ActivityHelper;
import com.obmelia.drm.android.reference.activities.PlayMediaActivity;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.id3.GeobFrame;
import com.obmelia.drmagent.id3.Id3Frame;
import com.obmelia.drmagent.id3.PrivFrame;
import com.obmelia.drmagent.id3.TxxxFrame;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class PlayMediaSharedPlayerActivity extends PlayMediaActivity implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener,
		SurfaceHolder.Callback,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.Id3MetadataListener {

	public static final String TAG = PlayMediaSharedPlayerActivity.class.getSimpleName();

	/**
	 * Holds the first nonzero video size seen since the last doCleanUp; onVideoSizeChanged writes
	 * it only while mVideoWidth is 0, so later size changes do not replace it.
	 */
	private int mVideoHeight;
	private int mVideoWidth;
	/**
	 * Set once a nonzero size has been stored, so setSurfaceSize never runs on configuration
	 * changes while the video dimensions are still 0.
	 */
	private boolean mIsVideoSizeKnown = false;

	/**
	 * Becomes true only after resumeActivity has retrieved and set up the player; doCleanUp does
	 * not reset it, and playVideo finishes with an error result while it is false.
	 */
	protected boolean mReadyForPlay = false;

	// the desired seek position: set when the user touches and drags the seekbar
	private long mDesiredPosition = 0;

	/**
	 * mSurfaceView must already be assigned; onCreate calls this only after super.onCreate, and
	 * the callback registered is this activity.
	 */
	protected void createActivity() {
		mSurfaceHolder = ((SurfaceView) mSurfaceView).getHolder();
		mSurfaceHolder.addCallback(getSurfaceHolderCallback());
	}

	@Override
	public void onCreate(final Bundle icicle) {
		// The layout goes in before super.onCreate and createActivity, so its views exist when the
		// superclass and the holder setup look for them.
		setContentView(getContentView());
		super.onCreate(icicle);
		createActivity();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged called");
		super.onConfigurationChanged(newConfig);

		// Without a known size, mVideoWidth and mVideoHeight are 0 and the scale factors in
		// setSurfaceSize would be infinite.
		if (mIsVideoSizeKnown) {
			setSurfaceSize();
		}
	}

	/**
	 * Retrieves the {@link MediaPlayer} instance and prepares it for playback.
	 */
	protected void resumeActivity() {
		try {
    		// Cleared so an error left over from an earlier attempt cannot choose the error code
    		// reported when retrieval returns no player.
    		mDrmAgentException = null;

    		// create the media player on a separate thread and wait for it
    		final AtomicReference<Exception> threadException =
    				new AtomicReference<Exception>();

    		// Any exception from retrieval is caught on the worker thread and stored, because it
    		// cannot propagate across threads by itself.
    		Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mMediaPlayer = getDRMContent().retrieveMediaPlayer(PlayMediaSharedPlayerActivity.this);
					} catch (Exception e) {
						threadException.set(e);
					}
				}
			});
    		thread.start();
    		// join blocks until retrieval ends, and the worker's write to mMediaPlayer is visible
    		// here afterwards because Thread.join guarantees it.
    		thread.join();

    		if (threadException.get() != null) {
				// Rethrown on this thread so the outer catch maps it to a DRM error and finishes.
				throw threadException.get();
			}

    		if (mMediaPlayer == null) {
    			Log.e(TAG, "Error occurred during retrieval of media player");
				// A null player with no exception reports mDrmAgentException's error if one was
				// set meanwhile, otherwise GENERAL_DRM_ERROR.
				setupReturnErrorIntent(mLastIntent.getExtras(),
						mDrmAgentException == null ? DRMError.GENERAL_DRM_ERROR : mDrmAgentException.getDRMError(),
						0);
				finish();
    		} else {
				ActivityHelper.setupSelectedAudio(mMediaPlayer, mLastIntent.getExtras());
				ActivityHelper.setupSelectedSubtitleTrack(getDRMContent(), mMediaPlayer, mLastIntent.getExtras(), this);
				mReadyForPlay = true;

				// Only when the media player is retrieved, the start-play time is considered finished
				Log.d(TAG, "Media player retrieved");
				Log.d(TAG, "Content opened: " + getElapsedTime());

				// The same value serves as flags and mask, so only the fullscreen bit changes.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				mSeekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							Log.v(TAG, "Progress changed: " + progress + (fromUser ? "(tracking!)" : ""));
							// keep replacing desired position while tracking
							if ( fromUser ) {
								// Progress is multiplied by 1000 when the seek is issued, e.g. a
								// progress of 90 leads to seekTo(90000).
								mDesiredPosition = progress;
							}
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							Log.v(TAG, "SeekBar tracking started");
							// a touch without a drag seeks to where the thumb already is
							mDesiredPosition = seekBar.getProgress();
							// disable seekbar updates when we're seeking
							mSeekbarDisabled = true;
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							Log.v(TAG, "SeekBar tracking stopped");
							// Seeking needs a player; onSeekComplete then re-enables seek bar
							// updates and the play/pause button.
							if ( mMediaPlayer != null )
							{
								Log.v(TAG,"Disable the seekbar and seeking to: "+mDesiredPosition);

								// then seek to the correct position; seekbar updates are
								// re-enabled in onSeekComplete
								mMediaPlayer.seekTo(mDesiredPosition * 1000);

							}
							else
							{
								// With no player no seek completes, so updates are re-enabled here
								// or they would stay disabled.
								mSeekbarDisabled = false;
							}
						}
					}
				);

				Log.d(TAG, "Initialization complete");

				// kick off the player right away if the surface is already visible
				if ( mSurfaceView.isShown() ) {
					Log.d(TAG, "Seems surface view is visible, will kick off player");
					setMediaListeners(this);
					mMediaPlayer.setScreenOnWhilePlaying(true);
					mMediaPlayer.setDisplay(this.mSurfaceHolder);
					// The evaluator always returns the ideal level, so the player's proposed
					// quality is accepted unchanged and the other arguments are only logged.
					mMediaPlayer.setVideoQualityLevelEvaluator(new MediaPlayer.VideoQualityLevelEvaluator(){

						@Override
						public DRMContent.VideoQualityLevel evaluateVideoQualityLevel(DRMContent drmContent,
								DRMContent.VideoQualityLevel currentVideoQualityLevel,
								DRMContent.VideoQualityLevel idealVideoQualityLevel, long estimatedBitrate,
								long bufferedDurationUs) {
							Log.d(TAG, "Evaluating video quality level: " + currentVideoQualityLevel + "/" + idealVideoQualityLevel + "/" + estimatedBitrate + "/" + bufferedDurationUs);
							return idealVideoQualityLevel;
						}
					});
					// Controls stay disabled until onPrepared enables them again.
					enableControls(false);
					mMediaPlayer.prepareAsync();
				}
    		}
		} catch (final Exception ex) {
			Log.d(TAG, "Error while initializing for play: " + ex.getMessage(), ex);
			// A DRMAgentException keeps its own DRMError, and any other exception becomes
			// GENERAL_DRM_ERROR.
			setupReturnErrorIntent(mLastIntent.getExtras(),
					ex instanceof DRMAgentException? ((DRMAgentException) ex).getDRMError(): DRMError.GENERAL_DRM_ERROR,
					0);
			finish();
		}
	}

	@Override
	protected void onResumeActivityLoaderFinished() {
		resumeActivity();
	}

	/**
	 * Play the actual video, updates the {@link MediaPlayer} with the
	 * correct surface and listeners. After this action, the video should be
	 * starting the play.
	 */
	@Override
	protected void playVideo() {
		// Resets the size and prepared flags so state from an earlier playback cannot start or
		// scale this one; mReadyForPlay is left as resumeActivity set it.
		doCleanUp();

		try {
			if (!mReadyForPlay) {
				Log.d(TAG, "Not ready for play, will bail");
				setupReturnErrorIntent(mLastIntent.getExtras(),
						mDrmAgentException == null ? DRMError.GENERAL_DRM_ERROR: mDrmAgentException.getDRMError(),
						0);
				finish();
			} else {
				setMediaListeners(this);
				mMediaPlayer.setDisplay(this.mSurfaceHolder);
				mMediaPlayer.setScreenOnWhilePlaying(true);
				mMediaPlayer.setVideoQualityLevelEvaluator(new MediaPlayer.VideoQualityLevelEvaluator(){

					@Override
					public DRMContent.VideoQualityLevel evaluateVideoQualityLevel(DRMContent drmContent,
							DRMContent.VideoQualityLevel currentVideoQualityLevel,
							DRMContent.VideoQualityLevel idealVideoQualityLevel, long estimatedBitrate,
							long bufferedDurationUs) {
						Log.d(TAG, "Evaluating video quality level: " + currentVideoQualityLevel + "/" + idealVideoQualityLevel + "/" + estimatedBitrate + "/" + bufferedDurationUs);
						return idealVideoQualityLevel;
					}
					
				});
				// Shows this text until buffering info events replace or clear it.
				updateUserMessage("Connecting...");
				enableControls(false);
				mMediaPlayer.prepareAsync();
			}
		} catch (Exception ex) {
			Log.e(TAG, "error: " + ex.getMessage(), ex);
			setupReturnErrorIntent(mLastIntent.getExtras(),
					ex instanceof DRMAgentException? ((DRMAgentException) ex).getDRMError(): DRMError.GENERAL_DRM_ERROR,
					0);
			finish();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// disable seekbar updates while buffering
		mSeekbarDisabled = true;

		final String msg = "Buffering " + percent + " %";
		Log.d(TAG, msg);

		updateUserMessage(msg);
	}

	/** {@inheritDoc} */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called: " + mp.getCurrentPosition()+"("+width+"/"+height+")");

		if (width == 0 || height == 0) {
			// can't do much with size 0x0
			Log.e(TAG, "invalid video width(" + width + ") or height("
					+ height + ")");
			return;
		}

		// Only the first size is kept: 1280x720 followed by 640x360 leaves 1280x720 for scaling,
		// while the resolution text below shows the latest size.
		if (mVideoWidth == 0) {
			mVideoWidth = width;
			mVideoHeight = height;
		}

		mIsVideoSizeKnown = true;

		// scale surface view as required
		setSurfaceSize();

		// Handles a size that arrives after onPrepared: playback starts here only if the player is
		// already prepared and not yet playing.
		if (!mp.isPlaying() && mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			Log.d(TAG, "Starting videoplayback after video size changed and we aint playing yet");
			startVideoPlayback(mp);
		}

		updateContentInfoTxtView(mStreamResolutionInfoTxt, "Resolution: " + width + " x " + height);
	}

	/**
	 * Set the video size with respect to the screen size.
	 */
	private void setSurfaceSize() {
		ViewGroup.LayoutParams lp = this.mSurfaceView.getLayoutParams();

		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		Log.d(TAG, "setSurfaceSize screenWidth="+screenWidth+"; screenHeight="+screenHeight);
		Log.d(TAG, "setSurfaceSize mVideoWidth="+mVideoWidth+"; mVideoHeight="+mVideoHeight);

		// Fits the video inside the screen while keeping its aspect ratio, using the smaller scale
		// factor. A 640x480 video on a 1920x1080 screen gives 3.0 and 2.25, so it is scaled by
		// 2.25 to 1440x1080; the int casts truncate.
		float wScale = ((float)screenWidth)/mVideoWidth;
		float hScale = ((float)screenHeight)/mVideoHeight;
		float scale = Math.min(wScale, hScale);
		
		Log.d(TAG, "setSurfaceSize scale="+scale);
		
		int widthToUse = (int)(mVideoWidth * scale);
		int heightToUse = (int)(mVideoHeight * scale);

		Log.d(TAG, "setSurfaceSize - setting layout in " + (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?"LANDSCAPE":"PORTRAIT") + " mode: " + widthToUse + "/" + heightToUse);

		lp.width = widthToUse;
		lp.height = heightToUse;
	

		// Reassigning the params is what applies the new size to the view.
		mSurfaceView.setLayoutParams(lp);
	}

	/** {@inheritDoc} */
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called: audioSessionID: "
				+ mMediaPlayer.getAudioSessionId());

		// Lets onVideoSizeChanged start playback if the size event comes after this point.
		mIsVideoReadyToBePlayed = true;

		startVideoPlayback(mediaplayer);
		enableControls(true);
	}

	/** {@inheritDoc} */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
							   int height) {
		Log.d(TAG, "surfaceChanged called");
	}

	/** {@inheritDoc} */
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
		if ( mMediaPlayer != null )
		{
			// Detaches the player from the surface that is going away, since rendering to it is no
			// longer possible.
			mMediaPlayer.setDisplay(null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceCreated called");
	}

	/**
	 * Called at the start of playVideo; the size fields must return to 0 so onVideoSizeChanged
	 * stores the next first size.
	 */
	protected void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/** {@inheritDoc} */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Ends the seek begun in onStopTrackingTouch by re-enabling seek bar updates and the
		// play/pause button.
		mSeekbarDisabled = false;
		mButtonPlayPause.setEnabled(true);
		Log.v(TAG, "onSeekComplete: " + mp.getCurrentPosition());
	}

	/** {@inheritDoc} */
	@Override
	public boolean onError(MediaPlayer mp, MediaPlayer.OnErrorEventType what, Object extra) {
		final String msg = "Error received: " + what + "/" + extra;
		Log.v(TAG, "onError: " + msg);

		boolean handled = false;

		switch (what) {
		// IO errors do not end the activity. The method always returns false, as handled
		// is never set.
		case MEDIA_ERROR_IO:
			// IO errors are ignored here
			break;

		default:
			// Any other error type finishes the activity with MEDIA_PLAYER_INTERNAL_ERROR, but
			// only while a player exists.
			if (mMediaPlayer != null) {
				setupReturnErrorIntent(mLastIntent.getExtras(),
						DRMError.MEDIA_PLAYER_INTERNAL_ERROR,
						0);
				finish();
			}
		}
		return handled;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onInfo(MediaPlayer mp, MediaPlayer.OnInfoEventType what, Object extra) {
		Log.d(TAG, "onInfo what: " + what + " extra: " + extra);

		// boolean flag indicates whether the event was handled or should be ignored.
		boolean result = true;

		switch (what) {
			case MEDIA_INFO_BUFFERING_END:
				onBufferingEnd();
				// re-enable seekbar updates
				mSeekbarDisabled = false;
				// The subclass's enableSeekBarControl acts only while this flag is set, so
				// clearing it stops seek bar changes from taking effect there.
				onAudioSelectionFlag = false;
				updateUserMessage("");
				break;
			case MEDIA_INFO_BUFFERING_START:
				onBufferingBegin();
				// disable updates for now, we don't want the seekbar to be refreshed while buffering
				mSeekbarDisabled = true;
				updateUserMessage("");
				break;
			case MEDIA_INFO_BANDWIDTH:
				// The extra is divided by 1024 for display, e.g. 2097152 shows as 2048; 0 and -1
				// hide the text view instead.
				int bw = ((Integer)extra).intValue();
				Log.d(TAG, "Perceived bandwidth: " + (bw / 1024) + " kbps");
				if (bw != 0 && bw != -1) {
					updateContentInfoTxtView(mBandwidthInfoTxt, "Perceived Bandwidth: " + (bw / 1024) + " Kbps");
				} else {
					mBandwidthInfoTxt.setVisibility(View.GONE);
				}
				break;
			case MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE:
				int bitrate = ((Integer)extra).intValue();
				// The toast shows the raw value, while the text view shows it divided by 1024.
				Toast.makeText(this, "Bitrate changed to " + bitrate, Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Bitrate switch detected: " + (bitrate / 1024) + " kbps");
				if (bitrate != 0 && bitrate != -1) {
					updateContentInfoTxtView(mBitrateInfoTxt, "Current Bitrate: " + (bitrate / 1024) + " Kbps");
				} else {
					mBitrateInfoTxt.setVisibility(View.GONE);
				}
				break;
		}

		return result;
	}

	@Override
	public void onId3Metadata(List<Id3Frame> id3Frames) {
		// Each frame is only logged, with fields chosen by its concrete type; other frame types
		// log just their id.
		for (Id3Frame id3Frame : id3Frames) {
			if (id3Frame instanceof GeobFrame) {
				GeobFrame id3ObjectFrame = (GeobFrame) id3Frame;
				Log.d(TAG, String.format("onId3Metadata id: %s, mimeType: %s, filename: %s, description: %s",
						id3ObjectFrame.id, id3ObjectFrame.mimeType, id3ObjectFrame.filename, id3ObjectFrame.description));

			} else if (id3Frame instanceof PrivFrame) {
				PrivFrame id3PrivateFrame = (PrivFrame) id3Frame;
				Log.d(TAG, String.format("onId3Metadata id: %s, owner: %s",
						id3PrivateFrame.id, id3PrivateFrame.owner));

			} else if (id3Frame instanceof TxxxFrame) {
				TxxxFrame id3UserTextFrame = (TxxxFrame) id3Frame;
				Log.d(TAG, String.format("onId3Metadata id: %s, description: %s, value: %s",
						id3UserTextFrame.id, id3UserTextFrame.description, id3UserTextFrame.value));

			} else {
				Log.d(TAG, String.format("onId3Metadata id: %s", id3Frame.id));
			}
		}
	}

	protected void updateContentInfoTxtView(TextView view, String value) {
		// A null view is ignored; otherwise the text, the view and the enclosing content info
		// layout all become visible.
		if (view != null) {
			view.setText(value);
			view.setVisibility(View.VISIBLE);
			setVisibilityContentInfoLayout(View.VISIBLE);
		}
	}

	/**
	 * Returns the callback registered on the media player's surface holder.
	 * @return this activity as the surface holder callback.
	 */
	@Override
	protected SurfaceHolder.Callback getSurfaceHolderCallback() {
		return this;
	}

	/**
	 * Layout resource set as the content view in onCreate, before super.onCreate runs.
	 */
	protected abstract int getContentView();
}
