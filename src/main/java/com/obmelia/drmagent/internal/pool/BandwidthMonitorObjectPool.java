package com.obmelia.drmagent.internal.pool;

import com.obmelia.drmagent.internal.bandwidth.BandwidthMonitor;

/**
 * Represents an object pool for bandwidth monitors.
 *
 */
public final class BandwidthMonitorObjectPool extends ObjectPool {

    /**
     * Singleton instance
     */
    private static BandwidthMonitorObjectPool instance = null;

    /**
     * By default, clone is not allowed for the class.
     *
     * @throws java.lang.CloneNotSupportedException
     *
     */
    protected final Object clone() throws CloneNotSupportedException {
        // Cloning is blocked so the singleton cannot be copied.
        throw new CloneNotSupportedException("Clone is not allowed");
    }

    /**
     * Create a new bandwidth monitor instance
     *
     * @param ignored
     * @return The created monitor
     * @see com.obmelia.drmagent.internal.pool.ObjectPool#create(Object)
     */
    @Override
    protected final Object create(Object ignored) {
        // The parameter is ignored. Because default validation always passes, a reused monitor
        // always goes through reset first and starts out like a new one.
        return new BandwidthMonitor();
    }

    /**
     * Clear the state of the bandwidth monitor
     *
     * @param monitor
     * @see com.obmelia.drmagent.internal.pool.ObjectPool#reset(Object, Object)
     */
    @Override
    protected final void reset(Object monitor, Object ignored) {
        ((BandwidthMonitor)monitor).reset();
    }

    /**
     * Create a new bandwidth monitor object pool
     */
    private BandwidthMonitorObjectPool() {
        super(BandwidthMonitorObjectPool.class.getSimpleName());
    }

    /**
     * Clear the instance
     */
    static synchronized void clearInstance() {
        // Frees all monitors and drops the singleton. Monitors handed out earlier must not be
        // released to the new instance, which does not track them.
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
    static synchronized BandwidthMonitorObjectPool getInstance() {
        // Created lazily under the class lock, so concurrent callers get the same instance.
        if (instance == null) {
            instance = new BandwidthMonitorObjectPool();
        }
        return instance;
    }

}
