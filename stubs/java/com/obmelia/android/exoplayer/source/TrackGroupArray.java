/* Stand-in for the ExoPlayer 2 engine's TrackGroupArray: only the members this project uses. */
package com.obmelia.android.exoplayer.source;

import java.util.Arrays;

/**
 * An array of {@link TrackGroup}s exposed by a media source.
 */
public final class TrackGroupArray {

  /** The empty array. */
  public static final TrackGroupArray EMPTY = new TrackGroupArray();

  /** The number of groups in the array. */
  public final int length;

  private final TrackGroup[] trackGroups;

  public TrackGroupArray(TrackGroup... trackGroups) {
    this.trackGroups = trackGroups;
    this.length = trackGroups.length;
  }

  /** Returns the group at a given index. */
  public TrackGroup get(int index) {
    return trackGroups[index];
  }

  /** Returns the index of a group within the array, or -1. */
  public int indexOf(TrackGroup group) {
    for (int i = 0; i < length; i++) {
      if (trackGroups[i] == group) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(trackGroups);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    TrackGroupArray other = (TrackGroupArray) obj;
    return Arrays.equals(trackGroups, other.trackGroups);
  }

}
