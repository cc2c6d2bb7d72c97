/* Stand-in for the ExoPlayer 2 engine's AudioRendererEventListener: only the members this project implements. */
package com.obmelia.android.exoplayer.audio;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.decoder.DecoderCounters;

/**
 * Listener of audio renderer events.
 */
public interface AudioRendererEventListener {

  /** Called when the renderer is enabled. */
  void onAudioEnabled(DecoderCounters counters);

  /** Called when the audio session id is set. */
  void onAudioSessionId(int audioSessionId);

  /** Called when a decoder is created. */
  void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs,
      long initializationDurationMs);

  /** Called when the format of the media being consumed by the renderer changes. */
  void onAudioInputFormatChanged(Format format);

  /** Called when an audio track underrun occurs. */
  void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

  /** Called when the renderer is disabled. */
  void onAudioDisabled(DecoderCounters counters);

}
