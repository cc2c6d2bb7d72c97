package com.obmelia.drmagent.internal.pool;

import com.obmelia.drmagent.internal.AgentUtils;

/**
 * The ByteArrayObjectPool is used to pool byte arrays.
 *
 */
public final class ByteArrayObjectPool extends ObjectPool<byte[]> {

    /** Singleton instance of the pool */
    private static ByteArrayObjectPool instance = null;

    /** Default capacity **/
    public static int defaultSize = 256 * 1000;

    /**
     * Constructor
     */
    private ByteArrayObjectPool() {
        super(ByteArrayObjectPool.class.getSimpleName());
    }

    /**
     * Release resources ( buffers )
     */
    static synchronized void clearInstance() {
        // Frees the pooled arrays and drops the singleton; the next getInstance starts empty.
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
    static synchronized ByteArrayObjectPool getInstance() {
        if (instance == null) {
            instance = new ByteArrayObjectPool();
        }
        return instance;
    }

    /**
     * Create a new byte buffer of the given size
     *
     * @param parameter The parameter holds the minimum size the array should have (Integer)
     * @return The created array
     */
    @Override
    protected final byte[] create(Object parameter) {
        // A size is required, so the parameterless acquireObject fails here.
        AgentUtils.checkNotNull("parameter", parameter);

        // The size is never below defaultSize: a request for 1000 gives 256000 bytes, and a
        // request for 300000 gives exactly 300000.
        return new byte[Math.max((Integer) parameter, defaultSize)];
    }

    /**
     * Validate the buffer
     *
     * @param array     The buffer to validate
     * @param parameter The buffer size to validate for (Integer)
     *
     * @return true if the buffer size is correct, otherwise false
     */
    @Override
    protected final boolean validate(byte[] array, Object parameter) {
        // A size is required for reuse as well.
        AgentUtils.checkNotNull("parameter", parameter);

        // Any array at least as long as requested is reused. It is not cleared, so it may be
        // longer than asked for and still hold earlier bytes.
        return ((Integer) parameter <= array.length);
    }
}
