/* Stand-in for the ExoPlayer 2 engine's PrivFrame: only the members this project uses. */
package com.obmelia.android.exoplayer.metadata.id3;

/**
 * PRIV (Private) ID3 frame.
 */
public final class PrivFrame extends Id3Frame {

  public final String owner;
  public final byte[] privateData;

  public PrivFrame(String owner, byte[] privateData) {
    super("PRIV");
    this.owner = owner;
    this.privateData = privateData;
  }

}
