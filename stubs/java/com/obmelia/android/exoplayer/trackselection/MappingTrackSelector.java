/* Stand-in for the ExoPlayer 2 engine's MappingTrackSelector: only the members this project calls. */
package com.obmelia.android.exoplayer.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for track selectors that map the track groups to the renderers. A renderer can be
 * disabled, or given a selection override for a set of track groups; other renderers get the
 * subclass's choice. Each change asks the player to select again.
 */
public abstract class MappingTrackSelector extends TrackSelector {

  /**
   * A track selection override: a group and some of its tracks.
   */
  public static final class SelectionOverride {

    public final TrackSelection.Factory factory;
    public final int groupIndex;
    public final int[] tracks;
    public final int length;

    /**
     * @param factory A factory to create the selection.
     * @param groupIndex The overriding group index.
     * @param tracks The overriding track indices within the group.
     */
    public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
      this.factory = factory;
      this.groupIndex = groupIndex;
      this.tracks = tracks;
      this.length = tracks.length;
    }

    /** Creates a selection of the override's tracks in the given groups. */
    public TrackSelection createTrackSelection(TrackGroupArray groups) {
      return factory.createTrackSelection(groups.get(groupIndex), tracks);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof SelectionOverride)) {
        return false;
      }
      SelectionOverride other = (SelectionOverride) obj;
      return factory == other.factory && groupIndex == other.groupIndex
          && Arrays.equals(tracks, other.tracks);
    }

    @Override
    public int hashCode() {
      return 31 * groupIndex + Arrays.hashCode(tracks);
    }

  }

  /**
   * The track groups mapped to each renderer by the last selection.
   */
  public static final class MappedTrackInfo {

    /** The number of renderers. */
    public final int length;

    private final TrackGroupArray[] trackGroups;

    /* package */ MappedTrackInfo(TrackGroupArray[] trackGroups) {
      this.trackGroups = trackGroups;
      this.length = trackGroups.length;
    }

    /** Returns the track groups mapped to a renderer. */
    public TrackGroupArray getTrackGroups(int rendererIndex) {
      return trackGroups[rendererIndex];
    }

  }

  private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides =
      new SparseArray<>();
  private final SparseBooleanArray rendererDisabledFlags = new SparseBooleanArray();
  private MappedTrackInfo currentMappedTrackInfo;

  /**
   * Sets whether the renderer at the specified index is disabled.
   *
   * @param rendererIndex The renderer index.
   * @param disabled Whether the renderer is disabled.
   */
  public final void setRendererDisabled(int rendererIndex, boolean disabled) {
    synchronized (this) {
      if (rendererDisabledFlags.get(rendererIndex) == disabled) {
        return;
      }
      rendererDisabledFlags.put(rendererIndex, disabled);
    }
    invalidate();
  }

  /** Returns whether the renderer at the specified index is disabled. */
  public final synchronized boolean getRendererDisabled(int rendererIndex) {
    return rendererDisabledFlags.get(rendererIndex);
  }

  /**
   * Overrides the selection of a renderer while it is offered the given track groups.
   *
   * @param rendererIndex The renderer index.
   * @param groups The track groups the override applies to.
   * @param override The override.
   */
  public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups,
      SelectionOverride override) {
    synchronized (this) {
      Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
      if (overrides == null) {
        overrides = new HashMap<>();
        selectionOverrides.put(rendererIndex, overrides);
      }
      if (override.equals(overrides.get(groups))) {
        return;
      }
      overrides.put(groups, override);
    }
    invalidate();
  }

  /** Returns the override of a renderer for the given track groups, or null. */
  public final synchronized SelectionOverride getSelectionOverride(int rendererIndex,
      TrackGroupArray groups) {
    Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
    return overrides != null ? overrides.get(groups) : null;
  }

  /** Clears every override of a renderer. */
  public final void clearSelectionOverrides(int rendererIndex) {
    synchronized (this) {
      Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
      if (overrides == null || overrides.isEmpty()) {
        return;
      }
      selectionOverrides.remove(rendererIndex);
    }
    invalidate();
  }

  /** Returns the mapping made by the last selection, or null before the first. */
  public final synchronized MappedTrackInfo getCurrentMappedTrackInfo() {
    return currentMappedTrackInfo;
  }

  @Override
  public final TrackSelection[] selectTracks(Renderer[] renderers,
      TrackGroupArray[] rendererTrackGroups) {
    TrackSelection[] selections = new TrackSelection[renderers.length];
    synchronized (this) {
      currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups);
      for (int i = 0; i < renderers.length; i++) {
        TrackGroupArray groups = rendererTrackGroups[i];
        if (rendererDisabledFlags.get(i) || groups.length == 0) {
          continue;
        }
        SelectionOverride override = getSelectionOverride(i, groups);
        if (override != null && override.groupIndex < groups.length) {
          selections[i] = override.createTrackSelection(groups);
        } else {
          selections[i] = selectTrack(renderers[i], groups);
        }
      }
    }
    return selections;
  }

  /**
   * Chooses the selection of a renderer that is neither disabled nor overridden.
   *
   * @param renderer The renderer.
   * @param groups The track groups available to it (not empty).
   * @return The selection, or null for none.
   */
  protected abstract TrackSelection selectTrack(Renderer renderer, TrackGroupArray groups);

  /** Returns the indices 0 to length - 1 of a group's tracks. */
  protected static int[] allTracks(TrackGroup group) {
    int[] tracks = new int[group.length];
    for (int i = 0; i < tracks.length; i++) {
      tracks[i] = i;
    }
    return tracks;
  }

}
