/*
 * Plays DRM-protected media in an activity. When the base class delivers a DRMContent whose rights
 * are VALID or RIGHTS_ON_DEMAND, initializeDRMContent wires the content listener, entitlement
 * delegate and optional download-and-play. preparePlayer then retrieves a MediaPlayer from that
 * content, registers this activity for its callbacks and for an analytics adapter, and calls
 * prepareAsync; onPrepared binds the surface, builds a MediaController and starts playback.
 * Visibility handling depends on SDK level: up to M, onResume/onPause drive onShown/onHidden, and
 * above M, onStart/onStop do. mMediaPlayer, mMediaController and mSubtitleHandler are shared state
 * that releasePlayer tears down so the next preparePlayer can rebuild them, and failures reach the
 * caller as a RESULT_DRM_ERROR intent followed by finish.
 */
package com.obmelia.drm.android.reference.xoplayer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.activities.AbstractDRMActivity;
import com.obmelia.drm.android.reference.activities.ActivityHelper;
import com.obmelia.drm.android.reference.activities.LicenseAcquisitionActivity;
import com.obmelia.drm.android.reference.activities.PlaybackInfo;
import com.obmelia.drm.android.reference.entitlements.URLRewritingPlayReadyEntitlementDelegate;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drm.android.reference.xoplayer.activities.helpers.AudioSubtitleController;
import com.obmelia.drm.android.reference.xoplayer.activities.helpers.CachedDurationCapturingDownloadEventListener;
import com.obmelia.drm.android.reference.xoplayer.activities.helpers.MediaController;
import com.obmelia.drm.android.reference.xoplayer.activities.helpers.SubtitleHandler;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentListener;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMRights;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.utils.AndroidVersion;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.plugin.Plugin;
import com.npaw.youbora.lib6.utils.youboraconfigutils.YouboraConfigManager;
import com.npaw.youbora.plugins.insidesecurexoplayer.XOPlayerAdapter;

/**
 * Activity that deals with actual playback
 */

public class XOPlayMediaActivity extends AbstractDRMActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnTimedTextListener {
    private static final String TAG = XOPlayMediaActivity.class.getSimpleName();

    /**
     * While false, onHidden releases the player when the activity is hidden; when true it only
     * pauses it so audio state survives.
     */
    private boolean mEnableBackgroundAudio = false;

    // Surface display for video rendering
    private SurfaceView mSurfaceView;

    // Media player instance, retrieved from the DRM content when the player is prepared
    private MediaPlayer mMediaPlayer;

    // Progress dialog shown during acquisition
    private ProgressDialog mLicenseAquisitionProgressDialog;

    // Used for rewind/fast-forward/pause
    private SeekBar mSeekBar;
    /**
     * Both text views are handed to MediaController in startPlayback; onBufferingBegin also writes
     * "Buffering..." into the status text directly.
     */
    private TextView mDurationText;
    private TextView mStatusText;

    // Pause/play buttons
    private ImageButton mButtonPlayPause;

    // Bitrate & Bandwidth info view
    private LinearLayout mBitrateAndBandwidthInfoLayout;
    /**
     * Filled by updateContentInfoTxtView from info events; whether any of these three holds text
     * decides if the info layout may be shown at all.
     */
    private TextView mBitrateInfoTxt;
    private TextView mBandwidthInfoTxt;
    private TextView mStreamResolutionInfoTxt;

    // Buffer info view
    private TextView mRenderedBufferCountTxt;

    /**
     * Set when a new player is retrieved and cleared in onPrepared; any preparePlayer call made
     * while it is still true issues prepareAsync again, even on the existing player.
     */
    private boolean mPlayerNeedsPrepare;

    // Holds reference to DRM content passed via the DRMContent object
    private DRMContent mDRMContent;

    // This objects encapsulates logic for updating the UI
    private MediaController mMediaController;

    // This object encapsulates logic for managing subtitles
    private SubtitleHandler mSubtitleHandler;

    // This object encapsulates logic for managing audio & subtitle selection.
    private AudioSubtitleController mAudioSubtitleController;

    // Instance of container which holds all control buttons
    private LinearLayout mControlPanelLinearLayout;

    /**
     * Created only for download-and-play content; the MediaInformationExchanger in startPlayback
     * reads its cached duration, and falls back to the content's cache info when this is null.
     */
    public CachedDurationCapturingDownloadEventListener mDownloadEventListener;

    /**
     * A new plugin is built on each preparePlayer; configureMediaPlayerBeforePrepare attaches an
     * adapter to it, so it must exist before that call.
     */
    private Plugin youboraPlugin;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.video);

        // The panel starts invisible; the first onPrepared flips it to visible, and later taps on
        // the surface toggle it.
        mControlPanelLinearLayout = (LinearLayout) findViewById(R.id.ControlPanel);
        mControlPanelLinearLayout.setVisibility(View.INVISIBLE);
        // Prepare the display surface for the video, when it's ready the
        // surfaceCreated method will receive callback
        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        mSurfaceView.getHolder().addCallback(this);

        mSurfaceView.setClickable(true);
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isShown is false while the panel is INVISIBLE, so each tap alternates between
                // VISIBLE and INVISIBLE; the info layout and the audio/subtitle controls follow
                // the same value.
                final int visibility = (mControlPanelLinearLayout.isShown()) ? View.INVISIBLE : View.VISIBLE;
                mControlPanelLinearLayout.setVisibility(visibility);
                setVisibilityContentInfoLayout(visibility);
                // The controller exists only once the player has been configured.
                if (mAudioSubtitleController != null) {
                    mAudioSubtitleController.toggleVisibility(visibility);
                }
            }
        });

        // Initialize UI capabilities
        mSeekBar = (SeekBar) findViewById(R.id.SeekBar);
        mSeekBar.setProgress(0);
        // The bar is reset before any player exists; startPlayback hands this same bar to
        // MediaController, which drives it from then on.
        mSeekBar.setMax(Integer.MAX_VALUE);

        mRenderedBufferCountTxt = (TextView) findViewById(R.id.rendered_output_buffer_count_txt);
        mBitrateAndBandwidthInfoLayout = (LinearLayout) findViewById(R.id.bitrate_info_layout);
        // Called before the three info text views are looked up; this is only possible because a
        // non-VISIBLE request never reads those still-null fields.
        setVisibilityContentInfoLayout(View.GONE);
        mBitrateInfoTxt = (TextView) findViewById(R.id.current_bitrate_txt);
        mBandwidthInfoTxt = (TextView) findViewById(R.id.perceived_bandwidth_txt);
        mStreamResolutionInfoTxt = (TextView) findViewById(R.id.stream_resolution_txt);

        mStatusText = (TextView) findViewById(R.id.StatusTextView);
        mDurationText = (TextView) findViewById(R.id.DurationTextView);

        mButtonPlayPause = (ImageButton) findViewById(R.id.PlayPauseButton);
        mButtonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no player, whether because content has not arrived yet or because
                // onCompletion released it, a press rebuilds it through preparePlayer; otherwise
                // the press toggles play/pause and swaps the icon to match.
                if (mMediaPlayer == null) {
                    preparePlayer();
                } else {
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                        mButtonPlayPause.setImageDrawable(getResources()
                                .getDrawable(R.drawable.pause_selector));
                    } else {
                        mMediaPlayer.pause();
                        mButtonPlayPause.setImageDrawable(getResources()
                                .getDrawable(R.drawable.play_selector));
                    }
                }
            }
        });
        mButtonPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.play_selector));

        // Create progress dialog to be shown while license acquisition takes place
        mLicenseAquisitionProgressDialog = new ProgressDialog(this);
        mLicenseAquisitionProgressDialog.setIndeterminate(true);
        mLicenseAquisitionProgressDialog.setTitle("Acquiring license");
        mLicenseAquisitionProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    }

    @Override
    public void onNewIntent(Intent intent) {
        // The current player is released first so that the next onShown builds a fresh one;
        // setIntent then makes getIntent return the new extras for track setup and error intents.
        releasePlayer();
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above M, visibility is tracked from onStart/onStop; at M and below, onResume/onPause
        // handle it instead, so each path calls onShown exactly once per showing.
        if (AndroidVersion.BUILD_VERSION_SDK_INT > Build.VERSION_CODES.M) {
            onShown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Above M this runs only when onStart left no player, for example because mDRMContent was
        // still null at that point.
        if (AndroidVersion.BUILD_VERSION_SDK_INT <= Build.VERSION_CODES.M || mMediaPlayer == null) {
            onShown();
        }
    }

    private void onShown() {
        // Builds the player the first time, or resumes an existing one that onPause paused.
        if (mMediaPlayer == null) {
            preparePlayer();
        } else {
            mMediaPlayer.start();
        }
    }

    @Override
    public void onPause() {
        // Playback is paused on every SDK level; above M the player itself survives until onStop,
        // and onStart's onShown restarts it.
        if (null != mMediaPlayer && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
        if (AndroidVersion.BUILD_VERSION_SDK_INT <= Build.VERSION_CODES.M) {
            onHidden();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AndroidVersion.BUILD_VERSION_SDK_INT > Build.VERSION_CODES.M) {
            onHidden();
        }
    }

    private void onHidden() {
        // Without background audio the whole player is released, so the next onShown prepares from
        // scratch.
        if (!mEnableBackgroundAudio) {
            releasePlayer();
        } else {
            mMediaPlayer.pause();
        }

        // Offline mode is reset on every hide because preparePlayer sets it again from the
        // playback info each time a player is built.
        DRMAgentDelegate.setOfflineMode(false);
    }

    @Override
    public void onDestroy() {
        // releasePlayer checks each field for null, so calling it again after onStop or
        // onCompletion does nothing.
        releasePlayer();
        mLicenseAquisitionProgressDialog.dismiss();
        super.onDestroy();
    }

    /*********************************************************************************************/
    /** SurfaceCallback methods **/
    /*********************************************************************************************/

    // Method called whenever surface is changed
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
    }

    // Method called as soon as player surface is available, at this point we can
    // attach it to the media player
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // If a player already exists when the surface appears, for example one kept across a hide,
        // it is attached here; a player still preparing gets the holder in onPrepared instead.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(surfaceholder);
        }
    }

    // Method called whenever surface texture is destroyed
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // The display is detached so the player holds no reference to the destroyed surface;
        // surfaceCreated attaches the next one.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }

    /*********************************************************************************************/
    /** Media player Lifecycle methods **/
    /*********************************************************************************************/

    private void releasePlayer() {
        // Teardown order is subtitle handler, controller, then player. mSubtitleHandler and
        // mAudioSubtitleController are not nulled; configureMediaPlayerBeforePrepare replaces both
        // on the next preparation.
        if (mSubtitleHandler != null) {
            mSubtitleHandler.shutdown();
        }
        if (mMediaController != null) {
            mMediaController.shutdown();
            mMediaController = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void preparePlayer() {
        if (mMediaPlayer == null) {
            // Called early from onShown or the play button before content exists;
            // onDRMContentInstanceCreatedInternal calls again once mDRMContent is set.
            if (mDRMContent == null) {
                // We don't have content yet, it will be provided an instance later at onDRMContentInstanceCreated
                return;
            }

            // Retrieve the media player from the DRM content and configure it,
            // then perform asynchronous preparation
            DRMAgentDelegate.setOfflineMode(getPlaybackInfo().mOfflineMode);
            YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE);
            // The player comes from the stored content; after release, a fresh one is retrieved
            // from the same mDRMContent.
            mMediaPlayer = getDRMContent().retrieveMediaPlayer(this);

            // Must run before configureMediaPlayerBeforePrepare, which sets its adapter on the
            // plugin created here.
            initializeYoubora();

            configureMediaPlayerBeforePrepare(mMediaPlayer);

            // Set only after every listener is registered, so no callback can arrive on a
            // half-configured player.
            mPlayerNeedsPrepare = true;
        }
        if (mPlayerNeedsPrepare) {
            // Reaches this point on a new player and on any repeat call made before onPrepared
            // cleared the flag.
            setLoadingDialogText("Preparing media player");
            mMediaPlayer.prepareAsync();
        }
    }

    private void initializeYoubora() {
        YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE);
        // The plugin is built from the options returned by YouboraConfigManager for this context
        // and bound to this activity.
        this.youboraPlugin = new Plugin(YouboraConfigManager.getInstance().getOptions(this));
        this.youboraPlugin.setActivity(this);
    }

    private void configureMediaPlayerBeforePrepare(MediaPlayer mediaPlayer) {
        // We can pre-register for status updates right now from the media player (prepared later)
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnTimedTextListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Playback Adapter Lifecycle
        XOPlayerAdapter adapter = new XOPlayerAdapter(mMediaPlayer);
        // The adapter wraps mMediaPlayer, the same object passed in as mediaPlayer by
        // preparePlayer, and forwards its plugin-side callbacks to this activity as well.
        this.youboraPlugin.setAdapter(adapter);
        adapter.setOnPreparePluginListener(this);
        adapter.setOnVideoSizeChangedPluginListener(this);
        adapter.setOnInfoPluginListener(this);
        adapter.setOnCompletionPluginListener(this);
        adapter.setOnSeekCompletePluginListener(this);
        adapter.setOnErrorPluginListener(this);

        // The evaluator logs its inputs and always accepts the ideal level, so quality selection
        // follows whatever level the player proposes as ideal.
        mediaPlayer.setVideoQualityLevelEvaluator(new MediaPlayer.VideoQualityLevelEvaluator() {
            @Override
            public DRMContent.VideoQualityLevel evaluateVideoQualityLevel(DRMContent drmContent, DRMContent.VideoQualityLevel currentVideoQualityLevel, DRMContent.VideoQualityLevel idealVideoQualityLevel, long idealBitrate, long bufferedDurationUs) {
                Log.d(TAG, "Evaluating video quality level: " + currentVideoQualityLevel + "/" + idealVideoQualityLevel + "/" + idealBitrate + "/" + bufferedDurationUs);
                return idealVideoQualityLevel;
            }
        });

        // The launching intent's extras carry the user's audio and subtitle track choices applied
        // below.
        final Bundle bundle = getIntent().getExtras();

        ActivityHelper.setupSelectedAudio(mediaPlayer, bundle);

        ActivityHelper.setupSelectedSubtitleTrack(getDRMContent(), mediaPlayer, bundle, this);

        // A new controller is made for every player; onSubtitle forwards timed text to it and
        // onPrepared syncs its visibility with the panel.
        mAudioSubtitleController = new AudioSubtitleController(this, getDRMContent(), mediaPlayer);
        // The controller starts the handler; releasePlayer shuts it down.
        mSubtitleHandler = mAudioSubtitleController.getSubtitleHandler();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setLoadingDialogText("Starting playback");

        // Cleared first so that a later preparePlayer on this player does not prepare it again.
        mPlayerNeedsPrepare = false;

        // Assure video is set to proper surface
        mp.setDisplay(mSurfaceView.getHolder());

        // Start the playback
        startPlayback(mp);
        mButtonPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.pause_selector));

        dismissLoadingDialog();

        // Because the panel starts invisible, the first onPrepared shows it; if the user had
        // already tapped it visible, it is hidden instead.
        final int visibility = (mControlPanelLinearLayout.isShown()) ? View.INVISIBLE : View.VISIBLE;
        mControlPanelLinearLayout.setVisibility(visibility);
        setVisibilityContentInfoLayout(visibility);
        mAudioSubtitleController.toggleVisibility(visibility);
    }

    @Override
    protected void onDRMContentInstanceCreatedInternal(DRMContent drmContent) {
        // Ensure we have valid rights for this content
        final DRMRights rights = drmContent.getDRMRights();
        final DRMRights.DRMRightsType rightsType = rights.getDRMRightsType();

        // Only these two rights types proceed; any other type sends NO_RIGHTS back to the caller
        // and finishes the activity.
        if (rightsType == DRMRights.DRMRightsType.VALID
                || rightsType == DRMRights.DRMRightsType.RIGHTS_ON_DEMAND) {
            // We've got valid rights, save drm content reference
            mDRMContent = drmContent;
            // Listener, entitlement delegate and quality settings are applied to the content
            // before preparePlayer retrieves a player from it.
            initializeDRMContent(drmContent);
            preparePlayer();
        } else {
            setupReturnErrorIntent(getIntent().getExtras(), DRMError.NO_RIGHTS);
            finish();
        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged called: " + mp.getCurrentPosition() + "(" + width + "/" + height + ")");

        // Note: Some content might only contain audio; therefore 0x0 video dimensions could be received.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        Log.d(TAG, "setSurfaceSize screenWidth=" + screenWidth + "; screenHeight=" + screenHeight);

        // get the dimension of the video
        float videoWidth = width;
        float videoHeight = height;

        // calculate the ratio between the actual video size and the size of the
        // screen
        float scaleWidth = screenWidth / videoWidth;
        float scaleHeight = screenHeight / videoHeight;

        // select the smaller ratio between width and height to make sure that
        // the view show the whole video(without black belt)
        float scale = Math.min(scaleWidth, scaleHeight);
        Log.d(TAG, "setSurfaceSize scale=" + scale);

        // get the dimension of the suface using the previous calculated scale
        float viewWidth = videoWidth * scale;
        float viewHeight = videoHeight * scale;

        Log.d(TAG, "setSurfaceSize - setting layout in " + (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT") + " mode: " + (int) viewWidth + "/" + (int) viewHeight);

        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
        // The float sizes are truncated by the casts, so the surface can end up a pixel short of
        // the exact scaled size.
        layoutParams.width = (int) viewWidth;
        layoutParams.height = (int) viewHeight;
        mSurfaceView.setLayoutParams(layoutParams);

        // The reported video size, not the scaled surface size, is what appears in the info
        // layout.
        String videoResolution = "Resolution: " + width + " x " + height;
        updateContentInfoTxtView(mStreamResolutionInfoTxt, videoResolution);
    }

    protected void onBufferingEnd() {
        // Before onPrepared, or after a release, there is no controller, and the buffering end
        // does nothing.
        if (mMediaController != null)
            mMediaController.setUpdating(true);
    }

    protected void onBufferingBegin() {
        setLoadingDialogText("Buffering...");
        mStatusText.setText("Buffering...");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion the player is released, so the next play press goes through
        // preparePlayer and prepares the content again.
        Toast.makeText(this, "Playback complete", Toast.LENGTH_LONG).show();
        mButtonPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.play_selector));
        if (mMediaController != null)
            mMediaController.complete();
        releasePlayer();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, MediaPlayer.OnInfoEventType onInfoEventType, Object extra) {
        Log.d(TAG, "onInfo what: " + onInfoEventType + " extra: " + extra);
        // Bandwidth and quality-change events carry an Integer in extra; every event type, handled
        // or not, returns true.
        switch (onInfoEventType) {
            case MEDIA_INFO_BUFFERING_START:
                onBufferingBegin();
                break;
            case MEDIA_INFO_BUFFERING_END:
                onBufferingEnd();
                break;
            case MEDIA_INFO_BANDWIDTH:
                this.bandwidthUpdate((Integer) extra);
                break;
            case MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE:
                this.bitrateSwitch((Integer) extra);
                break;
            case MEDIA_INFO_VIDEO_RENDERING_START:
                this.firstFrameRendered();
                break;
            default:
                Log.d(TAG, "Unhandled event: " + onInfoEventType);
                break;
        }

        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Seeking is carried out through performSeek in the exchanger; its completion resumes the
        // controller's updates if one exists.
        if (mMediaController != null)
            mMediaController.setUpdating(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, MediaPlayer.OnErrorEventType onErrorEventType, Object extra) {
        String msg = "Error received: " + onErrorEventType + "/" + extra;
        Log.e(TAG, "onError: " + msg);

        // The generic player error is used unless extra is a DRMAgentException, whose own DRMError
        // is passed back instead.
        DRMError drmError = DRMError.MEDIA_PLAYER_INTERNAL_ERROR;

        if (extra instanceof DRMAgentException) {
            drmError = ((DRMAgentException) extra).getDRMError();
        }

        // Let's return DRM eror to the previous LicenseAcquisitionActivity screen
        setupReturnErrorIntent(getIntent().getExtras(), drmError);
        finish();

        // The result intent is already set and the activity finishing before false is returned.
        return false;
    }

    /**
     * Called when Timed text has been detected
     */
    @Override
    public void onSubtitle(MediaPlayer mp, Subtitle subtitle) {
        // Let AudioSubtitleController handle this on our behalf
        mAudioSubtitleController.onSubtitle(mp, subtitle);
    }

    /*********************************************************************************************/
    /** DRM-related methods **/
    /*********************************************************************************************/

    public void initializeDRMContent(DRMContent drmContent) {
        // Any exception from the setup steps becomes an error result via
        // setupReturnErrorIntent(Bundle, Exception) and finishes the activity.
        try {
            // Let's retrieve intent
            final Bundle bundle = getIntent().getExtras();

            // Setup DRM content listener
            setupDRMContentListener(bundle, drmContent);

            // Setup entitlement delegate
            setupEntitlementDelegate(drmContent);

            // Setup HDMI control if available
            ActivityHelper.setupHDMIControl(this, getDRMAgent(), bundle);

            // Setup video quality levels if available
            ActivityHelper.setupSelectedVideoQualityLevels(drmContent, bundle);

            // Setup Download and Play if selected
            if (getPlaybackInfo().mDownloadAndPlay) {
                // The listener is kept in a field so the playback exchanger can read the cached
                // duration it captures while downloading.
                mDownloadEventListener = new CachedDurationCapturingDownloadEventListener(this);
                ActivityHelper.setupDownloadAndPlay(drmContent, mDownloadEventListener, bundle);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while initializing DRM content: " + e.getMessage(), e);
            setupReturnErrorIntent(getIntent().getExtras(), e);
            finish();
        }

    }

    protected void setupDRMContentListener(final Bundle bundle, DRMContent drmContent) {
        // Register listener
        DRMContentListener drmContentListener = new DRMContentListener() {
            // DRM agent errors are only logged and shown as a toast; playback is not stopped here.
            public void error(DRMContent drmContent, DRMError drmError) {
                Log.w(TAG, "Received error from the DRM agent: " + drmError);
                Toast.makeText(XOPlayMediaActivity.this, "Error received: " + drmError, Toast.LENGTH_SHORT).show();
            }

            public void licenseAcquisitionInitiated(DRMContent drmContent) {
                Log.i(TAG, "License acquisition initiated");
                Toast.makeText(XOPlayMediaActivity.this, "License acquisition initiated", Toast.LENGTH_SHORT).show();
                mLicenseAquisitionProgressDialog.show();
            }

            public void licenseAcquisitionCompleted(DRMContent drmContent, DRMError drmError) {
                Log.i(TAG, "License acquisition completed: " + drmError);
                // The dialog is hidden whatever error the completion reports.
                mLicenseAquisitionProgressDialog.hide();
            }
        };
        drmContent.setDRMContentListener(drmContentListener);
    }

    private void setupReturnErrorIntent(Bundle bundle, Exception e) {
        // A DRMAgentException carries its own DRMError; null or any other exception maps to
        // GENERAL_DRM_ERROR.
        DRMError drmError = DRMError.GENERAL_DRM_ERROR;
        if (e != null && e instanceof DRMAgentException) {
            drmError = ((DRMAgentException) e).getDRMError();
        }

        setupReturnErrorIntent(bundle, drmError);
    }

    private void setupReturnErrorIntent(Bundle bundle, DRMError drmError) {
        // Let's return DRM eror to the previous LicenseAcquisitionActivity screen
        Intent returnIntent = new Intent(getBaseContext(), LicenseAcquisitionActivity.class);
        // The original extras are returned along with the error so the caller can identify the
        // failed item; callers finish the activity after this.
        returnIntent.putExtras(bundle);
        returnIntent.putExtra(LicenseAcquisitionActivity.EXTRA_DRM_ERROR, drmError);
        // Result code 2 signals a failure to the calling activity
        setResult(LicenseAcquisitionActivity.RESULT_DRM_ERROR, returnIntent);
    }

    private void firstFrameRendered() {
    }

    private void bitrateSwitch(Integer newBitrate) {
        // Non-positive values are ignored. The value is divided by 1024 in integer arithmetic, so
        // 2,500,000 is shown as 2441 kbps.
        if (newBitrate > 0) {
            Toast.makeText(this, "Bitrate changed to " + newBitrate, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Bitrate switch detected: " + newBitrate / 1024 + " kbps");
            String bitrateInfo = "Current Bitrate: " + newBitrate / 1024 + " kbps";
            updateContentInfoTxtView(mBitrateInfoTxt, bitrateInfo);
        }
    }

    private void bandwidthUpdate(Integer bandwidth) {
        // The figure is logged even when negative but displayed only when zero or more; values
        // below 1024 show as 0 Kbps.
        Log.d(TAG, "Perceived bandwidth: " + bandwidth / 1024 + " kbps");
        if (bandwidth >= 0) {
            String bandwidthInfo = "Perceived Bandwidth: " + bandwidth / 1024 + " Kbps";
            updateContentInfoTxtView(mBandwidthInfoTxt, bandwidthInfo);
        }
    }

    private void updateContentInfoTxtView(TextView view, String data) {
        // Making the text view visible also asks for the info layout, which still appears only if
        // the control panel is showing.
        if (view != null) {
            view.setText(data);
            view.setVisibility(View.VISIBLE);
            setVisibilityContentInfoLayout(View.VISIBLE);
        }
    }

    /**
     * The layout becomes visible only on a VISIBLE request while the panel is shown and the
     * bitrate, bandwidth or resolution text is non-empty; the rendered buffer count alone never
     * reveals it, and INVISIBLE requests map to GONE.
     */
    private void setVisibilityContentInfoLayout(int visibility) {
        if (mBitrateAndBandwidthInfoLayout != null) {
            if (visibility == View.VISIBLE) {
                if (mControlPanelLinearLayout.isShown()
                        && (!TextUtils.isEmpty(mBitrateInfoTxt.getText())
                        || !TextUtils.isEmpty(mBandwidthInfoTxt.getText())
                        || !TextUtils.isEmpty(mStreamResolutionInfoTxt.getText()))) {
                    mBitrateAndBandwidthInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    mBitrateAndBandwidthInfoLayout.setVisibility(View.GONE);
                }
            } else
                mBitrateAndBandwidthInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Configures the entitlement delegate for this DRM content.
     *
     * @param drmContent The {@linkplain DRMContent} instance that we should
     *                   configure an entitlement delegate for.
     */
    private void setupEntitlementDelegate(DRMContent drmContent) {
        // Set the entitlement delegate which is responsible for license acquisition
        PlaybackInfo playbackInfo = getPlaybackInfo();
        // Custom data and the license URL both come from the playback info that also supplies the
        // offline and download-and-play flags.
        drmContent.setCustomData(playbackInfo.mCustomData);
        drmContent.setEntitlementDelegate(new URLRewritingPlayReadyEntitlementDelegate(this, playbackInfo.mLicenseAcquisitionURL));
    }

    // Start or resume of playback
    private void startPlayback(MediaPlayer mp) {
        // Create media UI controller (which handles callbacks to controls, etc)
        mMediaController = new MediaController(
                mp,
                mSeekBar,
                mDurationText,
                mStatusText,
                false,
                getDRMContent().isLive(),
                Looper.getMainLooper(),
                new MediaController.MediaInformationExchanger() {
                    // -1 means the cached duration has not been read yet; cache info reports
                    // seconds, which are multiplied by 1000 into milliseconds.
                    private long mDurationCached = -1;

                    @Override
                    public long getDurationMs() {
                        // Duration and position are read straight from the prepared player passed
                        // to startPlayback.
                        return mp.getDuration();
                    }

                    @Override
                    public long getCurrentCachedDurationMs() {
                        // Non-download-and-play content reports 0. In offline mode cache info is
                        // read once and reused, so 90 cached seconds stay 90000 ms. Online, the
                        // download listener's live figure is used, or cache info is re-read on
                        // every call if there is no listener.
                        if (mDRMContent.isDownloadAndPlay()) {
                            long cachedDuration = mDurationCached;
                            if (getPlaybackInfo().mOfflineMode) {
                                if (cachedDuration == -1) {
                                    mDurationCached = mDRMContent.getDRMCacheInfo().getDurationCached() * 1000L;
                                    cachedDuration = mDurationCached;
                                }
                            } else {
                                if (mDownloadEventListener != null) {
                                    cachedDuration = mDownloadEventListener.getCurrentCachedDurationMs();
                                } else {
                                    mDurationCached = mDRMContent.getDRMCacheInfo().getDurationCached() * 1000L;
                                    cachedDuration = mDurationCached;
                                }
                            }
                            return cachedDuration;
                        } else {
                            return 0;
                        }
                    }

                    @Override
                    public long getCurrentPositionMs() {
                        return mp.getCurrentPosition();
                    }

                    @Override
                    public void performSeek(long position) {
                        // Seeks requested through the controller's UI go straight to the player;
                        // onSeekComplete then resumes updates.
                        mp.seekTo(position);
                    }

                    @Override
                    public void frameRateUpdate(int frameRate) {
                        // Rendered buffer counts appear in their own text view but do not by
                        // themselves make the info layout visible.
                        String frameRateInfo = "Rendered Buffer Count / Sec.: " + frameRate;
                        updateContentInfoTxtView(mRenderedBufferCountTxt, frameRateInfo);
                    }
                }
        );

        // Start playback
        mp.start();
    }

}
