/* Stand-in for the ExoPlayer 2 engine's MetadataRenderer: a plain renderer that reads no metadata. */
package com.obmelia.android.exoplayer.metadata;

import android.os.Looper;

import com.obmelia.android.exoplayer.BaseRenderer;
import com.obmelia.android.exoplayer.C;

/**
 * A renderer for metadata. No media is read, so it never calls its output.
 */
public final class MetadataRenderer extends BaseRenderer {

  /** Receives output from a {@link MetadataRenderer}. */
  public interface Output {

    /** Called when there is metadata associated with current playback time. */
    void onMetadata(Metadata metadata);

  }

  /**
   * @param output The output.
   * @param outputLooper The looper on which the output is called.
   */
  public MetadataRenderer(Output output, Looper outputLooper) {
    super(C.TRACK_TYPE_METADATA);
  }

}
