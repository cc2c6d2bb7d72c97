/* Stand-in for the ExoPlayer 2 engine's DefaultTrackSelector: only the members this project calls. */
package com.obmelia.android.exoplayer.trackselection;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;

/**
 * A default {@link TrackSelector}. Video: the first group, adaptively over all its tracks through
 * the factory (its first track when the group has one track or there is no factory). Audio and
 * metadata: the first track of the first group. Text: none unless overridden.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

  private final TrackSelection.Factory adaptiveTrackSelectionFactory;

  /**
   * @param adaptiveTrackSelectionFactory A factory for adaptive {@link TrackSelection}s, or null
   *     if the selector should not select adaptive tracks.
   */
  public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
  }

  @Override
  protected TrackSelection selectTrack(Renderer renderer, TrackGroupArray groups) {
    TrackGroup group = groups.get(0);
    switch (renderer.getTrackType()) {
      case C.TRACK_TYPE_VIDEO:
        if (adaptiveTrackSelectionFactory != null && group.length > 1) {
          return adaptiveTrackSelectionFactory.createTrackSelection(group, allTracks(group));
        }
        return new AdaptiveTrackSelection(group, new int[] {0}, null);
      case C.TRACK_TYPE_AUDIO:
      case C.TRACK_TYPE_METADATA:
        return new AdaptiveTrackSelection(group, new int[] {0}, null);
      default:
        return null;
    }
  }

}
