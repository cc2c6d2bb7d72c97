package com.obmelia.android.exoplayer.upstream;

/**
 * Provides estimates of the currently available bandwidth.
 */
public interface BandwidthMeter {

  /**
   * A listener of {@link BandwidthMeter} events.
   */
  interface EventListener {
    /**
     * Invoked periodically when the bandwidth meter collects bandwidth samples.
     *
     * @param elapsedMs The time taken to transfer the amount of bytes recorded, in milliseconds.
     * @param bytes The number of bytes recorded.
     * @param bitrateEstimate The bitrate estimate.
     */
    void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

  }

  /**
   * Value returned by {@link #getBitrateEstimate()} when no estimate is available.
   */
  long NO_ESTIMATE = -1;

  /**
   * Returns the estimated bitrate.
   *
   * @return The estimated bitrate in bits/sec, or {@link #NO_ESTIMATE} if no estimate is
   *     available.
   */
  long getBitrateEstimate();
}
