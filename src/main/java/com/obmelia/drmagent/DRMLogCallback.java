package com.obmelia.drmagent;

import java.util.List;

/**
 * Implemented by the application to receive the log entries of the DRM Agent.
 */
public interface DRMLogCallback {

	/**
	 * One log event of the DRM Agent.
	 */
	public static class DRMLogEntry {
		/** Time of the event, in milliseconds since the epoch. */
		public long mTimestamp;
		/** Level of the event. */
		public DRMLogLevel mLogLevel;
		/** Tag or facility that made the event. */
		public String mTag;
		/** Text of the event. */
		public String mMessage;

		public DRMLogEntry() {
		}

		/**
		 * Copies the given entry, so that it can be kept after the agent reuses the original.
		 */
		public DRMLogEntry(DRMLogEntry other) {
			this.mTimestamp = other.mTimestamp;
			this.mLogLevel = other.mLogLevel;
			this.mTag = other.mTag;
			this.mMessage = other.mMessage;
		}

		@Override
		public String toString() {
			return mTimestamp + " " + mLogLevel + "/" + mTag + ": " + mMessage;
		}
	}

	/**
	 * Called with a batch of log entries. The entries may be reused by the agent once this
	 * returns: copy any entry to be kept.
	 *
	 * @param drmLogEntries the entries, oldest first.
	 */
	void processDRMLogEntries(List<DRMLogEntry> drmLogEntries);
}
