package com.obmelia.drmagent.internal.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.DRMLogCallback;
import com.obmelia.drmagent.DRMLogLevel;
import com.obmelia.drmagent.internal.pool.ObjectPool;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DRMAgentLoggerTest {

    @After
    public void tearDown() {
        DRMAgentLogger.setLogCallback(null);
        DRMAgentLogger.setLogLevel(DRMLogLevel.WARNING);
    }

    @Test
    public void nativeEventsOfEnabledLevelsReachTheCallback() {
        final List<DRMLogCallback.DRMLogEntry> received = new ArrayList<DRMLogCallback.DRMLogEntry>();
        DRMAgentLogger.setLogLevel(DRMLogLevel.DEBUG);
        DRMAgentLogger.setLogCallback(new DRMLogCallback() {
            @Override
            public void processDRMLogEntries(List<DRMLogEntry> entries) {
                for (DRMLogEntry entry : entries) {
                    received.add(new DRMLogEntry(entry));
                }
            }
        });

        DRMAgentLogger.storeNativeLogEvent(DRMLogLevel.VERBOSE.ordinal(), "http", "dropped");
        DRMAgentLogger.storeNativeLogEvent(DRMLogLevel.WARNING.ordinal(), "http", "slow response");

        assertEquals(1, received.size());
        assertEquals(DRMLogLevel.WARNING, received.get(0).mLogLevel);
        assertEquals("http", received.get(0).mTag);
        assertEquals("slow response", received.get(0).mMessage);
        assertTrue(received.get(0).mTimestamp > 0);
        // The pooled entry went back to the pool
        assertEquals(0, ObjectPool.getDRMLogEntryObjectPool().getNumActiveObjects());
    }
}
