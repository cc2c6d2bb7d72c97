/* Stand-in for the ExoPlayer 2 engine's ApicFrame: only the members this project uses. */
package com.obmelia.android.exoplayer.metadata.id3;

/**
 * APIC (attached picture) ID3 frame.
 */
public final class ApicFrame extends Id3Frame {

  public final String mimeType;
  public final String description;
  public final int pictureType;
  public final byte[] pictureData;

  public ApicFrame(String mimeType, String description, int pictureType, byte[] pictureData) {
    super("APIC");
    this.mimeType = mimeType;
    this.description = description;
    this.pictureType = pictureType;
    this.pictureData = pictureData;
  }

}
