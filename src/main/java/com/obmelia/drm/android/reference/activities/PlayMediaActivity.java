package com.obmelia.drm.android.reference.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drmagent.AbstractDRMCallbackListener;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMCacheInfo;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMRights;
import com.obmelia.drmagent.download.AbstractDownloadEventListener;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.subtitles.Interval;
import com.obmelia.drmagent.subtitles.Style;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.subtitles.TextFragment;
import com.obmelia.drmagent.utils.AudioTrackHelper;
import com.obmelia.drmagent.utils.SubtitleTrackHelper;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;
import com.npaw.youbora.plugins.insidesecurexoplayer.XOPlayerAdapter;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This <code>Activity</code> class is the parent for all media playback
 * activities. It will be called upon when the reference application
 * needs to play some content to the user.
 * <p>
 * This class is designed to be inherited by other implementations in
 * order to support different screen layouts.
 * <p>
 * The following methods must be implemented by all direct sub classes
 * of this class:
 * <ul>
 * <li><tt>getSurfaceView()</tt></li>
 * <li><tt>getBitrateInfoTxt()</tt></li>
 * <li><tt>getBandwidthInfoTxt()</tt></li>
 * <li><tt>getStreamResolutionInfoTxt()</tt></li>
 * <li><tt>getBitrateAndBandWidthInfoLayout()</tt></li>
 * <li><tt>getCcAudioBox()</tt></li>
 * <li><tt>getControlPanelLinearLayout()</tt></li>
 * <li><tt>getSpinnerSubtitle()</tt></li>
 * <li><tt>getSpinnerAudio()</tt></li>
 * <li><tt>getSubtitleLabel()</tt></li>
 * <li><tt>getAudioLabel()</tt></li>
 * <li><tt>getSurfaceHolderCallback()</tt></li>
 * <li><tt>onResumeActivityLoaderFinished()</tt></li>
 * </ul>
 */
public abstract class PlayMediaActivity extends AbstractDRMActivity
                                        implements MediaPlayer.OnTimedTextListener {
  
  public static final String TAG = "PlayMediaActivity";
  
  /** Handler for synchronizing with the MediaPlayer */
  protected static final Handler mHandler = new Handler();
  
  /** The surface holder */
  protected SurfaceHolder mSurfaceHolder;
  /** The Surface View */
  protected View mSurfaceView;
  /** Play/Pause button */
  protected ImageButton mButtonPlayPause;
  /** Current position SeekBar */
  protected SeekBar mSeekBar;
  /** Error status text view */
  protected TextView mStatusText;
  /** Duration text */
  protected TextView mDurationText;
  /** Bitrate information text */
  protected TextView mBitrateInfoTxt;
  /** Bandwidth information text */
  protected TextView mBandwidthInfoTxt;
  /** Stream resolution information text */
  protected TextView mStreamResolutionInfoTxt;
  /** Original URI */
  protected URI mOriginalURI;
  /** Title of the video */
  protected String mTitle;
  /** state of the media player status */
  protected boolean mIsVideoReadyToBePlayed = false;
  /** state of the position bar */
  protected boolean mSeekbarDisabled = false;
	/** Content duration */
	public long mContentDuration;
	/** Current cached duration for downloaded content */
	public long mCurrentCachedDuration;
	/** Current playing time, in seconds */
	public long mPlayingTime;
  /** Flag to ensure we recreate the DRM content instance only once */
  protected boolean mIsDRMContentInstanceAlreadyCreated = false;
  /** Allows us to know when the activity gets resumed */
  protected boolean mWasOnPause = false;
  /** Allows us to keep track of the media player state when it's paused by the activity life cycle */
  protected boolean mPlayerWasPlayingBeforeOnPause = false;
  /** Allows us to keep track of of the last intent so we have the same extras */
  protected Intent mLastIntent;
  /** Linear layout which contains the playback buttons, SeekBar and status text */
  protected LinearLayout mControlPanelLinearLayout;
  /** Linear layout which contains the bitrate, bandwidth and stream resolution info. */
  protected LinearLayout mBitrateAndBandwidthInfoLayout;
	/** The <code>MediaPlayer</code> */
	protected MediaPlayer mMediaPlayer;
	/** The <code>SeekBarUpdater</code> */
	protected Runnable mSeekBarUpdater;
	/** <code>SubtitleHandler</code> instance for the activity */
	private SubtitleHandler mSubtitleHandler;
	/** Thread for the subtitle handling */
	private Thread mSubtitleHandlerThread;
	/** Flag indicating if the player should keep running */
	private boolean mKeepRunning;
	/** In case subtitles are supplied not by the DRM Agent, but by the player instead */
	protected boolean mPlayerSuppliesSubtitles;
	/** In case content is downloaded as well as played */
	protected boolean mDownloadAndPlay;
	/** To enforce activity result codes */
	protected int mResultCode;
  /** Whether the CC/Audio entry box should be displayed or not */
  private boolean mCCAudioBoxNeeded;
  /** The entry box for CC/Audio tracks selection */
  protected RelativeLayout mCCAudioBox;
	/** Contains a downloaded DRM Content instance's Exception */
	protected DRMAgentException mDrmAgentException;
	/**
	 * Null means no seekable range is known. It is set back to null when playback resumes at the
	 * live edge.
	 */
	protected int[] mSeekableRange = null;
	/** Show Live time stamp of the video/live stream to user */
	protected boolean mShowTimestampForLiveStreams;
	/** List of queued subtitles */
  protected BlockingQueue<Subtitle> _queuedSubtitles;
  /** Listener for errors reported by the DRM agent */
  private AbstractDRMCallbackListener mDRMCallbackListener;
  /** Ignores the first audio selection event raised when the spinner is set up */
  boolean onAudioSelectionAvoidanceFlag = false;
  /** Set once the user has selected another audio track */
  protected boolean onAudioSelectionFlag = false;
  /** Ignores the first subtitle selection event raised when the spinner is set up */
  boolean onSubtitleSelectionAvoidanceFlag = false;

  /**
   * Allowed distance from the live edge, in the seconds used by the seek bar.
   */
  private static final long ALWAYS_SHOW_SEEK_BAR_LIVE_TOLERANCE = 40;
  private long mStartTime;

	/**
	 * The constructor
	 */
	public PlayMediaActivity() {
	  super();
	  mPlayerSuppliesSubtitles = false;
	  mResultCode = RESULT_OK;
	  mCCAudioBoxNeeded = false;
	  // Capacity 20. See onSubtitle, which adds without blocking.
	  _queuedSubtitles = new ArrayBlockingQueue<Subtitle>(20);
	  mKeepRunning = true;
	}
	
  /** Defines methods to obtain layout headers */
	protected abstract SurfaceHolder.Callback getSurfaceHolderCallback();
	protected abstract int getSurfaceView();
	protected abstract int getBitrateInfoTxt();
	protected abstract int getBandwidthInfoTxt();
	protected abstract int getStreamResolutionInfoTxt();
	protected abstract int getBitrateAndBandWidthInfoLayout();
	protected abstract int getCcAudioBox();
	protected abstract int getControlPanelLinearLayout();
	protected abstract int getSpinnerSubtitle();
	protected abstract int getSpinnerAudio();
	protected abstract int getSubtitleLabel();
	protected abstract int getAudioLabel();


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void enableProtectedSurfaceV17(SurfaceView surfaceView) {
	}
	
	@Override
  protected void onCreate(Bundle savedInstanceState) {
    
    // Base for getElapsedTime().
    mStartTime = System.currentTimeMillis();
    
    // Retrieve the surface view
    mSurfaceView = findViewById(getSurfaceView());
    
    // Only SurfaceView layouts on API 17 and later take this path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (mSurfaceView instanceof SurfaceView) {
				enableProtectedSurfaceV17((SurfaceView) mSurfaceView);
			}
		}
    
    // Retrieve the control panel layout
	  mControlPanelLinearLayout = (LinearLayout) findViewById(getControlPanelLinearLayout());
    // Hidden until startVideoPlayback shows it.
    mControlPanelLinearLayout.setVisibility(View.INVISIBLE);
    
    // Retrieve the bitrate and bandwidth info layout
	  mBitrateAndBandwidthInfoLayout = (LinearLayout) findViewById(getBitrateAndBandWidthInfoLayout());
	  setVisibilityContentInfoLayout(View.GONE);
	  
	  // Retrieve the bitrate, width, stream resolution info texts
	  mBitrateInfoTxt = (TextView) findViewById(getBitrateInfoTxt());
	  mBandwidthInfoTxt = (TextView) findViewById(getBandwidthInfoTxt());
	  mStreamResolutionInfoTxt = (TextView) findViewById(getStreamResolutionInfoTxt());
	  
	  // Retrieve the CC/Audio entry box
	  mCCAudioBox = (RelativeLayout) findViewById(getCcAudioBox());
    
    // Retrieve the play/pause button view
    mButtonPlayPause = (ImageButton) findViewById(getPlayPauseImageButton());
    mButtonPlayPause.setOnClickListener(mPlayPauseOnClickListener);
    mButtonPlayPause.setImageDrawable(getResources().getDrawable(getButtonDrawablePlay()));
    
    // Retrieve the SeekBar view
    mSeekBar = (SeekBar) findViewById(getSeekBar());
    mSeekBar.setProgress(0);
    // initial state is streaming so we disable the seek/pos bar because we don't know the duration
    mSeekBar.setMax(Integer.MAX_VALUE);
   
    // The surface click listener for hide/show control bar
    mSurfaceView.setClickable(true);
    mSurfaceView.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public void onClick(View v) {
        mControlPanelLinearLayout = (LinearLayout) findViewById(getControlPanelLinearLayout());
        // isShown() is also false when an ancestor is hidden, so a tap then shows the panel.
        final int newVisibility = mControlPanelLinearLayout.isShown() ? View.INVISIBLE : View.VISIBLE;
        
        mControlPanelLinearLayout.setVisibility(newVisibility);
        setVisibilityContentInfoLayout(newVisibility);

        // Do not show the C/A box if we do not have anything for display 
        if (mCCAudioBoxNeeded) {
          mCCAudioBox.setVisibility(newVisibility);
        }
      }
    });
    
  /* Eat all touch events which are directly spilled through the control panel layout */
  	mControlPanelLinearLayout.setOnTouchListener(new View.OnTouchListener() {	
  		public boolean onTouch(View v, MotionEvent event) { 
				// Consuming every touch keeps taps on the panel from reaching the surface's
				// show/hide click handler.
				return true; 
			}
		});
    
    // Retrieve the text view in which we will have messages to the user
    mStatusText = (TextView) findViewById(getStatusTextView());
    mDurationText = (TextView) findViewById(getDurationTextView());
    
    // Setup for live time
    SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_FILENAME, MODE_PRIVATE);
    mShowTimestampForLiveStreams = prefs.getBoolean(Constants.PREFERENCES_SHOW_TIMESTAMP_IN_LIVE_STREAMS, false);
    
    // We want to be able to know if HDMI is connected while in this activity
    Log.d(TAG, "Registering HDMI broadcast receiver");
    DRMAgentDelegate.addHDMIBroadcastReceiver(getBaseContext());

    // Add the listener for content playback
    setupDRMCallbackListener(getIntent().getExtras());
    
    // Call on super implementation when everything is setup
    super.onCreate(savedInstanceState);
    
    // Apply the offline mode requested by the intent
    if (getIntent() != null) {
    	// Defaults to online. onDestroy always turns offline mode off again.
    	DRMAgentDelegate.setOfflineMode(getIntent().getBooleanExtra("OFFLINE_MODE", false));
    }
    
    // Options
    Options options = new Options();
    options.setAccountCode("YOUR_YOUBORA_ACCOUNT_CODE");
    // A duration of 0 stands for "not known" at creation.
    options.setContentDuration(0.0);

    // Youbora plugin
    YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE);
    youboraPlugin = new Plugin(options);
    youboraPlugin.setActivity(this);
  }
	
  @Override
  protected void onPause() {
  	Log.d(TAG, "onPause() called");
  	super.onPause();
  	if (mMediaPlayer != null) {
  		// Save the start from
  		Tools.saveStartFrom(PlayMediaActivity.this, mMediaPlayer.getCurrentPosition(), mOriginalURI);
  		// Remember whether we were playing, then pause
      mPlayerWasPlayingBeforeOnPause = mMediaPlayer.isPlaying();
      if (mMediaPlayer.isPlaying()) {
        mMediaPlayer.pause();
      }
  	}
  	else {
  		mPlayerWasPlayingBeforeOnPause = false;
  	}
  	  	
  	// Lets onResume tell a return from pause from the first resume.
  	mWasOnPause = true;
  	
    Log.d(TAG, "onPause() completed");
  }
  
  @Override
  protected void onDestroy() {
    // Removes the subtitle handler if present
	  if (mSubtitleHandlerThread != null) {
	    // The flag must be cleared before the interrupt, otherwise the handler treats the
	    // interrupt as a clear request and keeps looping.
	    mKeepRunning = false;
	    mSubtitleHandlerThread.interrupt();    
	    mSubtitleHandlerThread = null;	  
	    mSubtitleHandler = null;
	  }
	  
  	// Make sure we release the media player's resources
  	mIsVideoReadyToBePlayed = false;
  	updateUserMessage("Closing...");
  	if (mMediaPlayer != null) {
  		// Teardown order: detach the display, reset, stop analytics, then release. The null
  		// afterwards makes later code retrieve a new player.
  		mMediaPlayer.setDisplay(null);
  		mMediaPlayer.reset();
  		if(youboraPlugin != null) {
  			if (youboraPlugin.getAdapter() != null) {
  				youboraPlugin.getAdapter().fireStop();
  			}
  			youboraPlugin.removeAdapter();
  		}
  		mMediaPlayer.release();
  		mMediaPlayer = null;
  	}
  	
  	// Remove the listeners
    if (mDRMCallbackListener != null) {
      DRMAgentDelegate.removeDRMCallbackListener(mDRMCallbackListener);
    }
    DRMAgentDelegate.removeHDMIBroadcastReceiver(this);
        
    //Set result
    if (mResultCode == RESULT_OK) {
    	setResult(mResultCode);
    }
    
    // Remove offline mode
    DRMAgentDelegate.setOfflineMode(false);
    
    super.onDestroy();
  }
  
  /**
   * The resume activity
   */
  private void resumeActivity() {
    // Retrieve the DRM Content instance to analyze rights and format to determine whether full screen is required
    final Bundle extras = mLastIntent.getExtras();
    // Resume if we were in play mode before
    if (mIsDRMContentInstanceAlreadyCreated) {
      // Player and content already exist, so only the display and position are restored.
      resumePlaybackAfterOnPause();
    }
    // Start from scratch
    else {
    	mResultCode = RESULT_OK;
      if (!mLoadingDialog.isShowing()) {
        mLoadingDialog.show();
      }
      // Any value enables the mode. Only the extra's presence is checked.
      mDownloadAndPlay = (mLastIntent.getStringExtra("DOWNLOAD_AND_PLAY") != null);
      // Retrieves variables
      mOriginalURI = getPlaybackInfo().mContentLocation;
      mTitle = getPlaybackInfo().mTitle;
      final DRMContent drmContent = getDRMContent();

      // Check to see if there are rights available and if not then go to license acq activity
      if (drmContent.isProtected()) {
      	DRMRights.DRMRightsType rightsType = drmContent.getDRMRights().getDRMRightsType();
      	// Only VALID and RIGHTS_ON_DEMAND can play. UNTRUSTED_TIME is reported apart from other
      	// missing rights.
      	boolean hasNoRights = rightsType != DRMRights.DRMRightsType.VALID
      			&& rightsType != DRMRights.DRMRightsType.RIGHTS_ON_DEMAND;

      	if (hasNoRights) {
	        Log.d(TAG, "No rights available, going back to licensing activity");
	        final Intent i = new Intent(getBaseContext(), getLicenseAcquisitionActivityClass());
	        i.putExtras(extras);
	        i.putExtra(LicenseAcquisitionActivity.EXTRA_DRM_ERROR, 
	        		rightsType == DRMRights.DRMRightsType.UNTRUSTED_TIME ? 
							DRMError.UNTRUSTED_TIME : 
							DRMError.NO_RIGHTS);
	        // Result code 2 marks a DRM error return with the license acquisition intent.
	        this.mResultCode = LicenseAcquisitionActivity.RESULT_DRM_ERROR;
	        setResult(LicenseAcquisitionActivity.RESULT_DRM_ERROR, i);
	        finish();
	        // Nothing below runs once the activity is finishing.
	        return;
      	}
        Log.d(TAG, "Rights available or on-demand, initiating initialization: " + getElapsedTime());
      }

      Log.d(TAG, "Opening Content: " + getElapsedTime());

      // HDMI control must be set up before setting the video view
      ActivityHelper.setupHDMIControl(PlayMediaActivity.this, getDRMAgent(), extras);
      ActivityHelper.setupSelectedVideoQualityLevels(drmContent, extras);
      
      // Download and play
      if (mDownloadAndPlay) {
        ActivityHelper.setupDownloadAndPlay(drmContent,
            new CachedDurationCapturingDownloadEventListener(), 
            extras);
        // For the seek bar
        DRMCacheInfo drmCacheinfo = getDRMContent().getDRMCacheInfo();
        if (drmCacheinfo != null) {
          mCurrentCachedDuration = drmCacheinfo.getDurationCached();
          // Secondary progress shows how much has been cached so far.
          mSeekBar.setMax((int) drmCacheinfo.getDuration());
          mSeekBar.setSecondaryProgress((int)mCurrentCachedDuration);
        }
      }
      // Reset here so startVideoPlayback works it out again from the spinners.
      mCCAudioBoxNeeded = false;
      onResumeActivityLoaderFinished();
    }
  }
  
  /**
   * Resume the activity after onPause(). The difference here is that we
   * reuse the existing player without having to create it or load the
   * content again (assuming all has already been done in a first onResume()).
   * <p>
   * Implementations will add their own functionality on top of this.
   */
  protected void resumePlaybackAfterOnPause() {
    if (mMediaPlayer == null) {
      updateUserMessage("Connecting...");
      try {
        mMediaPlayer = getDRMContent().retrieveMediaPlayer(PlayMediaActivity.this);
        playVideo();
      }
      catch (Exception e) {
        Log.e(TAG, "Error occurred while retrieving media player: " + e.getMessage(), e);
        setupReturnErrorIntent(mLastIntent.getExtras(), 
            e instanceof DRMAgentException ? ((DRMAgentException) e).getDRMError() : DRMError.GENERAL_DRM_ERROR, 0);
        finish();
      }
    }
    else {
      mMediaPlayer.setDisplay(mSurfaceHolder);
      if (mPlayerWasPlayingBeforeOnPause){
      	mMediaPlayer.start();
      }
      // Seeks to the saved position whether or not playback was running.
      mMediaPlayer.seekTo(Tools.extractStartFrom(this, mLastIntent, mOriginalURI));
    }
  }
  
  /** 
   * Called once the activity has finished preparing the DRM content when
   * it is started from scratch. Implementations continue loading and
   * playing the content from here.
   */
  protected abstract void onResumeActivityLoaderFinished();
  
  @Override
  protected void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
    mLastIntent = getIntent();
    // On the first resume mWasOnPause is false. The start then goes through
    // onDRMContentInstanceCreatedInternal instead.
    if (mWasOnPause && getDRMContent() != null) {
    	resumeActivity();
    }
  }
  
  @Override
  protected void onDRMContentInstanceCreatedInternal(DRMContent theDRMContent) {
  	Log.d(TAG, "onDRMContentInstanceCreatedInternal, drmContent = " + theDRMContent);
  	try {
  		resumeActivity();
  		// Set only after resumeActivity succeeds, so a failed first start stays a start from
  		// scratch.
  		mIsDRMContentInstanceAlreadyCreated = true;
    }
    catch (Exception e) {
      Log.e(TAG, "Error occurred while resuming activity: " + e.getMessage(), e);
      setupReturnErrorIntent(mLastIntent.getExtras(),
    	  e instanceof DRMAgentException ? ((DRMAgentException) e).getDRMError() : DRMError.GENERAL_DRM_ERROR, 
    	  0);
      finish();
    }
  }

  /**
   * Enables or disables the seek bar.
   * 
   * @param enable true to enable the seek bar, false otherwise
   */
  protected void enableSeekBarControl(boolean enable){
  	mSeekBar.setEnabled(enable);  	
  }

  /**
   * Enables video playback controls. Note that this method should be
   * invoked from the UI thread because we end up touching the UI.
   * 
   * @param enable true to enable, false otherwise
   */
  protected void enableControls(final boolean enable) {
    if ((mButtonPlayPause != null) && 
    	  (mSeekBar != null)) {
    	enableSeekBarControl(enable);
      mButtonPlayPause.setEnabled(enable);
    }
  }
  
  
  /**
   * Debug usage only. This method will return the elapsed time, in milliseconds,
   * since the creation of this activity. 
   * 
   * @return the elapsed time in milliseconds since this activity instance's creation 
   */
  protected long getElapsedTime() {
    return System.currentTimeMillis() - mStartTime;
  }
    
  /** 
   * Convenience method to start playback.
   */
  protected void startVideoPlayback(MediaPlayer mediaplayer) {
  	Log.d(TAG, "Starting video playback");

    if (mLoadingDialog.isShowing()) {
      mLoadingDialog.dismiss();
    }
    // Show the control panel once media is prepared (invoked and ready to play)
    mControlPanelLinearLayout.setVisibility(View.VISIBLE);
    setVisibilityContentInfoLayout(View.VISIBLE);

    // Toggle play/pause button to pause
    final Resources res = getResources();
    final Drawable drawable = res.getDrawable(getButtonDrawablePause());
    mButtonPlayPause.setImageDrawable(drawable);
    // Read once at start. The updater reads the duration again on every tick.
    mContentDuration = mMediaPlayer.getDuration();

    // Start the SeekBar updater
    mSeekBarUpdater = new SeekBarUpdater(mShowTimestampForLiveStreams);
    // The first update comes one second after start.
    mHandler.postDelayed(mSeekBarUpdater, 1000);

    // Start the subtitle handler
    Log.d(TAG, "Starting subtitle handler thread");
    mSubtitleHandler = new SubtitleHandler();
    mSubtitleHandlerThread = new Thread(mSubtitleHandler);
    mSubtitleHandlerThread.start();
    Log.d(TAG, "Subtitle handler thread started");
    
    final TextView txtSubtitle = ((TextView) findViewById(getSubtitle()));
    txtSubtitle.setText("");

    // We have to make sure the spinner is not null
    final Spinner spinnerSubtitleStreams = (Spinner) findViewById(getSpinnerSubtitle());
    if (spinnerSubtitleStreams != null) {
  	  final TextView spinnerSubtitleStreamsLabel = (TextView) findViewById(getSubtitleLabel());
    	// setupSubtitles sits on the left of ||, so it always runs. The box stays needed if either
    	// spinner has content.
    	mCCAudioBoxNeeded = setupSubtitles(getDRMContent(), spinnerSubtitleStreams, spinnerSubtitleStreamsLabel) || mCCAudioBoxNeeded;
    } 

  	final Spinner spinnerAudioStreams = (Spinner) findViewById(getSpinnerAudio());
    if (spinnerAudioStreams != null) {
    	final TextView spinnerAudioStreamsLabel = (TextView) findViewById(getAudioLabel());
    	mCCAudioBoxNeeded = setupAudioTracks(getDRMContent(), spinnerAudioStreams, spinnerAudioStreamsLabel) || mCCAudioBoxNeeded;
    }
    mCCAudioBox.setVisibility(mCCAudioBoxNeeded ? View.VISIBLE : View.GONE);
    
    // Start the playback
    Log.d(TAG, "Starting media player");
    // Start first, then seek to the saved position. A value of 0 or less plays from the beginning.
    mediaplayer.start();
    
    // Resume playback where the user left off, if a start position was saved
    long startFrom = Tools.extractStartFrom(this, mLastIntent, mOriginalURI);
    if (startFrom > 0) {
      Log.d(TAG, "Start from: " + startFrom);
      mMediaPlayer.seekTo(startFrom);
    }
    Log.d(TAG, "Started");
  }

  public void onCompletion(MediaPlayer mediaPlayer) {
    Log.d(TAG, "onCompletion called, stopping playback");
    mediaPlayer.setDisplay(null);
    // Same teardown as onDestroy. With mMediaPlayer null, the play button retrieves a fresh
    // player.
    mediaPlayer.reset();
    youboraPlugin.getAdapter().fireStop();
    mediaPlayer.release();
    mMediaPlayer = null;
    
    final SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_FILENAME, MODE_PRIVATE);
    final boolean intelligentPlayback = prefs.getBoolean(Constants.PREFERENCES_RESUME_PLAY_FROM_LAST_KNOWN_TIME, false);
    // Playback finished, so the saved resume position is cleared
    if (intelligentPlayback) {
      SharedPreferences.Editor editor = prefs.edit();
      // Removes the saved resume keys "<uri>.uri" and "<uri>.time", so the next play starts from
      // the beginning.
      editor.remove(mOriginalURI.toString() + ".uri");
      editor.remove(mOriginalURI.toString() + ".time");
      editor.commit();
    }
    Toast.makeText(this, "Playback complete", Toast.LENGTH_LONG).show();
    mButtonPlayPause.setImageDrawable(getResources().getDrawable(getButtonDrawablePlay()));
    mDurationText.setText("");
    updateUserMessage("Finished");
    
    // Download-and-play sessions close as soon as playback ends.
    if (mDownloadAndPlay) {
      finish();
    }
  }
  
  /** Show or hide the bitrate, bandwidth and stream resolution info layout.
   *  
   * @param visibility determine the visibility of the layout. 
   *                   must be one of View.VISIBLE, View.GONE, View.INVISIBLE
   */
  protected void setVisibilityContentInfoLayout(int visibility) {
    if (mBitrateAndBandwidthInfoLayout != null){
      // The info layout appears only while the control panel is shown and at least one info text
      // is not empty.
      if ((visibility == View.VISIBLE) && mControlPanelLinearLayout.isShown()) {
        if (!TextUtils.isEmpty(mBitrateInfoTxt.getText()) ||
            !TextUtils.isEmpty(mBandwidthInfoTxt.getText()) ||
            !TextUtils.isEmpty(mStreamResolutionInfoTxt.getText())){
          mBitrateAndBandwidthInfoLayout.setVisibility(View.VISIBLE);
        }
        else {
          mBitrateAndBandwidthInfoLayout.setVisibility(View.GONE);
        }
      }
      else {
        mBitrateAndBandwidthInfoLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
	 * Convenience method to update the status bar of the application in order
	 * to notify the user of anything that needs to be displayed.
	 * 
	 * @param strMsg the message to be displayed in the status bar
	 */
	public void updateUserMessage(final String strMsg) {
		// Posting to the main handler lets callers use this from any thread. A null message is
		// ignored.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mStatusText != null && strMsg != null) {
					mStatusText.setText(strMsg);
				}
			}
		});
	}
  
	private XOPlayerAdapter xoPlayerAdapter;
	private Plugin youboraPlugin;

  /** Sets the media listeners. */
  protected void setMediaListeners(Object listener) {
		// Listen for media player events
		mMediaPlayer.setOnInfoListener((MediaPlayer.OnInfoListener) listener);
		mMediaPlayer.setOnErrorListener((MediaPlayer.OnErrorListener) listener);
		mMediaPlayer.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener) listener);
		mMediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) listener);
		mMediaPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener) listener);
		mMediaPlayer.setOnVideoSizeChangedListener((MediaPlayer.OnVideoSizeChangedListener) listener);
		mMediaPlayer.setOnSeekCompleteListener((MediaPlayer.OnSeekCompleteListener) listener);
		mMediaPlayer.setOnTimedTextListener((MediaPlayer.OnTimedTextListener)listener);
		mMediaPlayer.setId3MetadataListener((MediaPlayer.Id3MetadataListener) listener);

		//Youbora plugin, only for a listener: null detaches.
		if (listener == null) {
			return;
		}
		xoPlayerAdapter = new XOPlayerAdapter(mMediaPlayer);

		xoPlayerAdapter.setOnInfoPluginListener((MediaPlayer.OnInfoListener) listener);
		xoPlayerAdapter.setOnErrorPluginListener((MediaPlayer.OnErrorListener) listener);
		xoPlayerAdapter.setOnBufferingUpdatePluginListener((MediaPlayer.OnBufferingUpdateListener) listener);
		xoPlayerAdapter.setOnCompletionPluginListener((MediaPlayer.OnCompletionListener) listener);
		xoPlayerAdapter.setOnPreparePluginListener((MediaPlayer.OnPreparedListener) listener);
		xoPlayerAdapter.setOnVideoSizeChangedPluginListener((MediaPlayer.OnVideoSizeChangedListener) listener);
		xoPlayerAdapter.setOnSeekCompletePluginListener((MediaPlayer.OnSeekCompleteListener) listener);
		xoPlayerAdapter.setId3MetadataPluginListener((MediaPlayer.Id3MetadataListener) listener);

		// The adapter must be attached before fireStart(). onDestroy and onCompletion fire the
		// matching stop.
		youboraPlugin.setAdapter(xoPlayerAdapter);
		youboraPlugin.getAdapter().fireStart();
  }
  
  /**
   * The <code>Runnable</code> which will update the UI when playing.
   */
  public class SeekBarUpdater implements Runnable {

  	private boolean mShowTimeStampForLiveStreams;

  	public SeekBarUpdater(boolean showTimeSTampForLiveStreams) {
  	  mShowTimeStampForLiveStreams = showTimeSTampForLiveStreams;
      mIsLiveStream = getDRMContent().isLive();
      // Computed once when the updater is built. Live Smooth Streaming and DASH keep a seek bar
      // but hide play/pause.
      mAlwaysShowSeekBar = 
      		(getDRMContent().getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING ||
          getDRMContent().getDRMContentFormat() == DRMContentFormat.MPEG_DASH) && mIsLiveStream;
    }
  	
    boolean mIsLiveStream = false;
    private boolean mAlwaysShowSeekBar;

    @Override
    public void run() {
      if (mMediaPlayer != null) {
				if (mDownloadAndPlay) {
					mSeekBar.setSecondaryProgress((int)mCurrentCachedDuration);
				}
	      if (!mSeekbarDisabled) {
		      // Waiting for media to be prepared before the updating the seek bar
		      if (mIsVideoReadyToBePlayed && mMediaPlayer.isPlaying()) {
		      	// Both values are whole seconds, so 95,400 ms gives 95. The seek bar max and
		      	// progress use these units.
		      	long position = mPlayingTime = mMediaPlayer.getCurrentPosition() / 1000;
		        long duration = mMediaPlayer.getDuration() / 1000;
		        
		        // For live streams, there is no duration, so the duration text is hidden
		        if (mIsLiveStream && !mAlwaysShowSeekBar) {
	          	mDurationText.setVisibility(View.GONE);
	          	if (!mShowTimeStampForLiveStreams) {
	            	mSeekBar.setVisibility(View.GONE);
	            	mButtonPlayPause.setVisibility(View.GONE);
	          	}
	          }
	          else {
	          	mSeekBar.setMax((int)duration);
	          	mSeekBar.setProgress((int)position);
	          	if (mAlwaysShowSeekBar){
		            mButtonPlayPause.setVisibility(View.GONE);
	          	}
	          }
	        
		        // Position 0 leaves the texts unchanged, so nothing is shown before playback has
		        // advanced.
		        if (position > 0) {
		        	if (!mIsLiveStream) {
			          // Update the UI with the current media time
			        	// We can set both duration and current time
			        	mDurationText.setText(Tools.convertToNiceTime(duration));
			        	updateUserMessage(Tools.convertToNiceTime(mPlayingTime));
		          }
	          	else {
	          		if (mShowTimeStampForLiveStreams) {
		          		// "Live" needs both the progress at the maximum and no seekable range,
		          		// which is reset to null at the live edge.
		          		updateUserMessage(mSeekBar.getProgress() >= mSeekBar.getMax() &&
								mSeekableRange == null ? "Live" : "Not live");
	          		}
	          		else if (mAlwaysShowSeekBar) {
										// Seek bar units are seconds here. With max 3600, progress
										// 3570 is 30 behind, which is within 40 and shows "Live";
										// progress 3550 is 50 behind and shows "Not live".
										updateUserMessage(mSeekBar.getMax() - mSeekBar.getProgress() > ALWAYS_SHOW_SEEK_BAR_LIVE_TOLERANCE ? 
												"Not live" : "Live");										
	          		}
	          		else {
		          		updateUserMessage("Live");
	          		}
	          	}
		        }
		      }
        }
        // Re-posts every second while a player exists. Once onCompletion or onDestroy has cleared
        // mMediaPlayer, the chain stops.
        mHandler.postDelayed(mSeekBarUpdater, 1000);
      }
    }
  }
  
  /**
   * Sets up the <code>TextView</code>. If the subtitle supplies a text
   * layout, it is used as-is. If not, the text layout is built from the
   * subtitle's text fragments and their styles.
   * 
   * @param txtSubtitle the subtitle text view
   * @param subtitle the subtitle to display
   */
	private void setupTextView(TextView txtSubtitle, Subtitle subtitle) {
		
		// If we have a protected text layout we try and use that
		SpannableStringBuilder protectedTextLayout = subtitle.getSpannableStringBuilder();
		
		// A layout supplied with the subtitle is shown as-is, without the styling below.
		if (protectedTextLayout != null) {
			txtSubtitle.setText(protectedTextLayout);
		}
		else {
			// Build the subtitle into a text layout
			protectedTextLayout = new SpannableStringBuilder();

			// Start with the full text
			String testString = subtitle.getFullText();
			// Spans are placed by fragment lengths, so the fragment texts together must fit inside
			// the full text. If the full text is null, the builder stays empty and any span on it
			// is out of range.
			if (testString != null) {
				protectedTextLayout.append(testString);
			}
	
			// Start / end used to apply styling
			int start = 0;
			TextFragment fragment;

			for (Iterator<TextFragment> iterator = subtitle.getTextFragments().iterator(); iterator.hasNext();){
				
				fragment = iterator.next();
				
				final int fragmentLength = fragment.getText().length();
				// A newline fragment's span also covers the space that the full text puts before
				// it, and the next fragment starts where this span ends. For example, "Hi" with a
				// newline starting at 0 gives a span of 0..3, and the next fragment starts at 3.
				final int end = start + fragmentLength + (fragment.isNewLine() ? 1 : 0);
	
				final Style style = fragment.getStyle();
				if (style != null) {
					
					boolean italic = false;
					boolean bold   = false;
					
					if (style.mFontStyle != null) {
						switch (style.mFontStyle) {
							case ITALIC:
								italic = true;
								break;
							default:
								break;
						}
					}
					
					if (style.mFontWeight != null) {
						switch (style.mFontWeight) {
							case BOLD:
								bold = true;
								break;
							default:
								break;
						}
					}
					
					if (bold || italic) {
						// Bold and italic together give BOLD_ITALIC, otherwise BOLD or ITALIC.
						// NORMAL cannot be reached because of the guard above.
						final StyleSpan styleSpan = new StyleSpan(bold ? italic ? Typeface.BOLD_ITALIC : Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL);
						protectedTextLayout.setSpan(styleSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
					
					if (style.mTextDecoration != null && !style.mTextDecoration.isEmpty()) {
						for (Style.TextDecoration decoration : style.mTextDecoration) {
							switch (decoration) {
								case LINE_THROUGH:
									protectedTextLayout.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
									break;
								case UNDERLINE:
									protectedTextLayout.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
									break;
								case OVERLINE:
									protectedTextLayout.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
									break;
								default:
									break;
							}
						}
					}
					
					// We support only pixel
					if (style.mFontSize != null && style.mFontSize.endsWith("px")) {
						try {
							// Drops the trailing "px", so "24px" gives 24. With the dip flag the
							// size is taken as density-independent pixels. A value like "1.5px"
							// throws NumberFormatException, which is logged, and the size is
							// skipped.
							final int fontSize = Integer.parseInt(style.mFontSize.substring(0, style.mFontSize.length() - 2));
							final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(fontSize, true);
							protectedTextLayout.setSpan(absoluteSizeSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} 
						catch (NumberFormatException e) {
							Log.e(TAG, "Error converting pixel fontSize to integer: " + style.mFontSize);
						}
					}
					
					// Font families are not applied
					if (style.mFontFamily != null) {
					}

					// Set the text color
					if (style.mColor != null) {
						final int color = getAndroidColor(style.mColor);
			      ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
			      protectedTextLayout.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
					
					// Set the background color
					if (style.mBackgroundColor != null) {
						final int bgColor = getAndroidColor(style.mBackgroundColor);
						BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(bgColor);
						protectedTextLayout.setSpan(backgroundColorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}

				start = end;
			}

			// Finally update the text view
			txtSubtitle.setText(protectedTextLayout);
		}
	}

	/**
	 * Converts a color String into an Android compatible one. The method
	 * expects to receive data in the form #aarrggbb or rgba(rrr,ggg,bbb,aa).
	 * Colors that cannot be parsed, such as "transparent", give 0.
	 * 
	 * @param color the color String to parse
	 * @return the Android color value
	 */
	public static int getAndroidColor(String color) {

		int convertedColor = 0;

		// Handle rgba
		if (color.startsWith("rgba(")) {
			// Strip the "rgba(" prefix and the closing parenthesis
			String rgb = color.substring(5, color.endsWith(")") ? color.length() - 1 : color.length());
			String[] rgba = rgb.trim().split("\\s*,\\s*");
			// The input order is r,g,b,a but Color.argb takes alpha first, so the example above
			// becomes argb(128,255,0,0). An alpha with a point is a fraction of 255, so 0.5 gives
			// 128. Fewer than four parts throw to the caller because nothing here catches them.
			convertedColor = Color.argb(rgba[3].contains(".") ? Math.round(Float.parseFloat(rgba[3]) * 255) : Integer.parseInt(rgba[3]), 
					Integer.parseInt(rgba[0]), 
					Integer.parseInt(rgba[1]), 
					Integer.parseInt(rgba[2]));
		}
		else {
			// parseColor can handle anything with an alpha channel 
			try {
				// Anything Color.parseColor rejects gives 0, except "transparent", which maps to
				// Color.TRANSPARENT.
				convertedColor = Color.parseColor(color);
			} 
			catch (Exception e) {
				// Process the color to remove the transparent case
				if ("transparent".equals(color)) {
					convertedColor = Color.TRANSPARENT;
				}
			}
		}

		return convertedColor;
	}
	
  /**
   * The listener provided to the play/pause button used to
   * play/pause/resume the DRM content. 
   */
  protected View.OnClickListener mPlayPauseOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
    	Log.i(TAG, "Play listener entered");
    	Log.d(TAG, "Opening URL: " + mOriginalURI);
      // Check the rights
    	boolean hasNoRights = true;
    	DRMContent drmContent = getDRMContent();
    	if (drmContent.isProtected()) {
    		DRMRights rights = drmContent.getDRMRights();
	      DRMRights.DRMRightsType rightsType = rights.getDRMRightsType();
	    	hasNoRights = rightsType != DRMRights.DRMRightsType.VALID
	    			&& rightsType != DRMRights.DRMRightsType.RIGHTS_ON_DEMAND;
	    	if (hasNoRights) {
	    		setupReturnErrorIntent(mLastIntent.getExtras(), 
	          rightsType == DRMRights.DRMRightsType.UNTRUSTED_TIME ? 
	          		DRMError.UNTRUSTED_TIME : DRMError.NO_RIGHTS, 
	          0);
	        finish();
	        return;
	    	}
    	}
    	
      if (mMediaPlayer == null) {
        Log.d(TAG, "MediaPlayer is null...we are restarting playback");
        updateUserMessage("Connecting...");
        try {
        	// Carries any exception out of the worker thread. join() blocks the calling thread
        	// until retrieval ends and makes the assigned mMediaPlayer visible here.
        	final AtomicReference<Exception> threadException = new AtomicReference<Exception>();
        	Thread t = new Thread(new Runnable() {
							public void run() {
								try {
            			mMediaPlayer = getDRMContent().retrieveMediaPlayer(PlayMediaActivity.this);
								} 
								catch (Exception e) {
									threadException.set(e);
								}
							} 
        	});
        	
        	t.start();
        	t.join();
        	
        	if (threadException.get() != null) {
        		// Rethrown so the catch below handles a worker failure the same way as a failure
        		// in playVideo().
        		throw threadException.get();
        	}
        	
          Log.d(TAG, "MediaPlayer retrieved...play video");
          playVideo();
        }
        catch (Exception e) {
          Log.e(TAG, "Error occurred while retrieving media player: " + e.getMessage(), e);
          setupReturnErrorIntent(mLastIntent.getExtras(), 
          	  e instanceof DRMAgentException ? ((DRMAgentException) e).getDRMError() : DRMError.GENERAL_DRM_ERROR, 
        	  0);
          finish();
        }
      }
      // video player has freshly started as we know it is prepared - we can play
      else if (!mMediaPlayer.isPlaying()) {
        mMediaPlayer.start();
        mButtonPlayPause.setImageDrawable(getResources().getDrawable(getButtonDrawablePause()));

        if (getDRMContent().isLive()) {
          // At the live edge, reset the seekable range
          if (mSeekBar.getProgress() == mSeekBar.getMax()) {
          	mSeekableRange = null;
          }
        }
      // video player has freshly paused - we should save its last played timestamp 
      } 
      else {
      	// The pause position is saved so playback can resume from it later.
      	final long timestamp = mMediaPlayer.getCurrentPosition();
      	
      	// Save this start from
        Tools.saveStartFrom(PlayMediaActivity.this, timestamp, mOriginalURI);
        mMediaPlayer.pause();
        mButtonPlayPause.setImageDrawable(getResources().getDrawable(getButtonDrawablePlay()));
        if (getDRMContent().isLive()) {
          updateUserMessage("Not live");
        }
      }                         
    }
  };
  
  /**
   * Sets the content's audio tracks into the attached spinner instance.
   * 
   * @param drmContent the DRM content
   * @param spinnerAudioStreams the spinner
   * @param spinnerAudioStreamsLabel the label for the spinner
   * @return true if more than one audio track is found, false otherwise
   */
  protected boolean setupAudioTracks(final DRMContent drmContent, final Spinner spinnerAudioStreams, TextView spinnerAudioStreamsLabel) {
  	boolean result = true;
  	final List<DRMContent.AudioTrack> audioTracks = drmContent.getAudioTracks();
  	// A single audio track leaves nothing to choose, so the selector is hidden and false is
  	// returned.
  	if (audioTracks.size() > 1) {
    	spinnerAudioStreamsLabel.setVisibility(View.VISIBLE);
  		final ArrayAdapter<CharSequence> adapterSpinnerAudioStreams = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
    	spinnerAudioStreams.setVisibility(View.VISIBLE);
      spinnerAudioStreams.setAdapter(adapterSpinnerAudioStreams);
      // Set the currently active audio track
      final DRMContent.AudioTrack audioStreamPlaying = drmContent.getAudioTrack();
      for (DRMContent.AudioTrack audioTrack : audioTracks) {
    	  adapterSpinnerAudioStreams.add(audioTrack.mName);
    	  // In order to select the playing audio track in the list
    	  if (audioTracks.indexOf(audioStreamPlaying) == audioTracks.indexOf(audioTrack)) {
          spinnerAudioStreams.setSelection(audioTracks.indexOf(audioStreamPlaying));
    	  }
      }
      
      adapterSpinnerAudioStreams.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // Listen for spinner item selections
      spinnerAudioStreams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
  			@Override
  			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
  				DRMContent.AudioTrack selectedAudioTrack = audioTracks.get(position);
  				// The first selection event comes from setting up the spinner and is only
  				// recorded. Later events apply the user's choice.
  				if (onAudioSelectionAvoidanceFlag) {
	  				// Reselecting the track already playing does nothing.
	  				if (!AudioTrackHelper.isSame(selectedAudioTrack, drmContent.getAudioTrack())) {
	  					onAudioSelectionFlag = true;
	  					mMediaPlayer.setAudioTrack(selectedAudioTrack);
          }
  				}
  				onAudioSelectionAvoidanceFlag = true;
  			}
  			@Override
  			public void onNothingSelected(AdapterView<?> parent) {
  			}
      });
  	}
  	else {
  		spinnerAudioStreams.setVisibility(View.GONE);
    	spinnerAudioStreamsLabel.setVisibility(View.GONE);
    	result = false;
  	}
  	
  	return result;
  }
  
  /**
   * Sets the content's subtitle tracks into the attached spinner instance.
   * 
   * @param drmContent the DRM content
   * @param theSpinnerSubtitleStreams the spinner
   * @param theSubtitleLabel the subtitle label
   * @return true if at least one subtitle track is found
   */
  protected boolean setupSubtitles(final DRMContent drmContent, final Spinner theSpinnerSubtitleStreams, TextView theSubtitleLabel) {
    final List<DRMContent.SubtitleTrack> subtitleTracks = drmContent.getSubtitleTracks();
    boolean result = false;
    if (subtitleTracks.size() > 0) {
      // Show the label for the dropdown
      theSubtitleLabel.setVisibility(View.VISIBLE);
      // Show the dropdown menu for subtitles
      final ArrayAdapter<CharSequence> adapterSpinnerSubtitleStreams = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
      theSpinnerSubtitleStreams.setVisibility(View.VISIBLE);
      theSpinnerSubtitleStreams.setAdapter(adapterSpinnerSubtitleStreams);
      // Because "None" is at position 0, track i sits at spinner position i + 1.
      adapterSpinnerSubtitleStreams.add("None"); // On position 0
      
      // Now add any subtitles found
      DRMContent.SubtitleTrack selectedSubtitleTrack = drmContent.getSubtitleTrack();
      for (DRMContent.SubtitleTrack subtitleTrack : subtitleTracks) {
	  	  adapterSpinnerSubtitleStreams.add(subtitleTrack.mName + " (" + subtitleTrack.mLanguage + ")" + 
	  	  		              (subtitleTrack.mType == DRMContent.SubtitleTrackType.CLOSED_CAPTIONS ? " - CC" : ""));
        // If no subtitle track is active, indexOf gives -1, and the selection becomes 0 ("None").
        theSpinnerSubtitleStreams.setSelection(subtitleTracks.indexOf(selectedSubtitleTrack) + 1);
      }
      adapterSpinnerSubtitleStreams.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      theSpinnerSubtitleStreams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      		@Override
      		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      			// None
      			if (position == 0) {
      				// After setup, "None" clears the displayed text and turns subtitles off in the
      				// player.
      				if (onSubtitleSelectionAvoidanceFlag) {
								mSubtitleHandler.setSubtitleText(null);
      					mMediaPlayer.setSubtitleTrack(DRMContent.NO_SUBTITLE_TRACK);
      				}
      			}
      			else {
      				// Undoes the +1 offset of the "None" entry.
      				DRMContent.SubtitleTrack subtitleTrack = subtitleTracks.get(position - 1);
      				if (onSubtitleSelectionAvoidanceFlag) {
              if (!SubtitleTrackHelper.isSame(subtitleTrack, drmContent.getSubtitleTrack())) {
      				  mMediaPlayer.setSubtitleTrack(subtitleTrack);
              }
      				}	      				
      			}
      			onSubtitleSelectionAvoidanceFlag = true;
      		}
      		@Override
      		public void onNothingSelected(AdapterView<?> parent) {}
      });
      
      result = true;
    } 
    else {
      theSpinnerSubtitleStreams.setVisibility(View.GONE);
      theSubtitleLabel.setVisibility(View.GONE);
    }
    return result;
  }

  /**
   * Sets a listener on the DRM agent so we are notified of errors
   * occurring during play back.
   * 
   * Calls {@link #setupReturnErrorIntent(Bundle, DRMError, long)} and
   * finishes the activity.
   * 
   * @param extras the extras to use for placing into the new intent
   */
  protected void setupDRMCallbackListener(final Bundle extras) {
    // Stop playback and return the error when the DRM agent reports one
    mDRMCallbackListener = new AbstractDRMCallbackListener() {
    	@Override
      public void errorReceived(final DRMError drmError, URI theDRMContentURI) {
      	Log.w(TAG, "Received error from the DRM agent: " + drmError);
      	long currentPos = 0;
        // The position is saved only while playing; otherwise the error returns position 0.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
          // Casting null to each listener type succeeds, so this detaches the player's callbacks
          // before stopping; no new analytics adapter is made for null.
          setMediaListeners(null);
          currentPos = mMediaPlayer.getCurrentPosition();
          Tools.saveStartFrom(PlayMediaActivity.this, currentPos, mOriginalURI);
          mMediaPlayer.stop();
        }
        Log.w(TAG, "Media player finished, will head back to ");
        setupReturnErrorIntent(extras, drmError, currentPos);
      	PlayMediaActivity.this.finish();
      }
    };
  	DRMAgentDelegate.addDRMCallbackListener(mDRMCallbackListener);
  }
  
  /**
   * Common method used to setup the return <code>Intent</code> for a
   * DRM error occurring during play back of the DRM content.
   * 
   * @param extras the <code>Bundle</code> of extras supplied to the 
   *               <code>Intent</code>
   * @param drmError the DRM error
   * @param currentPos the playback position to resume from
   */
  protected void setupReturnErrorIntent(final Bundle extras, final DRMError drmError, long currentPos) {
  	// Marks the error so onDestroy does not replace it with RESULT_OK.
  	mResultCode = LicenseAcquisitionActivity.RESULT_DRM_ERROR;
    final Intent i = new Intent(getBaseContext(), getLicenseAcquisitionActivityClass());
    i.putExtras(extras);
    i.putExtra(LicenseAcquisitionActivity.EXTRA_DRM_ERROR, drmError);
    // Lets the license acquisition activity pass on where playback stopped. 0 means from the
    // start.
    i.putExtra(Tools.EXTRA_START_FROM, Long.valueOf(currentPos));
    setResult(LicenseAcquisitionActivity.RESULT_DRM_ERROR, i);
  }
  
  /**
   * Method used to get the class of the license acquisition being used.
   * Subclasses may override this.
   * 
   * @return the license acquisition activity class
   */
  protected Class getLicenseAcquisitionActivityClass() {
  	return LicenseAcquisitionActivity.class;
  }
  
  /**
   * Returns the text view which will display progress to the user. May be overridden by subclasses.
   * 
   * @return the resource id of the text view which will display progress
   */
  protected int getStatusTextView() {
    return R.id.StatusTextView;
  }
  
  /**
   * Returns the text view which will display the duration to the user. May be overridden by subclasses.
   * 
   * @return the resource id of the text view which will display the duration
   */
  protected int getDurationTextView() {
    return R.id.DurationTextView;
  }

  /**
   * Returns the ImageButton which allows pause and resume. May be overridden by subclasses.
   * 
   * @return the resource id of the ImageButton on which to perform pause/resume operations
   */
  protected int getPlayPauseImageButton() {
    return R.id.PlayPauseButton;
  }

  /**
   * Returns the SeekBar which allows controlling the current video position. May be overridden by subclasses.
   * 
   * @return the resource id of the SeekBar on which to perform operations on the current video position
   */
  protected int getSeekBar() {
    return R.id.SeekBar;
  }
  
  /**
   * By default, the play button drawable.
   * 
   * @return the id of the drawable
   */
  protected int getButtonDrawablePlay() {
    return R.drawable.play_selector;
  }

  /**
   * By default, the pause button drawable.
   * 
   * @return the id of the drawable
   */
  protected int getButtonDrawablePause() {
    return R.drawable.pause_selector;
  }

  /**
   * By default, the subtitle.
   *
   * @return the id of the TextView
   */
  protected int getSubtitle() {
    return R.id.subtitle;
  }

  /**
   * The handler of the subtitles. Queued subtitles are displayed while
   * the media player's current position lies within their interval.
   */
  public class SubtitleHandler implements Runnable {
    @Override
    public void run() {
      while (true) {
        try {
          // The timed poll lets the loop wake every second even with an empty queue. A blocked
          // poll or sleep is also where interrupts from onSubtitle and onDestroy arrive.
          Subtitle subtitle = _queuedSubtitles.poll(1000, TimeUnit.MILLISECONDS);
          // We got a subtitle, we continue processing that subtitle let's be aware that
          // while we are processing, _queuedSubtitles still collects rest of subtitles yet
          // to process
          if (subtitle != null) {
            Log.d(TAG, "Received subtitle: " + subtitle);
            if (subtitle == Subtitle.NO_SUBTITLE) {
              // Hide the subtitle for the duration
              setSubtitleText(null);
            }
            else if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
              long time = -1;
              if (mMediaPlayer != null) {
                time = mMediaPlayer.getCurrentPosition();
              }
              // We use the interval start and end to determine when to show and hide the subtitle
              Interval interval = subtitle.getInterval();
              // Illegal timestamps were supplied, we just display the subtitle
              if (interval.before(0)) {
                setSubtitleText(subtitle);
              }
              else if (interval.contains(time)) {
                setSubtitleText(subtitle);
                // Blocks this thread, checking the position every 300 ms, until it leaves the
                // interval. Later subtitles wait in the queue meanwhile. A player released during
                // the wait gives time -1.
                while (interval.contains(time)) {
                  Thread.sleep(300);
                  if (mMediaPlayer != null) {
                    time = mMediaPlayer.getCurrentPosition();
                  }
                  else {
                    time = -1;
                  }
                }
                setSubtitleText(null);
              }
            }
          }
        } 
        catch (InterruptedException e) {
          // An interrupt while running means "clear the subtitle" (NO_SUBTITLE) and the loop
          // continues. After onDestroy has cleared mKeepRunning, the thread returns.
          if (mKeepRunning) {
            Thread.interrupted();
            setSubtitleText(null);
          }
          else {
            return;
          }
        }
        catch (Exception e) {
          Log.e(TAG, "Error while processing subtitle: " + e.getMessage(), e);
        }  
      }
    }

    private void setSubtitleText(final Subtitle subtitle) {
      // The handler runs on its own thread, so view changes are posted to the UI thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          TextView txtSubtitle = ((TextView) findViewById(getSubtitle()));
          if (subtitle != null) {
            setupTextView(txtSubtitle, subtitle);
          }
          else {
            txtSubtitle.setText("");
          }
        }
      });
    }
  }
  
  /**
   * Called when the media player instance begins to buffer the content. The default
   * implementation disables the control buttons as well as the seek bar to prevent them
   * from being pressed during buffering.
   */
  protected void onBufferingBegin(){
  	// Must be called in the UI thread:
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // enableControls touches views, so it must run on the UI thread.
        enableControls(false);
      }      
    });
  }

  /**
   * Called when the media player instance has completed the buffering of the contents.
   * The default implementation enables the control buttons as well as the seek bar.
   */
  protected void onBufferingEnd(){
  	// Must be called in the UI thread:
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        enableControls(true);
      }      
    });
  }
  
  /**
   * Starts playback of the video. The default implementation does nothing.
   */
  protected void playVideo(){};
  
  /**
   * Sets hardware acceleration for the activity window.
   */
	protected void enableHardwareAcceleration() {
		// The window flag exists from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
									         WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	@Override
	public void onSubtitle(MediaPlayer mp, Subtitle subtitle) {
	  // When the player renders subtitles itself, those from the DRM agent are ignored.
	  if (!mPlayerSuppliesSubtitles) {
      if (subtitle == Subtitle.NO_SUBTITLE) {
        // Interrupt the handler so it can remove the subtitle
        mSubtitleHandlerThread.interrupt();
      }
      else {
        // The queue holds at most 20 entries. offer() drops the subtitle when it is full instead
        // of waiting or throwing in the player's callback.
        _queuedSubtitles.offer(subtitle);
      }
		}
	}

	/**
	 * Listener class for download-related events. It keeps track of the
	 * cached duration and informs the user of errors and completion.
	 */
	public class CachedDurationCapturingDownloadEventListener extends AbstractDownloadEventListener {
		
		private String TAG = "CachedDurationCapturingDRMContentListener";
		
		@Override
		public void started(DRMContent drmContentInstance, int totalSegmentsDownloaded, int totalNumSegments, int totalNumSecondsAvailableInCache) {
			Log.d(TAG, "Download started; totalSegmentsDownloaded=" + totalSegmentsDownloaded + ", totalNumSegments=" + totalNumSegments + ", totalNumSecondsAvailableInCache=" + totalNumSecondsAvailableInCache);
			// The cached amount, as reported; the seek updater copies it into the secondary
			// progress.
			mCurrentCachedDuration = totalNumSecondsAvailableInCache;
		}

		@Override
		public void segmentDownloaded(DRMContent drmContentInstance, int segmentNumber, int totalSegmentsDownloaded, int totalNumSegments, int totalNumSecondsAvailableInCache) {
			Log.d(TAG, "Segment downloaded; segmentNumber=" + segmentNumber + ", totalSegmentsDownloaded=" + totalSegmentsDownloaded + ", totalNumSegments=" + totalNumSegments + ", totalNumSecondsAvailableInCache=" + totalNumSecondsAvailableInCache);
			mCurrentCachedDuration = totalNumSecondsAvailableInCache;
		}

		@Override
		public void error(DRMContent drmContentInstance, DRMError drmError) {
			Log.e(TAG, "Error occurred during download of content: "+  drmError);

			// show toast with error
			final Toast toast = Toast.makeText(PlayMediaActivity.this, 
					"Error occurred during download of addition media data: " + drmError, 
					Toast.LENGTH_LONG);
			toast.show();			
		}
		
		@Override
		public void complete(DRMContent drmContentInstance, int totalNumSegments, int totalDuration) {
			mCurrentCachedDuration = totalDuration;
			Log.d(TAG, "Download Complete: totalDuration=" + totalDuration + ", totalNumSegments=" + totalNumSegments);
			
			// show toast that the download is complete
			final Toast toast = Toast.makeText(PlayMediaActivity.this, 
					"Download completed", 
					Toast.LENGTH_LONG);
			toast.show();
		}
	
		@Override
		public void stopped(DRMContent drmContentInstance, int totalSegmentsDownloaded, int totalNumSegments, int totalNumSecondsAvailableInCache) {
			Log.d(TAG, "Download stopped; totalSegmentsDownloaded=" + totalSegmentsDownloaded + ", totalNumSegments=" + totalNumSegments + ", totalNumSecondsAvailableInCache=" + totalNumSecondsAvailableInCache);
		}	
	};
}
