package com.obmelia.drmagent.internal.pool;

import com.obmelia.drmagent.DRMLogCallback;

/**
 * Pool for DRMLogEntry
 */
public final class DRMLogEntryObjectPool extends ObjectPool {
    /**
     * Singleton instance
     */
    private static DRMLogEntryObjectPool instance = null;

    /**
     * Create a new instance
     * @param ignored
     * @return The created log entry
     */
    @Override
    protected final Object create(Object ignored) {
        // The parameter is ignored. There is no reset override, so a reused entry keeps its
        // previous fields until the caller overwrites them.
        return new DRMLogCallback.DRMLogEntry();
    }

    /**
     * Create a new log entry object pool
     */
    protected DRMLogEntryObjectPool() {
        // The constructor is reachable within the package, so getInstance is not the only way to
        // create this pool.
        super(DRMLogEntryObjectPool.class.getSimpleName());
    }

    /**
     * Clear the instance
     */
    static synchronized void clearInstance() {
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
    static synchronized DRMLogEntryObjectPool getInstance() {
        // Created lazily under the class lock, so concurrent callers share one instance.
        if (instance == null) {
            instance = new DRMLogEntryObjectPool();
        }
        return instance;
    }
}
