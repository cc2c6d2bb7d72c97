/*
 * Holds a total cached data size and a count of cached entries, with equality, hashing and a debug
 * string over both values.
 */
package com.obmelia.drmagent;

public class DRMCacheStatus {

	private long mCachedDataSize;
	private int mNumberOfCachedEntries;

	public DRMCacheStatus(long cachedDataSize, int numberOfCachedEntries) {
		this.mCachedDataSize = cachedDataSize;
		this.mNumberOfCachedEntries = numberOfCachedEntries;
	}

	public long getCachedDataSize() {
		return mCachedDataSize;
	}

	public int getNumberOfCachedEntries() {
		return mNumberOfCachedEntries;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DRMCacheStatus)) return false;

		DRMCacheStatus that = (DRMCacheStatus) o;

		if (mCachedDataSize != that.mCachedDataSize) return false;
		//noinspection RedundantIfStatement
		if (mNumberOfCachedEntries != that.mNumberOfCachedEntries) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// The hash starts from the entry count and folds in the long size by XOR of its upper and
		// lower 32 bits; for example, size 2^32+1 folds to 0, giving 31*count.
		int result = mNumberOfCachedEntries;
		result = 31 * result + (int) (mCachedDataSize ^ (mCachedDataSize >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "DRMCacheStatus{" +
				"mCachedDataSize=" + mCachedDataSize +
				", mNumberOfCachedEntries=" + mNumberOfCachedEntries +
				'}';
	}
}
