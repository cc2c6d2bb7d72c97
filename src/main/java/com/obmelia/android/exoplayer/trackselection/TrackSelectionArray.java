package com.obmelia.android.exoplayer.trackselection;

import java.util.Arrays;

/**
 * A collection of {@link TrackSelection}s.
 */
public final class TrackSelectionArray {

  /**
   * The number of selections in the array. May be zero.
   */
  public final int length;

  /**
   * Kept as passed in. Callers must not change the array afterwards, because equals and the cached
   * hash read it directly.
   */
  private final TrackSelection[] trackSelections;

  // Lazily initialized hashcode.
  private int hashCode;

  /**
   * @param trackSelections The selections in the array. May be empty, but must not be null.
   */
  public TrackSelectionArray(TrackSelection... trackSelections) {
    this.trackSelections = trackSelections;
    this.length = trackSelections.length;
  }

  /**
   * Gets the selection at the specified index.
   *
   * @param index The index of the selection.
   * @return The selection.
   */
  public TrackSelection get(int index) {
    return trackSelections[index];
  }

  /**
   * Returns a copy of the array containing all of the track selections.
   *
   * @return A copy of the array containing all of the track selections.
   */
  public TrackSelection[] getAll() {
    // A copy is returned, so callers cannot change this instance's contents.
    return trackSelections.clone();
  }

  @Override
  public int hashCode() {
    // Zero means "not yet computed". A computed hash of zero is simply recomputed on each call.
    // Example: an empty array gives 31 * 17 + 1 = 528.
    if (hashCode == 0) {
      int result = 17;
      result = 31 * result + Arrays.hashCode(trackSelections);
      hashCode = result;
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    TrackSelectionArray other = (TrackSelectionArray) obj;
    // Element-wise comparison, so order matters. Only an instance of exactly this class can be
    // equal.
    return Arrays.equals(trackSelections, other.trackSelections);
  }

}
