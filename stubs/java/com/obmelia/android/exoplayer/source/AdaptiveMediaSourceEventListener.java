/* Stand-in for the ExoPlayer 2 engine's AdaptiveMediaSourceEventListener: only the members this project implements. */
package com.obmelia.android.exoplayer.source;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/**
 * Interface for callbacks to be notified of adaptive media source events.
 */
public interface AdaptiveMediaSourceEventListener {

  /** Called when a load begins. */
  void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
      int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
      long mediaEndTimeMs, long elapsedRealtimeMs);

  /** Called when a load ends. */
  void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
      int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
      long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

  /** Called when a load is canceled. */
  void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
      int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
      long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

  /** Called when a load error occurs. */
  void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
      int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
      long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
      IOException error, boolean wasCanceled);

  /** Called when data is removed from the back of a media buffer. */
  void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs);

  /** Called when a downstream format change occurs. */
  void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason,
      Object trackSelectionData, long mediaTimeMs);

}
