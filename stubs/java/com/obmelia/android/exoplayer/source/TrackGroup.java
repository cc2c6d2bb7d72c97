/* Stand-in for the ExoPlayer 2 engine's TrackGroup: only the members this project uses. */
package com.obmelia.android.exoplayer.source;

import com.obmelia.android.exoplayer.Format;

import java.util.Arrays;

/**
 * Defines a group of tracks exposed by a media source, each with its {@link Format}.
 */
public final class TrackGroup {

  /** The number of tracks in the group. */
  public final int length;

  private final Format[] formats;

  public TrackGroup(Format... formats) {
    this.formats = formats;
    this.length = formats.length;
  }

  /** Returns the format of the track at a given index. */
  public Format getFormat(int index) {
    return formats[index];
  }

  /** Returns the index of the track with the given format in the group, or -1. */
  public int indexOf(Format format) {
    for (int i = 0; i < formats.length; i++) {
      if (format == formats[i]) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int hashCode() {
    return 527 + Arrays.hashCode(formats);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    TrackGroup other = (TrackGroup) obj;
    return Arrays.equals(formats, other.formats);
  }

}
