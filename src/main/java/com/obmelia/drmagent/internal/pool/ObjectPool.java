package com.obmelia.drmagent.internal.pool;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The ObjectPool is used to pool the referenced objects.
 *
 */
public abstract class ObjectPool<T> {

    /** Lock to secure the access to the object pool
     */ 
    private Lock lock = new ReentrantLock();

    /**
     * Name of the object pool
     */
    private final String name;

    /**
     * Flag denoting whether the object pool has been shutdown
     */
    private boolean shutdown = false;

    /**
     * Maximum number of objects to keep around in the inactive (re-usable) object list
     */
    private int maxInactiveObjects = 100;

    /**
     * List of actively re-used objects
     */
    private List<T> activeObjects;

    /**
     * List of inactive reusable objects
     */
    private List<T> inactiveObjects;

    /**
     * Constructor
     *
     * @param name The name of the object pool
     */
    protected ObjectPool(String name) {
        // Without an explicit limit, up to 100 released objects are kept for reuse.
        this.name = name;
        activeObjects = new LinkedList<T>();
        inactiveObjects = new LinkedList<T>();
    }

    /**
     * Constructor
     * 
     * @param name The name of the object pool
     * @param maxInactiveObjects Maximum number of objects to keep in the inactive object list
     */
    protected ObjectPool(String name, int maxInactiveObjects) {
        this.name = name;
        this.maxInactiveObjects = maxInactiveObjects;
        activeObjects = new LinkedList<T>();
        inactiveObjects = new LinkedList<T>();
    }


    /**
     * Create a new instance of the object
     *
     * @param parameter Parameters for creation of the object
     * @return The created object
     */
    protected abstract T create(Object parameter);

    /**
     * Reset the object to its initial state
     *
     * @param object    The object to reset
     * @param parameter Parameters for reset
     */
    protected void reset(T object, Object parameter) { }

    /**
     * Validate the object
     *
     * @param object    The object to validate
     * @param parameter Parameters for validation
     * @return true if the object is valid
     */
    protected boolean validate(T object, Object parameter) {
        return true;
    }

    /**
     * Free the object
     *
     * @param object The object to free
     */
    protected void freeObject(T object) { }

    /**
     * Get an object of type T from the inactive list if it is not empty, otherwise
     * create a new instance.
     *
     * @param parameter The parameter to use for validating the object
     * @return The object
     */
    public T acquireObject(Object parameter) {
        return acquireObjectInternal(parameter);
    }

    /**
     * This method is only exposed to internal use
     *
     * @param parameter The parameter to use for validating or creating the object
     * @return The object
     */
    private T acquireObjectInternal(Object parameter) {
        lock.lock();
        T result = null;
        try {
            // Every pool operation checks shutdown under the lock. Once releaseResources has run,
            // acquire and release throw INVALID_STATE until releaseInstance resets the flag.
            if (shutdown) {
                throw new DRMAgentException("Object pool is shutdown", DRMError.INVALID_STATE);
            }
            // The inactive list is scanned in order and each examined object is removed. An object
            // that fails validate is freed, not returned to the list. The first valid one is reset
            // with the same parameter and handed out.
            Iterator<T> iter = inactiveObjects.iterator();
            while (iter.hasNext()) {
                result = iter.next();
                iter.remove();
                if (validate(result, parameter)) {
                    reset(result, parameter);
                    break;
                } else {
                    freeObject(result);
                    result = null;
                }
            }
            if (result == null) {
                // Only reached when no pooled object passed validation; the parameter doubles as
                // the creation argument.
                result = create(parameter);
            }

            // Tracked as active so releaseObject can check that the object really came from this
            // pool.
            activeObjects.add(result);

            return result;
        } finally {
            lock.unlock();
        }
    }

    public int getNumActiveObjects() {
        return activeObjects.size();
    }

    public int getNumInActiveObjects() {
        return inactiveObjects.size();
    }
    
    /**
     * Get an object of type T from the inactive list if it is not empty, otherwise
     * create a new instance.
     *
     * @return The object
     */
    public T acquireObject() {
        return acquireObjectInternal(null);
    }

    /**
     * Release objects to the pool which allows them to be reused
     *
     * @param objects The list of objects to release
     */
    public void releaseObjects(List<T> objects) {
        // Stops at the first object that fails to release; objects earlier in the list stay
        // released.
        for (T object : objects) {
            releaseObject(object);
        }
    }

    /**
     * Release an object to the pool which allows it to be reused
     *
     * @param object The object to release
     */
    public void releaseObject(T object) {

        // Null is rejected before the lock is taken.
        AgentUtils.checkNotNull("object", object);

        lock.lock();
        try {
            if (shutdown) {
                throw new DRMAgentException("Object pool is shutdown", DRMError.INVALID_STATE);
            }

            // Matching is by identity, not equals. The object must appear in the active list
            // exactly once. A second occurrence throws after the first has already been removed.
            boolean found = false;
            Iterator<T> iter = activeObjects.iterator();
            while (iter.hasNext()) {
                T obj = iter.next();
                if (obj == object) {
                    if (!found) {
                        iter.remove();
                        found = true;
                    } else {
                        throw new DRMAgentException("Object to be released found twice in the active collection", DRMError.INVALID_STATE);
                    }
                }
            }
            if (!found) {
                throw new DRMAgentException("Object to be released does not exist in the active collection", DRMError.INVALID_STATE);
            }

            // Make sure the object is not already released
            found = false;
            // Guards against the same object being pooled twice, which would hand it to two
            // callers.
            for (T obj : inactiveObjects) {
                if (obj == object) {
                    found = true;
                    break;
                }
            }
            if (found) {
                throw new DRMAgentException("Object to be released already exists in the inactive collection", DRMError.INVALID_STATE);
            }

            // The inactive list is capped at maxInactiveObjects. With the default of 100, an
            // object released while 100 are already waiting is freed instead of kept.
            if (inactiveObjects.size() < maxInactiveObjects) {
                inactiveObjects.add(object);
            } else {
                freeObject(object);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clear resources held by the object pool
     */
    private void releaseResources() {
        activeObjects.isEmpty();

        lock.lock();
        try {
            // Runs at most once until shutdown is cleared. Objects still held by callers are freed
            // here too, and the active list is emptied.
            if (!shutdown) {
                shutdown = true;

                // Release the active objects
                Iterator<T> iter = activeObjects.iterator();
                while (iter.hasNext()) {
                    T obj = iter.next();
                    freeObject(obj);
                }
                activeObjects.clear();

                // Release the inactive objects
                iter = inactiveObjects.iterator();
                while (iter.hasNext()) {
                    T obj = iter.next();
                    freeObject(obj);
                }
                inactiveObjects.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Forces release of the resources held by the object pool and
     * renders the pool re-usable
     */
    final void releaseInstance() {
        // After everything is freed the pool accepts acquisitions again. Objects handed out
        // earlier are no longer tracked, so releasing them now throws "does not exist".
        releaseResources();
        lock.lock();
        try {
            shutdown = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get the bandwidth monitor object pool instance
     *
     * @return The bandwidth monitor object pool
     */
    static public BandwidthMonitorObjectPool getBandwidthMonitorObjectPool() {
        return BandwidthMonitorObjectPool.getInstance();
    }

    /**
     * Get the bandwidth segment average object pool
     *
     * @return The bandwidth segment average object pool
     */
    static public BandwidthSegmentAverageObjectPool getBandwidthSegmentAverageObjectPool() {
        return BandwidthSegmentAverageObjectPool.getInstance();
    }

    /**
     * Get the reference to the byte buffer object pool
     *
     * @return The object pool instance
     */
    static public ByteBufferObjectPool getByteBufferObjectPool() {
        return ByteBufferObjectPool.getInstance();
    }

    /**
     * Get the log entry object pool
     *
     * @return The object pool
     */
    static public DRMLogEntryObjectPool getDRMLogEntryObjectPool() { return DRMLogEntryObjectPool.getInstance(); }


    /**
     * Get the byte array object pool instance
     *
     * @return The object pool instance
     */
    static public ByteArrayObjectPool getByteArrayObjectPool() {
        return ByteArrayObjectPool.getInstance();
    }

    /**
     * Forces release of all object pool instances (creating a new instance is still possible though)
     */
    static public void releaseAllInstances() {
        // Statistics are dumped only when verbose logging is on. getInstance creates any pool that
        // does not yet exist just to dump it.
        if (DRMAgentLogger.isLoggableV()) {
            BandwidthMonitorObjectPool.getInstance().dumpStatistics();
            BandwidthMonitorStatisticsObjectPool.getInstance().dumpStatistics();
            BandwidthSegmentAverageObjectPool.getInstance().dumpStatistics();
            ByteBufferObjectPool.getInstance().dumpStatistics();
            ByteArrayObjectPool.getInstance().dumpStatistics();
            DRMLogEntryObjectPool.getInstance().dumpStatistics();
        }
        // Every pool is emptied and its singleton dropped; the byte buffer pool uses release for
        // this.
        BandwidthMonitorObjectPool.clearInstance();
        BandwidthMonitorStatisticsObjectPool.clearInstance();
        BandwidthSegmentAverageObjectPool.clearInstance();
        ByteBufferObjectPool.release();
        ByteArrayObjectPool.clearInstance();
        DRMLogEntryObjectPool.clearInstance();
    }

    /**  
     * Dump statistics
     */
    void dumpStatistics() {
        new StringBuilder("Dumping object pool statistics for ").append(this.getClass().getName());
        new StringBuilder("  Active:    ").append(activeObjects.size());
        new StringBuilder("  In-Active: ").append(inactiveObjects.size());
    }

}
