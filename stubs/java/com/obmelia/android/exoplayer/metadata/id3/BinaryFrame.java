/* Stand-in for the ExoPlayer 2 engine's BinaryFrame: only the members this project uses. */
package com.obmelia.android.exoplayer.metadata.id3;

/**
 * Binary ID3 frame: any frame without a dedicated class.
 */
public final class BinaryFrame extends Id3Frame {

  public final byte[] data;

  public BinaryFrame(String id, byte[] data) {
    super(id);
    this.data = data;
  }

}
