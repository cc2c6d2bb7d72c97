/* Stand-in for the ExoPlayer 2 engine's VideoRendererEventListener: only the members this project implements. */
package com.obmelia.android.exoplayer.video;

import android.view.Surface;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.decoder.DecoderCounters;

/**
 * Listener of video renderer events.
 */
public interface VideoRendererEventListener {

  /** Called when the renderer is enabled. */
  void onVideoEnabled(DecoderCounters counters);

  /** Called when a decoder is created. */
  void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
      long initializationDurationMs);

  /** Called when the format of the media being consumed by the renderer changes. */
  void onVideoInputFormatChanged(Format format);

  /** Called to report the number of frames dropped by the renderer. */
  void onDroppedFrames(int count, long elapsedMs);

  /** Called each time there is a change in the size of the video being rendered. */
  void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
      float pixelWidthHeightRatio);

  /** Called when a frame is rendered for the first time since setting the surface. */
  void onRenderedFirstFrame(Surface surface);

  /** Called when the renderer is disabled. */
  void onVideoDisabled(DecoderCounters counters);

}
