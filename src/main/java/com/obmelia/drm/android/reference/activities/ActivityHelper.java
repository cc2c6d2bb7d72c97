package com.obmelia.drm.android.reference.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContent.AudioQualityLevel;
import com.obmelia.drmagent.DRMContent.AudioTrack;
import com.obmelia.drmagent.DRMContent.DownloadAndPlayRequest;
import com.obmelia.drmagent.DRMContent.FourCC;
import com.obmelia.drmagent.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.DRMContent.SubtitleTrackType;
import com.obmelia.drmagent.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.HDMIControl;
import com.obmelia.drmagent.download.DownloadManager.DownloadEventListener;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for:
 * <ul>
 * <li>subtitle-related logic</li>
 * <li>DMRContent configuration</li>
 * </ul>
 */
public class ActivityHelper {

    private static String TAG = ActivityHelper.class.getSimpleName();
    /**
     * Holds the most recent error text. The posted toasts read this field when they run on the UI
     * thread, not when they are posted.
     */
    private static String mErrorMsg;

    /**
     * Setup of the audio track according user selection in extras if one is present.
     * 
     * @param mediaPlayer The media Player
     * @param extras The extras bundle
     */
    public static void setupSelectedAudio(MediaPlayer mediaPlayer, Bundle extras) {
        // The extras must be non-null. Without playback info or an audio track, the player's
        // current audio stays as it is.
        PlaybackInfo playbackInfo = (PlaybackInfo) extras.get(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
        if (playbackInfo != null) {
            AudioTrack at = playbackInfo.mEnabledAudioTrack;
            AudioQualityLevel aql = playbackInfo.mEnabledAudioTrackQualityLevel;
            if (at != null) {
                if (aql == null) {
                    aql = DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL;
                }
                mediaPlayer.setAudioTrack(at, aql);
            }
        }
    }

    /**
     * Setup the selected subtitle track.
     * 
     * @param drmContent
     * @param mediaPlayer
     * @param extras
     * @param activity This is needed to add the side external subtitles.
     */
    public static void setupSelectedSubtitleTrack(DRMContent drmContent, MediaPlayer mediaPlayer, Bundle extras,
            final Activity activity) {
        PlaybackInfo playbackInfo = (PlaybackInfo) extras.get(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);

        // Disable Subtitle display by default
        mediaPlayer.setSubtitleTrack(DRMContent.NO_SUBTITLE_TRACK);

        if (playbackInfo != null) {
            // Check if a side-loaded subtitle file is specified
            if (playbackInfo.mEnabledSideloadedSubtitles) {
                Log.i(TAG, "Enabling side-loaded subtitles as requested");

                // List of supported subtitles
                String[] subtitles =
                        retrieveSubtitles(extras, new String[] { "dfxp", "srt", "sub", "vtt" });
                // Check if at least one supported subtitle file has been
                // found
                if (subtitles.length == 0) {
                    Log.d(TAG, "No supported subtitles for this content.");
                } else {
                    // Load all subtitle files in the list
                    for (String subtitleFilePath : subtitles) {
                        Log.d(TAG, "Found side-loadable subtitle available in " + subtitleFilePath
                                + ", proceeding to load");
                        try {
                            loadSubtitlesFromPath(drmContent, activity, subtitleFilePath);
                            Log.d(TAG, "Subtitles loaded successfully from " + subtitleFilePath);
                        } catch (Exception e) {
                            Log.e(TAG, "Error while loading side-loaded subtitles: " + e.getMessage(), e);
                        }

                    }
                }
            } else {
                // Enable a subtitle track included in the protected file (if
                // any)
                SubtitleTrack st = playbackInfo.mEnabledSubtitleTrack;
                if (st != null) {
                    mediaPlayer.setSubtitleTrack(st);
                }
            }
        }
    }

    /**
     * Helper method to load subtitle from a path
     * 
     * @param drmContent
     * @param activity Used to show error messages on the UI thread
     * @param subtitleFilePath
     * @throws Exception
     */
    private static void loadSubtitlesFromPath(DRMContent drmContent, final Activity activity, String subtitleFilePath)
            throws Exception {
        try {

            // deduce the format from the subtitle file name
            final int iLastPoint = subtitleFilePath.lastIndexOf(".");
            // For example, "/sdcard/movie.srt" gives "srt", while "movie" or "movie." is rejected.
            // A dot that appears only in a directory name, as in "/dir.x/subs", gives the
            // extension "x/subs".
            if ((iLastPoint < 0) || (iLastPoint == (subtitleFilePath.length() - 1))) {
                mErrorMsg = "Subtitle file with no extension specified";
                Log.e(TAG, mErrorMsg);
                throw new DRMAgentException(mErrorMsg, DRMError.INVALID_PARAMETER);
            }
            String ext = subtitleFilePath.substring(iLastPoint + 1);
            // Only extensions that Tools.getFourCC maps to a format are accepted.
            FourCC format = Tools.getFourCC(ext);
            if (format == null) {
                mErrorMsg = "Unsupported subtitle file format: " + ext;
                Log.e(TAG, mErrorMsg);
                throw new DRMAgentException(mErrorMsg, DRMError.NOT_SUPPORTED);
            }
            BufferedInputStream bis;
            try {
                // The finally block closes the stream even when addSubtitles throws.
                bis = new BufferedInputStream(new FileInputStream(subtitleFilePath));
                try {
                    drmContent.getSideloadedSubtitleManager().addSubtitles(
                            new SubtitleTrack("default", subtitleFilePath, SubtitleTrackType.SUBTITLE,
                                    Collections.<String, String> emptyMap(), format), bis, 0L);
                } finally {
                    bis.close();
                }
                Log.d(TAG, "Subtitles added from " + subtitleFilePath);
            } catch (FileNotFoundException e) {
                mErrorMsg = "Subtitle file " + subtitleFilePath + " doesn't exist";
                Log.e(TAG, mErrorMsg);
                throw new DRMAgentException(mErrorMsg, DRMError.IO_FILE_NOT_FOUND);
            } catch (DRMAgentException e) {
                throw e;
            } catch (Exception e) {
                // Any other read error posts a toast here and is then rethrown as IO_ERROR.
                mErrorMsg = "Error reading from subtitle file: " + e.getMessage();
                Log.e(TAG, mErrorMsg);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), mErrorMsg, Toast.LENGTH_LONG).show();
                    }

                });
                throw new DRMAgentException(mErrorMsg, DRMError.IO_ERROR);
            }
        } catch (Exception e) {
            mErrorMsg = "Can't open subtitle: " + e.getMessage();
            Log.e(TAG, mErrorMsg);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), mErrorMsg, Toast.LENGTH_LONG).show();
                }

            });
            // The caller learns that the subtitles were not loaded.
            throw e;
        }
    }

    /**
     * Set the HDMI output control as specified in the playback info. If not specified, this will uses the HDMI setting
     * value
     *
     * @param activity
     * @param drmAgent Drm Agent
     * @param extras
     */
    public static void setupHDMIControl(Activity activity, DRMAgent drmAgent, Bundle extras) {
        // Unlike the other helpers, this one requires playback info to be present.
        PlaybackInfo playbackInfo = (PlaybackInfo) extras.get(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
        HDMIControl hdmiControl = playbackInfo.mEnabledHDMIControl;
        if (hdmiControl == null) {
            Log.d(TAG, "No HDMI control value specified from extras, will use settings");
            SharedPreferences preferences = activity.getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            // The stored value is an index into HDMIControl.values(), and the default of 0 selects
            // the first constant. An index out of range throws, because it is outside the try
            // block.
            int hdmiValueIntIndex = preferences.getInt(Constants.PREFERENCES_HDMI_SETTING, 0);
            hdmiControl = HDMIControl.values()[hdmiValueIntIndex];
        }
        Log.d(TAG, "HDMI Control set to : " + hdmiControl);
        // A failure to apply the control is only logged, and playback setup goes on.
        try {
            drmAgent.setHDMIControl(hdmiControl);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Setup of the Download & Play feature
     * 
     * @param drmContent
     */
    public static void setupDownloadAndPlay(DRMContent drmContent,
            DownloadEventListener downloadEventListener, Bundle extras) {
        PlaybackInfo playbackInfo = (PlaybackInfo) extras.get(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
        if (playbackInfo != null) {
            if (playbackInfo.mDownloadAndPlay) {
                List<VideoQualityLevel> videoQualityLevels = drmContent.getSelectedVideoQualityLevels();
                VideoQualityLevel selectedVideoBitrate = null;
                // When several levels are selected, only the first one is used.
                if (videoQualityLevels.size() > 1) {
                    Log.w(TAG,
                            "More than 1 bit-rate selected for Download & Play playback, will pick first available one");
                }

                // Only one video bitrate is used.
                if (videoQualityLevels.size() > 0) {
                    // An empty selection leaves the request's video quality level null.
                    selectedVideoBitrate = videoQualityLevels.get(0);
                }

                DownloadAndPlayRequest request = new DownloadAndPlayRequest();
                request.mVideoQualityLevel = selectedVideoBitrate;

                // Collect audio tracks
                List<AudioTrack> userSelectedAudioTracks = playbackInfo.mEnabledAudioTracks;
                AudioTrack audioTrack = drmContent.getAudioTrack();
                // Without a user selection, the request carries the content's current audio track
                // as a one-element list.
                request.mAudioTracks =
                        (userSelectedAudioTracks != null) ? userSelectedAudioTracks : Arrays.asList(audioTrack);

                // Collect subtitle tracks
                List<SubtitleTrack> userSelectedSubtitleTracks = playbackInfo.mEnabledSubtitleTracks;
                SubtitleTrack subtitleTrack = drmContent.getSubtitleTrack();
                // The NO_SUBTITLE_TRACK sentinel becomes an empty list, so it is never sent as a
                // real track.
                request.mSubtitleTracks = (userSelectedSubtitleTracks != null) ? userSelectedSubtitleTracks
                        : (subtitleTrack == DRMContent.NO_SUBTITLE_TRACK) ? Collections.<SubtitleTrack> emptyList()
                                : Arrays.asList(subtitleTrack);

                // The listener is registered after the request is enabled.
                drmContent.enableDownloadAndPlay(request);

                // Register the given DownloadEventListener
                drmContent.setDownloadEventListener(downloadEventListener);
            }
        }
    }

    /**
     * Set the selected video quality levels if any specified in the extras bundle in the {@link PlaybackInfo} structure
     * 
     * @param drmContent
     * @param extras
     */
    public static void setupSelectedVideoQualityLevels(DRMContent drmContent, Bundle extras) {
        PlaybackInfo playbackInfo = (PlaybackInfo) extras.get(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
        if (playbackInfo != null) {
            List<VideoQualityLevel> enabledVQL = playbackInfo.mEnabledVideoTracks;
            // A null or empty selection leaves the content's current video quality levels
            // untouched.
            if (enabledVQL != null && !enabledVQL.isEmpty()) {
                // Enable the video quality levels
                List<VideoQualityLevel> vqls = drmContent.getVideoQualityLevels();
                Log.d(TAG, "Number of video quality levels: " + vqls.size());
                Log.d(TAG, "Enabled Video Quality Levels (" + enabledVQL.size() + "/" + vqls.size() + ") :"
                        + enabledVQL);
                drmContent.setVideoQualityLevels(enabledVQL);
            } else {
                Log.d(TAG, "No video quality levels available");
            }
        }
    }

    /**
     * Returns an array of path to the side load subtitle files. Tries in order to get the subtitle information in the
     * extras:
     * <ul>
     * <li>Uses a URI</li>
     * <li>If no URI given, tries to derive the path based on the title</li>
     * </ul>
     * 
     * @param extras An intent's/bundle's extras
     * @param formats An array of subtitle formats extensions for multiple subtitle files scan
     * 
     * @return the array of subtitles paths if found or the singleton array if only one file is found
     * 
     * @throws RuntimeException
     */
    public static String[] retrieveSubtitles(Bundle extras, String[] formats) {
        // An explicit location takes precedence over the title. With neither, or without playback
        // info, the method throws.
        PlaybackInfo playbackInfo = (PlaybackInfo) extras.get(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
        if (playbackInfo != null) {
            List<String> paths = new ArrayList<String>();
            // Check if a valid subtitle location is specified
            if (playbackInfo.mSubtitleFileLocation != null) {
                // Check if the subtitle file is on a non local file system.
                URI subtitleURL = playbackInfo.mSubtitleFileLocation;
                // Locations for which Tools.isHTTPScheme reports true are rejected. Only local
                // files are accepted.
                if (Tools.isHTTPScheme(subtitleURL)) {
                    throw new RuntimeException("Unsupported subtitle file location: " + subtitleURL);
                }

                // Check that the file exists
                String subtitleFilePath = subtitleURL.getPath();
                File subtitleFile = new File(subtitleFilePath);
                if (!subtitleFile.exists()) {
                    throw new RuntimeException("Subtitle file does not exists: " + subtitleFile);
                }
                paths.add(subtitleFilePath);
                // An explicit location always yields a one-element array.
                return paths.toArray(new String[paths.size()]);
            } else {
                // Check if a title name is specified.
                if (playbackInfo.mTitle != null) {
                    // When deriving paths from the title, the given formats decide which files are
                    // candidates.
                    return Tools.getSubtitlePaths(playbackInfo.mTitle, formats);
                }
            }
        }
        throw new RuntimeException("Could not resolve side-loaded subtitle location");
    }
}
