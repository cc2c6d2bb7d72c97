package com.obmelia.drm.android.reference.activities;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.HDMIControl;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.List;

/**
 * The {@link PlaybackInfo} contains the content information required for a playback and the last settings of the content (audio, video or subtitle
 * track or HDMI settings).
 */
public class PlaybackInfo implements Serializable {
  /** Content title. */
  public String mTitle;
  /** Content format. */
  public DRMContentFormat mDRMContentFormat;
  /** Content scheme. */
  public DRMScheme mDRMScheme;
  /** Content URI. */
  public URI mContentLocation;
  /** License Acquisition URL. */
  public URL mLicenseAcquisitionURL;
  /** Custom data: can be used to provide DRM scheme specific pre-acquisition information. */
  public String mCustomData;
  /** Subtitle file URL to sideload. */
  public URI mSubtitleFileLocation;
  /** The download flag. */
  public boolean mDownloadAndPlay;
  /** The list of eligible (enabled) video tracks. */
  public List<DRMContent.VideoQualityLevel> mEnabledVideoTracks;
  /** The list of eligible (enabled) audio tracks. */
  public List<DRMContent.AudioTrack> mEnabledAudioTracks;
  /** The audio track currently enabled to play. */
  public DRMContent.AudioTrack mEnabledAudioTrack;
  /** The audio track quality level currently enabled to play. Used as an optional parameter. */
  public DRMContent.AudioQualityLevel mEnabledAudioTrackQualityLevel;
  /** The list of eligible (enabled) subtitle tracks. */
  public List<DRMContent.SubtitleTrack> mEnabledSubtitleTracks;
  /** The subtitle track currently enabled to play. */
  public DRMContent.SubtitleTrack mEnabledSubtitleTrack;
  /** True if side-loaded subtitles are enabled. */
  public boolean mEnabledSideloadedSubtitles;
  /** The HDMI Settings. */
  public HDMIControl mEnabledHDMIControl;
  /** The offline mode flag. */
  public boolean mOfflineMode;

  /**
   * All fields are left null or false.
   */
  public PlaybackInfo() {
  }

  /**
   * Sets only the four core fields; the rest keep their null or false defaults.
   */
  public PlaybackInfo(String mTitle, DRMContentFormat mDRMContentFormat, DRMScheme mDRMScheme, URI mContentLocation) {
    this.mTitle = mTitle;
    this.mDRMContentFormat = mDRMContentFormat;
    this.mDRMScheme = mDRMScheme;
    this.mContentLocation = mContentLocation;
  }

  /**
   * Shallow copy. The track lists, track objects and HDMI settings are the same instances as in
   * the source, so changing one of them shows in both objects.
   */
  public PlaybackInfo(PlaybackInfo copy) {
    this(copy.mTitle, copy.mDRMContentFormat, copy.mDRMScheme, copy.mContentLocation);
    this.mLicenseAcquisitionURL = copy.mLicenseAcquisitionURL;
    this.mCustomData = copy.mCustomData;
    this.mSubtitleFileLocation = copy.mSubtitleFileLocation;
    this.mDownloadAndPlay = copy.mDownloadAndPlay;
    this.mEnabledVideoTracks = copy.mEnabledVideoTracks;
    this.mEnabledAudioTracks = copy.mEnabledAudioTracks;
    this.mEnabledAudioTrack = copy.mEnabledAudioTrack;
    this.mEnabledAudioTrackQualityLevel = copy.mEnabledAudioTrackQualityLevel;
    this.mEnabledHDMIControl = copy.mEnabledHDMIControl;
    this.mEnabledSubtitleTracks = copy.mEnabledSubtitleTracks;
    this.mEnabledSubtitleTrack = copy.mEnabledSubtitleTrack;
    this.mEnabledSideloadedSubtitles = copy.mEnabledSideloadedSubtitles;
    this.mOfflineMode = copy.mOfflineMode;
  }
}
