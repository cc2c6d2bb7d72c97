/*
 * Fills optional audio and subtitle spinners from a DRMContent's tracks and switches the
 * MediaPlayer's track when the user picks another entry. The constructor looks up each spinner,
 * sets it up only when the layout has it, and shows the shared CC/audio box only when at least one
 * spinner was filled. With subtitle tracks present it also starts a SubtitleHandler, to which
 * onSubtitle forwards the timed text the player delivers. After that, the box's visibility follows
 * toggleVisibility, which leaves the box hidden if it was never needed.
 */
package com.obmelia.drm.android.reference.xoplayer.activities.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.utils.AudioTrackHelper;
import com.obmelia.drmagent.utils.SubtitleTrackHelper;

import java.util.List;

/**
 * AudioSubtitleController abstracts audio and subtitle related functionality
 * 
 */
public class AudioSubtitleController implements MediaPlayer.OnTimedTextListener
{
    /**
     * Container of the audio and subtitle controls; its visibility is set once in the constructor
     * and afterwards only through toggleVisibility.
     */
    private final RelativeLayout mCCAudioBox;

    /**
     * True when either spinner was filled; it starts false, so a layout with neither spinner
     * leaves the box hidden.
     */
    private boolean mCCAudioBoxNeeded;

    private final DRMContent mDRMContent;

    private final MediaPlayer mMediaPlayer;

    private SubtitleHandler mSubtitleHandler;

    public AudioSubtitleController(final Activity activity, final DRMContent drmContent,
            final MediaPlayer mediaPlayer)
    {
        mCCAudioBox = (RelativeLayout) activity.findViewById(R.id.CC_Audio_Box);
        mDRMContent = drmContent;
        mMediaPlayer = mediaPlayer;

        // AudioSubtitleController is designed so that the audio and subtitle user interface
        // components are optional, so we need to verify that they exist in the layout
        final Spinner spinnerAudioStreams = (Spinner) activity.findViewById(R.id.Spinner_Audio);
        if (spinnerAudioStreams != null) {
            final TextView audioLabel = (TextView) activity.findViewById(R.id.Audio_Label);
            // setupAudioTracks is the left operand, so it always runs; the OR keeps the flag set
            // once any part needed the box.
            mCCAudioBoxNeeded = setupAudioTracks(activity, drmContent, spinnerAudioStreams,
                    audioLabel) || mCCAudioBoxNeeded;
        }

        final Spinner spinnerSubtitleStreams = (Spinner) activity.findViewById(R.id.Spinner_CC);
        if (spinnerSubtitleStreams != null) {
            final TextView subtitleLabel = (TextView) activity.findViewById(R.id.CC_Label);
            final boolean subtitleHandlingEnabled = setupSubtitleHandling(activity, drmContent,
                    spinnerSubtitleStreams, subtitleLabel);
            if (subtitleHandlingEnabled) {
                // The handler is created and started only when subtitle setup succeeded, so it
                // exists exactly when the subtitle spinner holds tracks.
                mSubtitleHandler = new SubtitleHandler(mediaPlayer,
                        (TextView) activity.findViewById(R.id.subtitle));
                mSubtitleHandler.start();
            }

            mCCAudioBoxNeeded = subtitleHandlingEnabled || mCCAudioBoxNeeded;
        }

        mCCAudioBox.setVisibility(mCCAudioBoxNeeded ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes each received subtitle on to the subtitle handler.
     * 
     */
    @Override
    public void onSubtitle(final MediaPlayer mp, final Subtitle subtitle)
    {
        // mSubtitleHandler is set only with a subtitle spinner in the layout and at least one
        // subtitle track; without it the subtitle is dropped.
        if (mSubtitleHandler != null) {
            mSubtitleHandler.addSubtitle(subtitle);
        }
    }

    private boolean setupSubtitleHandling(final Activity activity, final DRMContent drmContent,
            final Spinner spinnerSubtitleStreams, final TextView spinnerSubtitleStreamsLabel)
    {
        final List<DRMContent.SubtitleTrack> subtitleTracks = drmContent.getSubtitleTracks();
        // An empty track list hides both the spinner and its label and returns false, so no
        // handler is created.
        if (subtitleTracks.size() > 0) {
            spinnerSubtitleStreamsLabel.setVisibility(View.VISIBLE);
            final ArrayAdapter<CharSequence> adapterSpinnerSubtitleStreams = new ArrayAdapter<CharSequence>(
                    activity, android.R.layout.simple_spinner_item);

            spinnerSubtitleStreams.setVisibility(View.VISIBLE);
            spinnerSubtitleStreams.setAdapter(adapterSpinnerSubtitleStreams);

            // Position 0 is reserved for turning subtitles off, which shifts every track one place
            // down: track i sits at position i + 1.
            adapterSpinnerSubtitleStreams.add("None");

            final DRMContent.SubtitleTrack selectedSubtitleTrack = drmContent.getSubtitleTrack();

            for (final DRMContent.SubtitleTrack subtitleTrack : subtitleTracks) {
                adapterSpinnerSubtitleStreams.add(subtitleTrack.mName + " ("
                        + subtitleTrack.mLanguage + ")"
                        + (subtitleTrack.mType == DRMContent.SubtitleTrackType.CLOSED_CAPTIONS ? " - CC" : ""));
                // Preselects the active track; if it is not in the list, indexOf gives -1 and the
                // selection lands on 0, None. Example: an active track at index 2 selects position
                // 3. The same value is set on every pass.
                spinnerSubtitleStreams.setSelection(subtitleTracks.indexOf(selectedSubtitleTrack) + 1);
            }

            adapterSpinnerSubtitleStreams
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerSubtitleStreams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(
                        final AdapterView<?> parent, final View view,
                        final int position, final long id)
                {
                    // Compared against the player's current track so that a selection matching it,
                    // such as the spinner reporting its initial selection, does not call the
                    // player again.
                    final DRMContent.SubtitleTrack currentSubtitleTrack = drmContent.getSubtitleTrack();
                    if (position == 0) {
                        if (currentSubtitleTrack != DRMContent.NO_SUBTITLE_TRACK)
                            mMediaPlayer.setSubtitleTrack(DRMContent.NO_SUBTITLE_TRACK);
                    } else {
                        // Subtract one to undo the None offset: position 3 maps to subtitleTracks
                        // index 2.
                        final DRMContent.SubtitleTrack selectedSubtitleTrack = subtitleTracks.get(position - 1);
                        if (!SubtitleTrackHelper.isSame(selectedSubtitleTrack, currentSubtitleTrack))
                            mMediaPlayer.setSubtitleTrack(selectedSubtitleTrack);
                    }
                }

                public void onNothingSelected(final AdapterView<?> parent)
                {
                }
            });

            return true;
        }
        spinnerSubtitleStreams.setVisibility(View.GONE);
        spinnerSubtitleStreamsLabel.setVisibility(View.GONE);

        return false;
    }

    private boolean setupAudioTracks(final Activity activity, final DRMContent drmContent,
            final Spinner spinnerAudioStreams, final TextView spinnerAudioStreamsLabel)
    {
        final List<DRMContent.AudioTrack> audioTracks = drmContent.getAudioTracks();
        // A selector is only useful with a choice, so one audio track or none hides the spinner
        // and its label.
        if (audioTracks.size() > 1) {
            spinnerAudioStreamsLabel.setVisibility(View.VISIBLE);
            final ArrayAdapter<CharSequence> adapterSpinnerAudioStreams = new ArrayAdapter<CharSequence>(
                    activity, android.R.layout.simple_spinner_item);

            spinnerAudioStreams.setVisibility(View.VISIBLE);
            spinnerAudioStreams.setAdapter(adapterSpinnerAudioStreams);

            final DRMContent.AudioTrack selectedAudioTrack = drmContent.getAudioTrack();

            for (final DRMContent.AudioTrack audioTrack : audioTracks) {
                adapterSpinnerAudioStreams.add(audioTrack.mName);

                // Selects the position of the active track; indexOf returns the first match, and
                // an active track missing from the list matches no entry, leaving the spinner's
                // default.
                if (audioTracks.indexOf(selectedAudioTrack) == audioTracks.indexOf(audioTrack)) {
                    spinnerAudioStreams.setSelection(audioTracks.indexOf(selectedAudioTrack));
                }
            }

            adapterSpinnerAudioStreams
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerAudioStreams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(
                        final AdapterView<?> parent, final View view,
                        final int position, final long id)
                {
                    // Audio positions map directly to list indices because there is no None entry.
                    final DRMContent.AudioTrack selectedAudioTrack = audioTracks.get(position);
                    final DRMContent.AudioTrack audioTrack = drmContent.getAudioTrack();
                    if (!AudioTrackHelper.isSame(selectedAudioTrack, audioTrack)) {
                        mMediaPlayer.setAudioTrack(selectedAudioTrack);
                    }

                }

                public void onNothingSelected(final AdapterView<?> parent)
                {
                }
            });
            return true;
        }
        spinnerAudioStreams.setVisibility(View.GONE);
        spinnerAudioStreamsLabel.setVisibility(View.GONE);

        return false;
    }

    /**
     * @return the subtitle handler started for this player, null when there are no subtitle tracks
     */
    public SubtitleHandler getSubtitleHandler()
    {
        return mSubtitleHandler;
    }

    /**
     * Ignored when the box was never needed, so a box set to GONE in the constructor is not shown
     * by a later VISIBLE.
     */
    public void toggleVisibility(final int visibility)
    {
        if (mCCAudioBoxNeeded) {
            mCCAudioBox.setVisibility(visibility);
        }
    }
}
