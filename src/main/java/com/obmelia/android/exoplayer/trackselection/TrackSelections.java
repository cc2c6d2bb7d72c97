package com.obmelia.android.exoplayer.trackselection;

import java.util.Arrays;

/**
 * An array of {@link TrackSelection} (one for each set of {@link TrackGroup}s) with an associated info object.
 *
 * @param <T>
 *            The type of the info object that the {@link TrackSelection}s are associated with.
 */
public final class TrackSelections<T> {

	/** The associated info object. */
	public final T info;
	/** The number of selections in the array. */
	public final int length;

	private final TrackSelection[] trackSelections;

	private int hashCode;

	/**
	 * @param info
	 *            The associated info object.
	 * @param trackSelections
	 *            An array of {@link TrackSelection}, one for each set of {@link TrackGroup}s.
	 */
	public TrackSelections(T info, TrackSelection... trackSelections) {
		this.info = info;
		// The varargs array is kept as given, not copied, so later writes by the caller to that
		// array show through here; getAll hands out a clone instead.
		this.trackSelections = trackSelections;
		this.length = trackSelections.length;
	}

	/**
	 * Returns the {@link TrackSelection} at a given index in the array.
	 * 
	 * @param index
	 *            The index in the array.
	 * @return The selection.
	 */
	public TrackSelection get(int index) {
		return trackSelections[index];
	}

	/** Returns a copy of the array of {@link TrackSelection}s. */
	public TrackSelection[] getAll() {
		return trackSelections.clone();
	}

	@Override
	public int hashCode() {
		// Zero marks "not yet computed", so a hash that really is zero is recomputed on every
		// call.
		if (hashCode == 0) {
			hashCode = 31 * 17 + Arrays.hashCode(trackSelections);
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
		TrackSelections<?> other = (TrackSelections<?>) obj;
		// Equality ignores info and compares the selections element by element, matching hashCode,
		// which also uses only the array.
		return Arrays.equals(trackSelections, other.trackSelections);
	}

}
