package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.trackselection.AdaptiveTrackSelection;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

import java.util.List;

/**
 * Adaptive track selection limited to the video quality levels chosen on the content.
 * <p>
 * The engine's adaptive choice is moved to the best allowed track that is not above it (or to the
 * lowest allowed track). When an evaluator is set, a change of track is offered to it and its
 * answer, if it is one of the allowed levels, is taken. Tracks are allowed when their bitrate is
 * one of the chosen levels; a group none of whose tracks match (e.g. audio) is not limited.
 */
final class QualityLevelTrackSelection extends AdaptiveTrackSelection {

    private final BandwidthMeter bandwidthMeter;
    private final DRMContentImpl drmContent;
    private final MediaPlayer.VideoQualityLevelEvaluator evaluator;

    /** By index in this selection: whether the track may be selected. */
    private final boolean[] allowed;

    private int selectedIndex;

    /**
     * @param group the track group
     * @param tracks the indices of the selectable tracks in the group
     * @param bandwidthMeter the bandwidth meter
     * @param drmContent the content, whose chosen video quality levels limit the selection
     * @param evaluator decides on each change of track, may be null
     */
    QualityLevelTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter,
                               DRMContentImpl drmContent, MediaPlayer.VideoQualityLevelEvaluator evaluator) {
        super(group, tracks, bandwidthMeter);
        this.bandwidthMeter = bandwidthMeter;
        this.drmContent = drmContent;
        this.evaluator = evaluator;

        List<DRMContent.VideoQualityLevel> chosen = drmContent.getSelectedVideoQualityLevels();
        allowed = new boolean[length()];
        boolean any = false;
        for (int i = 0; i < allowed.length; i++) {
            allowed[i] = findLevel(chosen, getFormat(i).bitrate) != null;
            any |= allowed[i];
        }
        if (!any) {
            for (int i = 0; i < allowed.length; i++) {
                allowed[i] = true;
            }
        }
        selectedIndex = restrict(super.getSelectedIndex());
    }

    @Override
    public void updateSelectedTrack(long bufferedDurationUs) {
        super.updateSelectedTrack(bufferedDurationUs);
        int next = restrict(super.getSelectedIndex());
        if (evaluator != null && next != selectedIndex) {
            long estimate = bandwidthMeter == null ? BandwidthMeter.NO_ESTIMATE : bandwidthMeter.getBitrateEstimate();
            DRMContent.VideoQualityLevel answer = evaluator.evaluateVideoQualityLevel(drmContent,
                    levelOf(selectedIndex), levelOf(next),
                    estimate == BandwidthMeter.NO_ESTIMATE ? MediaPlayer.VideoQualityLevelEvaluator.NO_ESTIMATE : estimate,
                    MediaPlayer.VideoQualityLevelEvaluator.NO_ESTIMATE);
            if (answer != null) {
                for (int i = 0; i < allowed.length; i++) {
                    if (allowed[i] && getFormat(i).bitrate == answer.mBitRate) {
                        next = i;
                        break;
                    }
                }
            }
        }
        selectedIndex = next;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Tracks are ordered by decreasing bitrate: the first allowed track from the given one on is
     * the best one not above it.
     */
    private int restrict(int index) {
        for (int i = index; i < allowed.length; i++) {
            if (allowed[i]) {
                return i;
            }
        }
        for (int i = allowed.length - 1; i >= 0; i--) {
            if (allowed[i]) {
                return i;
            }
        }
        return index;
    }

    /**
     * @return the content's level of the track, or a level made from the track's format
     */
    private DRMContent.VideoQualityLevel levelOf(int index) {
        Format format = getFormat(index);
        DRMContent.VideoQualityLevel level = findLevel(drmContent.getVideoQualityLevels(), format.bitrate);
        if (level == null) {
            level = new DRMContent.VideoQualityLevel();
            level.mBitRate = format.bitrate;
            level.mWidth = format.width;
            level.mHeight = format.height;
        }
        return level;
    }

    private static DRMContent.VideoQualityLevel findLevel(List<DRMContent.VideoQualityLevel> levels, int bitrate) {
        if (levels != null && bitrate > 0) {
            for (DRMContent.VideoQualityLevel level : levels) {
                if (level.mBitRate == bitrate) {
                    return level;
                }
            }
        }
        return null;
    }
}
