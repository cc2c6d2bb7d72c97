package com.obmelia.drmagent.internal.bandwidth;

/**
 * Average throughput over the segments of one stream. Pooled by BandwidthSegmentAverageObjectPool.
 */
public final class BandwidthSegmentAverage {
}
