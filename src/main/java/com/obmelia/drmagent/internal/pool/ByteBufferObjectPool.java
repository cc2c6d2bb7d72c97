package com.obmelia.drmagent.internal.pool;

import com.obmelia.drmagent.internal.DRMAgentNativeBridge;

import java.nio.ByteBuffer;

/**
 * The byte buffer is used to pool buffers.
 *
 */
public class ByteBufferObjectPool extends ObjectPool<ByteBuffer> {

    /** Singleton instance of the pool */
    private static ByteBufferObjectPool instance = null;

    /** Default capacity **/
    public static int defaultCapacity = 1024000;

    /**
     * Constructor
     */
    private ByteBufferObjectPool() {
        super(ByteBufferObjectPool.class.getSimpleName());
    }

    /**
     * Release resources ( buffers )
     */
    static synchronized void release() {
        if (instance != null) {
            instance.releaseInstance();
            instance = null;
        }
    }

    /**
     * Get the singleton instance of the pool
     *
     * @return The pool instance
     */
    static synchronized ByteBufferObjectPool getInstance() {
        if (instance == null) {
            instance = new ByteBufferObjectPool();
        }
        return instance;
    }

    /**
     * Create a new byte buffer of the given size
     *
     * @param parameter The minimum size of the buffer (Integer), or null for the default capacity
     * @return The created buffer
     */
    @Override
    protected ByteBuffer create(Object parameter) {
        // The size is never below defaultCapacity: a request for 4096 gives 1024000 bytes, and a
        // request for 2000000 gives 2000000. The buffer is allocated through the native bridge, so
        // freeObject must release it the same way.
        int size = (parameter == null) ? defaultCapacity : Math.max((Integer) parameter, defaultCapacity);
        return DRMAgentNativeBridge.createByteBuffer(size);
    }

    /**
     * Release the buffer
     *
     * @param object    The buffer to free
     */
    @Override
    public void freeObject(ByteBuffer object) {
        DRMAgentNativeBridge.releaseByteBuffer(object);
    }

    /**
     * Cloning is not allowed
     *
     * @return nothing
     * @throws CloneNotSupportedException
     */
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }

    /**
     * Validate the buffer
     *
     * @param object The buffer to validate
     * @param parameter The buffer size to validate for
     *
     * @return true if the buffer size is correct, otherwise false
     */
    @Override
    public boolean validate(ByteBuffer object, Object parameter) {
        // Any pooled buffer at least as large as the requested size is reusable. A null parameter
        // means defaultCapacity.
        return (object != null) &&
                object.capacity() >= (parameter != null ? (Integer)parameter : defaultCapacity);
    }

    /**
     * Reset the given buffer of the expected size
     *
     * @param buffer    The buffer to reset
     * @param p         The expected buffer size
     */
    @Override
    protected void reset(ByteBuffer buffer, Object p) {
        // The limit exposes just the requested bytes, e.g. capacity 1024000 and p 5000 give limit
        // 5000 and position 0. A null p means defaultCapacity, as in validate.
        buffer.limit(Math.min(buffer.capacity(), p != null ? (Integer) p : defaultCapacity));
        buffer.position(0);
    }
}
