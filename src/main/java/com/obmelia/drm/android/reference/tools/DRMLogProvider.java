package com.obmelia.drm.android.reference.tools;

import android.util.Log;

import com.obmelia.drmagent.DRMLogCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This is a Singleton class designed to receive DRM log entries via the DRMLogCallback interface
 * for later retrieval.
 */
public final class DRMLogProvider implements DRMLogCallback
{
    /**
     * tag for log traces to identify message owner.
     */
    private static final String TAG = DRMLogProvider.class.getSimpleName();

    /**
     * singleton instance member.
     */
    private static DRMLogProvider instance = null;

    /**
     * maximum number of last log entries kept.
     */
    private static final int MAX_LAST_LOGS = 100;

    /**
     * array to hold last drm log entries.
     */
    private List<DRMLogEntry> mDRMLogEntries = new ArrayList<DRMLogEntry>(MAX_LAST_LOGS);

    /**
     * queue to use for log entries
     */
    private BlockingQueue<DRMLogEntry> mDRMLogEntriesQueue = new LinkedBlockingQueue<DRMLogEntry>(
            MAX_LAST_LOGS);

    /**
     * private constructor to enforce Singleton role.
     */
    private DRMLogProvider()
    {
    }

    /**
     * static synchronized accessor for singleton instance of DRMLogProvider.
     * @return single DRMLogProvider instance
     */
    public static synchronized DRMLogProvider getInstance()
    {
        // Created lazily on first call; the synchronized accessor keeps one instance per process
        // even when first called from several threads.
        if (instance == null) {
            instance = new DRMLogProvider();
        }

        return instance;
    }

    /**
     * Get the last Log Entries received from our callback into the DRM Agent.
     * @return List of DRMLogEntries
     */
    public synchronized List<DRMLogEntry> getLastLogs()
    {
        // Returns a copy: processDRMLogEntries clears and refills the list on the agent's thread
        // as new batches arrive.
        return new ArrayList<DRMLogEntry>(mDRMLogEntries);
    }

    @Override
    public synchronized void processDRMLogEntries(final List<DRMLogEntry> DRMLogEntries)
    {
        for (final DRMLogEntry drmLogEntry : DRMLogEntries) {
            try {
                // Each entry is copied before queuing. The queue holds at most 100: the oldest is
                // dropped first, so put does not wait here.
                if (mDRMLogEntriesQueue.remainingCapacity() == 0) {
                    mDRMLogEntriesQueue.poll();
                }
                mDRMLogEntriesQueue.put(new DRMLogEntry(drmLogEntry));
                // The list shows the last 100 entries, the newest last.
                mDRMLogEntries.clear();
                mDRMLogEntries.addAll(mDRMLogEntriesQueue);
            } catch (final InterruptedException e) {
                // An interrupted put drops that entry only; the loop goes on with the next one.
                Log.e(TAG, e.getMessage());
            }
        }
    }
}
