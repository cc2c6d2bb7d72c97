package com.obmelia.drmagent.internal.bandwidth;

/**
 * Figures gathered from a BandwidthMonitor. Pooled by BandwidthMonitorStatisticsObjectPool.
 */
public final class BandwidthMonitorStatistics {
}
