package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.trackselection.MappingTrackSelector;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.drmagent.DRMContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Turns the controller's renderer overrides into selection overrides of the track selector.
 * <p>
 * A group index selects that group of the renderer, all its tracks adaptively. No group index
 * (video) selects the first group, limited to the tracks whose bitrate is one of the chosen video
 * quality levels; when all or none of the tracks match, the selector chooses freely.
 */
final class TrackSelectionHelper {

    private final MappingTrackSelector selector;
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private final DrmPlayerController controller;

    /** The chosen video quality levels. */
    private List<DRMContent.VideoQualityLevel> videoQualityLevels = Collections.emptyList();

    /**
     * @param selector the track selector of the player
     * @param adaptiveTrackSelectionFactory creates the selections of the overrides
     * @param controller the controller whose overrides are applied
     */
    TrackSelectionHelper(MappingTrackSelector selector, TrackSelection.Factory adaptiveTrackSelectionFactory,
                         DrmPlayerController controller) {
        this.selector = selector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
        this.controller = controller;
    }

    /**
     * Selects a group of a renderer, once the player knows its track groups.
     *
     * @param rendererIndex the renderer type (0 video, 1 audio, 2 text)
     * @param groupIndex the group to select, null for the video quality level selection
     */
    final void selectTrack(int rendererIndex, Integer groupIndex) {
        MappingTrackSelector.MappedTrackInfo trackInfo = selector.getCurrentMappedTrackInfo();
        if (trackInfo == null || rendererIndex >= trackInfo.length) {
            return;
        }
        TrackGroupArray groups = trackInfo.getTrackGroups(rendererIndex);
        selector.setRendererDisabled(rendererIndex, false);

        if (groupIndex == null) {
            applyVideoQualityLevels(groups, rendererIndex);
        } else if (groupIndex.intValue() >= 0 && groupIndex.intValue() < groups.length) {
            TrackGroup group = groups.get(groupIndex.intValue());
            int[] tracks = new int[group.length];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = i;
            }
            selector.setSelectionOverride(rendererIndex, groups,
                    new MappingTrackSelector.SelectionOverride(adaptiveTrackSelectionFactory, groupIndex.intValue(), tracks));
        } else {
            // No such group: the selector chooses
            selector.clearSelectionOverrides(rendererIndex);
        }
    }

    /**
     * Sets the chosen video quality levels and applies them to the video renderer, unless it is
     * disabled.
     *
     * @param levels the chosen levels
     */
    final void setVideoQualityLevels(List<DRMContent.VideoQualityLevel> levels) {
        videoQualityLevels = levels == null ? Collections.<DRMContent.VideoQualityLevel>emptyList()
                : new ArrayList<DRMContent.VideoQualityLevel>(levels);
        MappingTrackSelector.MappedTrackInfo trackInfo = selector.getCurrentMappedTrackInfo();
        if (trackInfo == null || trackInfo.length == 0 || selector.getRendererDisabled(0)) {
            return;
        }
        applyVideoQualityLevels(trackInfo.getTrackGroups(0), 0);
    }

    private void applyVideoQualityLevels(TrackGroupArray groups, int rendererIndex) {
        if (groups.length == 0) {
            return;
        }
        TrackGroup group = groups.get(0);
        int[] allowed = new int[group.length];
        int count = 0;
        for (int i = 0; i < group.length; i++) {
            if (isChosen(group.getFormat(i).bitrate)) {
                allowed[count++] = i;
            }
        }
        MappingTrackSelector.SelectionOverride current = selector.getSelectionOverride(rendererIndex, groups);
        if (count == 0 || count == group.length) {
            if (current != null) {
                selector.clearSelectionOverrides(rendererIndex);
            }
            return;
        }
        int[] tracks = new int[count];
        System.arraycopy(allowed, 0, tracks, 0, count);
        if (current != null && current.groupIndex == 0 && Arrays.equals(current.tracks, tracks)) {
            return;
        }
        selector.setSelectionOverride(rendererIndex, groups,
                new MappingTrackSelector.SelectionOverride(adaptiveTrackSelectionFactory, 0, tracks));
    }

    private boolean isChosen(int bitrate) {
        for (DRMContent.VideoQualityLevel level : videoQualityLevels) {
            if (level.mBitRate == bitrate && level.mBitRate != 0) {
                return true;
            }
        }
        return false;
    }
}
