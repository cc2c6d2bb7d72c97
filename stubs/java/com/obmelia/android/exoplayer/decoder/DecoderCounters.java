/* Stand-in for the ExoPlayer 2 engine's DecoderCounters: only the members this project uses. */
package com.obmelia.android.exoplayer.decoder;

/**
 * Maintains decoder event counts. The stand-in renderers decode nothing, so the counts stay as
 * they are.
 */
public final class DecoderCounters {

  /** The number of times the decoder has been initialized. */
  public int decoderInitCount;
  /** The number of times the decoder has been released. */
  public int decoderReleaseCount;
  /** The number of queued input buffers. */
  public int inputBufferCount;
  /** The number of rendered output buffers. */
  public int renderedOutputBufferCount;
  /** The number of skipped output buffers. */
  public int skippedOutputBufferCount;
  /** The number of dropped output buffers. */
  public int droppedOutputBufferCount;
  /** The maximum number of dropped output buffers without an interleaving rendered buffer. */
  public int maxConsecutiveDroppedOutputBufferCount;

  /**
   * Should be called to ensure counter values are made visible across threads. The playback
   * thread should call this method after updating the counter values. Any other thread should
   * call this method before reading the counters.
   */
  public synchronized void ensureUpdated() {
    // Do nothing. The use of synchronized ensures a memory barrier should another thread also
    // call this method.
  }

}
