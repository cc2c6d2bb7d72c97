/* Stand-in for the ExoPlayer 2 engine's GeobFrame: only the members this project uses. */
package com.obmelia.android.exoplayer.metadata.id3;

/**
 * GEOB (General Encapsulated Object) ID3 frame.
 */
public final class GeobFrame extends Id3Frame {

  public final String mimeType;
  public final String filename;
  public final String description;
  public final byte[] data;

  public GeobFrame(String mimeType, String filename, String description, byte[] data) {
    super("GEOB");
    this.mimeType = mimeType;
    this.filename = filename;
    this.description = description;
    this.data = data;
  }

}
