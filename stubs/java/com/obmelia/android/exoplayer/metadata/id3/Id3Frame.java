/* Stand-in for the ExoPlayer 2 engine's Id3Frame: only the members this project uses. */
package com.obmelia.android.exoplayer.metadata.id3;

import com.obmelia.android.exoplayer.metadata.Metadata;

/**
 * Base class for ID3 frames.
 */
public abstract class Id3Frame implements Metadata.Entry {

  /** The frame ID. */
  public final String id;

  public Id3Frame(String id) {
    this.id = id;
  }

}
