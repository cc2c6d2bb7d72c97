/* Stand-in for the ExoPlayer 2 engine's CeaDecoder: only the members this project calls. */
package com.obmelia.android.exoplayer.text.cea;

import java.util.ArrayDeque;

/**
 * Base class for CEA closed-caption decoders: here only the pool of output buffers.
 */
public abstract class CeaDecoder {

  private final ArrayDeque<CeaOutputBuffer> availableOutputBuffers = new ArrayDeque<>();

  /** Returns an output buffer to the pool. */
  protected void releaseOutputBuffer(CeaOutputBuffer outputBuffer) {
    availableOutputBuffers.add(outputBuffer);
  }

}
