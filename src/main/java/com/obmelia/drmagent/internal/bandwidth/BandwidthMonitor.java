package com.obmelia.drmagent.internal.bandwidth;

/**
 * Measures the throughput of transfers: bytes moved over the time spent moving them. Pooled by
 * BandwidthMonitorObjectPool, which resets a monitor before handing it out again.
 */
public final class BandwidthMonitor {

    private long bytes;
    private long durationMillis;

    /**
     * Forgets everything measured so far.
     */
    public void reset() {
        bytes = 0;
        durationMillis = 0;
    }
}
