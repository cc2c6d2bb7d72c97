package com.obmelia.drmagent.internal.pool;

import com.obmelia.drmagent.internal.bandwidth.BandwidthMonitorStatistics;

/**
 * Represents an object pool for bandwidth monitor statistics.
 *
 */
public final class BandwidthMonitorStatisticsObjectPool extends ObjectPool {

    /**
     * Singleton instance
     */
    private static BandwidthMonitorStatisticsObjectPool instance = null;

    /**
     * By default, clone is not allowed for the class.
     *
     * @throws java.lang.CloneNotSupportedException
     *
     */
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }

    /**
     * Create a new bandwidth monitor statistics instance
     *
     * @param ignored
     * @return The created statistics object
     * @see ObjectPool#create(Object)
     */
    @Override
    protected final Object create(Object ignored) {
        // The parameter is ignored. There is no reset override, so a reused statistics object
        // keeps whatever state its previous user left.
        return new BandwidthMonitorStatistics();
    }

    /**
     * Create a new bandwidth monitor statistics object pool
     */
    private BandwidthMonitorStatisticsObjectPool() {
        super(BandwidthMonitorStatisticsObjectPool.class.getSimpleName());
    }

    /**
     * Clear the instance
     */
    static synchronized void clearInstance() {
        // Frees all pooled statistics objects and drops the singleton; the next getInstance starts
        // empty.
        if (instance != null) {
            instance.releaseInstance();
            instance = null;
        }
    }

    /**
     * Get the pool instance
     *
     * @return The pool instance
     */
    static synchronized BandwidthMonitorStatisticsObjectPool getInstance() {
        // Created lazily under the class lock, so concurrent callers share one instance.
        if (instance == null) {
            instance = new BandwidthMonitorStatisticsObjectPool();
        }
        return instance;
    }

}
