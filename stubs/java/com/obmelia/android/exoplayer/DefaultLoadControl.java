/* Stand-in for the ExoPlayer 2 engine's DefaultLoadControl: only the constructor this project calls. */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.upstream.DefaultAllocator;

/**
 * The default {@link LoadControl}.
 */
public final class DefaultLoadControl implements LoadControl {

  /**
   * @param allocator The allocator used by the loader.
   * @param minBufferMs The minimum duration of media the player tries to keep buffered.
   * @param maxBufferMs The maximum duration of media the player tries to keep buffered.
   * @param bufferForPlaybackMs The duration buffered before playback starts or resumes after a
   *     seek.
   * @param bufferForPlaybackAfterRebufferMs The duration buffered before playback resumes after a
   *     rebuffer.
   */
  public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
      long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
  }

}
