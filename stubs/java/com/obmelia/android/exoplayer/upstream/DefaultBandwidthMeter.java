/* Stand-in for the ExoPlayer 2 engine's DefaultBandwidthMeter: only the members this project uses. */
package com.obmelia.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Estimates bandwidth by listening to data transfers. The estimate is the throughput over the
 * most recent samples (a sample is taken at the end of each transfer), and each sample is
 * reported to the listener on the given handler.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

  /** The number of recent samples the estimate is taken over. */
  private static final int MAX_SAMPLES = 20;

  private final Handler eventHandler;
  private final EventListener eventListener;
  private final ArrayDeque<long[]> samples;

  private int streamCount;
  private long sampleStartTimeMs;
  private long sampleBytesTransferred;
  private long windowBytes;
  private long windowElapsedMs;
  private long bitrateEstimate;

  public DefaultBandwidthMeter() {
    this(null, null);
  }

  /**
   * @param eventHandler A handler for events. May be null if no listener is given.
   * @param eventListener A listener of events. May be null.
   */
  public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.samples = new ArrayDeque<>();
    this.bitrateEstimate = NO_ESTIMATE;
  }

  @Override
  public synchronized long getBitrateEstimate() {
    return bitrateEstimate;
  }

  @Override
  public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
    if (streamCount == 0) {
      sampleStartTimeMs = SystemClock.elapsedRealtime();
    }
    streamCount++;
  }

  @Override
  public synchronized void onBytesTransferred(Object source, int bytes) {
    sampleBytesTransferred += bytes;
  }

  @Override
  public synchronized void onTransferEnd(Object source) {
    if (streamCount <= 0) {
      return;
    }
    long nowMs = SystemClock.elapsedRealtime();
    int sampleElapsedTimeMs = (int) (nowMs - sampleStartTimeMs);
    if (sampleElapsedTimeMs > 0) {
      long bytes = sampleBytesTransferred;
      samples.addLast(new long[] {bytes, sampleElapsedTimeMs});
      windowBytes += bytes;
      windowElapsedMs += sampleElapsedTimeMs;
      if (samples.size() > MAX_SAMPLES) {
        long[] oldest = samples.removeFirst();
        windowBytes -= oldest[0];
        windowElapsedMs -= oldest[1];
      }
      bitrateEstimate = windowElapsedMs > 0 ? windowBytes * 8000 / windowElapsedMs : NO_ESTIMATE;
      notifyBandwidthSample(sampleElapsedTimeMs, bytes, bitrateEstimate);
      sampleStartTimeMs = nowMs;
      sampleBytesTransferred = 0;
    }
    streamCount--;
  }

  private void notifyBandwidthSample(final int elapsedMs, final long bytes, final long bitrate) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
        }
      });
    }
  }

}
