package com.obmelia.drmagent.internal.pool;

import com.obmelia.drmagent.internal.bandwidth.BandwidthSegmentAverage;

/**
 * This class represents a pool of BandwidthSegmentAverage objects.
 *
 */
public final class BandwidthSegmentAverageObjectPool extends ObjectPool {

    /**
     * Singleton instance
     */
    private static BandwidthSegmentAverageObjectPool instance = null;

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
     * Create a new bandwidth instance
     *
     * @param ignored
     * @return The created segment average object
     * @see com.obmelia.drmagent.internal.pool.ObjectPool#create(Object)
     */
    @Override
    protected final Object create(Object ignored) {
        // The parameter is ignored. There is no reset override, so a reused average keeps the
        // values from its previous use.
        return new BandwidthSegmentAverage();
    }

    /**
     * Create a new bandwidth segment average object pool
     */
    private BandwidthSegmentAverageObjectPool() {
        super(BandwidthSegmentAverageObjectPool.class.getSimpleName());
    }

    /**
     * Clear the instance
     */
    static synchronized void clearInstance() {
        // Frees all pooled averages and drops the singleton; the next getInstance starts empty.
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
    static synchronized BandwidthSegmentAverageObjectPool getInstance() {
        // Created lazily under the class lock, so concurrent callers share one instance.
        if (instance == null) {
            instance = new BandwidthSegmentAverageObjectPool();
        }
        return instance;
    }

}
