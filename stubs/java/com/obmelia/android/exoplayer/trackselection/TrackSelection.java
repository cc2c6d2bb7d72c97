/* Stand-in for the ExoPlayer 2 engine's TrackSelection: only the members this project uses. */
package com.obmelia.android.exoplayer.trackselection;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.source.TrackGroup;

/**
 * A track selection consisting of a static subset of selected tracks belonging to a
 * {@link TrackGroup}, and a possibly varying individual selected track from the subset.
 */
public interface TrackSelection {

  /** Factory for {@link TrackSelection} instances. */
  interface Factory {

    /**
     * Creates a new selection.
     *
     * @param group The {@link TrackGroup}. Must not be null.
     * @param tracks The indices of the selected tracks within the {@link TrackGroup}.
     */
    TrackSelection createTrackSelection(TrackGroup group, int... tracks);

  }

  /** Returns the {@link TrackGroup} to which the selected tracks belong. */
  TrackGroup getTrackGroup();

  /** Returns the number of tracks in the selection. */
  int length();

  /** Returns the format of the track at a given index in the selection. */
  Format getFormat(int index);

  /** Returns the index in the track group of the track at a given index in the selection. */
  int getIndexInTrackGroup(int index);

  /** Returns the {@link Format} of the individual selected track. */
  Format getSelectedFormat();

  /** Returns the index of the selected track. */
  int getSelectedIndex();

  /** Returns the reason for the current track selection. */
  int getSelectionReason();

  /** Returns optional data associated with the current track selection. */
  Object getSelectionData();

  /**
   * Updates the selected track.
   *
   * @param bufferedDurationUs The duration of media currently buffered in microseconds.
   */
  void updateSelectedTrack(long bufferedDurationUs);

}
