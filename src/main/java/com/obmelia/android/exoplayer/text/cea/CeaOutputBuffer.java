package com.obmelia.android.exoplayer.text.cea;

import com.obmelia.android.exoplayer.text.SubtitleOutputBuffer;

/**
 * Calling release() hands this buffer back to the owning decoder instead of freeing it here.
 */
public final class CeaOutputBuffer extends SubtitleOutputBuffer {

  private final CeaDecoder owner;

  /**
   * @param owner The decoder that owns this buffer.
   */
  public CeaOutputBuffer(CeaDecoder owner) {
    this.owner = owner;
  }

  @Override
  public final void release() {
    owner.releaseOutputBuffer(this);
  }

}
