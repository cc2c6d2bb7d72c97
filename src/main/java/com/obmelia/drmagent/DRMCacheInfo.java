/*
 * Describes one cached content entry: its URI, cache state, chosen video level, audio and subtitle
 * tracks, durations, and last read and write times, all fixed at construction. The cached data
 * size is the only value computed later: getCachedDataSize asks the supplied
 * CalculateCachedSizeCallback for the size of the named cache and keeps the answer.
 * getDownloadAndPlayRequest turns the stored track and quality choices back into a new request
 * object.
 */
package com.obmelia.drmagent;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DRMCacheInfo {
    private URI mURI;
    private DRMCacheState mDRMCacheState;
    private long mDurationCached;
    private long mDuration;
    /**
     * Boxed so that null can mean the size has not been computed yet; getCachedDataSize fills it
     * in.
     */
    private Long mCachedDataSize;
    private long mLastWrite;
    private long mLastRead;
    private DRMContent.VideoQualityLevel mCachedVideoQualityLevel;
    private List<DRMContent.AudioTrack> mCachedAudioTracks;
    private List<DRMContent.SubtitleTrack> mCachedSubtitleTracks;
    /**
     * Key handed to the size callback; it is never compared in equals or hashCode.
     */
    private final String mCacheName;
    /**
     * Called on each uncached size request; a null callback makes any such request throw
     * NullPointerException.
     */
    private CalculateCachedSizeCallback mCalculateCachedSizeCallback;

    public DRMCacheInfo(URI uri, String cacheName, DRMCacheState drmCacheState, DRMContent.VideoQualityLevel
			cachedVideoQualityLevel, List<DRMContent.AudioTrack> cachedAudioTracks,
            List<DRMContent.SubtitleTrack> cachedSubtitleTracks, long duration, long durationCached, long lastRead, long lastWrite, CalculateCachedSizeCallback calculateCachedSizeCallback) {
        this.mCacheName = cacheName;
        this.mDRMCacheState = drmCacheState;
        this.mDurationCached = durationCached;
        this.mLastRead = lastRead;
        this.mLastWrite = lastWrite;
		this.mURI = uri;
		this.mCachedVideoQualityLevel = cachedVideoQualityLevel;
		this.mCachedAudioTracks = cachedAudioTracks;
        this.mCachedSubtitleTracks = cachedSubtitleTracks;
        this.mDuration = duration;
        this.mCalculateCachedSizeCallback = calculateCachedSizeCallback;
    }

	public DRMCacheState getDRMCacheState() {
		return mDRMCacheState;
	}

	/**
	 * If useCachedValue is true and a size is already stored, it is returned without calling the
	 * callback; otherwise the callback runs and its result overwrites the stored value. For
	 * example, a first call with true still computes the size, and any call with false always
	 * recomputes it.
	 */
	public long getCachedDataSize(boolean useCachedValue) {
		// If we should use cached value and the value is currently cached, simply return it
		if(useCachedValue && mCachedDataSize != null) {
			return mCachedDataSize.longValue();
		}

		// Calculate and cache size - lazy loading
		mCachedDataSize = mCalculateCachedSizeCallback.calculate(mCacheName);

		// Return calculated size
		return mCachedDataSize.longValue();
	}

	public long getDurationCached() {
		return mDurationCached;
	}

	public long getLastRead() {
		return mLastRead;
	}

	public long getLastWrite() {
		return mLastWrite;
	}

	public URI getURI() {
		return mURI;
	}

	public DRMContent.VideoQualityLevel getCachedVideoQualityLevel() {
		return mCachedVideoQualityLevel;
	}

	public List<DRMContent.AudioTrack> getCachedAudioTracks() {
		return mCachedAudioTracks;
	}

	public long getDuration() {
		return mDuration;
	}

	public List<DRMContent.SubtitleTrack> getCachedSubtitleTracks() {
		return mCachedSubtitleTracks;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DRMCacheInfo)) return false;

		DRMCacheInfo that = (DRMCacheInfo) o;

		// This includes the lazily computed size, so two entries that are equal before
		// getCachedDataSize may differ after only one of them computes it.
		if (mCachedDataSize != null ? !mCachedDataSize.equals(that.mCachedDataSize) : that.mCachedDataSize != null)
			return false;
		if (mDuration != that.mDuration) return false;
		if (mDurationCached != that.mDurationCached) return false;
		if (mLastRead != that.mLastRead) return false;
		if (mLastWrite != that.mLastWrite) return false;
		if (mCachedAudioTracks != null ? !mCachedAudioTracks.equals(that.mCachedAudioTracks) : that.mCachedAudioTracks != null)
			return false;
		if (mCachedSubtitleTracks != null ? !mCachedSubtitleTracks.equals(that.mCachedSubtitleTracks) : that.mCachedSubtitleTracks != null)
			return false;
		if (mCachedVideoQualityLevel != null ? !mCachedVideoQualityLevel.equals(that.mCachedVideoQualityLevel) : that.mCachedVideoQualityLevel != null)
			return false;
		if (mDRMCacheState != that.mDRMCacheState) return false;
		if (mURI != null ? !mURI.equals(that.mURI) : that.mURI != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = mURI != null ? mURI.hashCode() : 0;
		result = 31 * result + (mDRMCacheState != null ? mDRMCacheState.hashCode() : 0);
		result = 31 * result + (int) (mDurationCached ^ (mDurationCached >>> 32));
		result = 31 * result + (int) (mDuration ^ (mDuration >>> 32));
		// Folds the 64-bit size into 32 bits by XOR of its halves. Because the size is filled
		// lazily, an entry's hash can change after getCachedDataSize, so don't keep these in
		// hash-based collections across that call.
		result = 31 * result + (mCachedDataSize != null ? (int) (mCachedDataSize ^ (mCachedDataSize >>> 32)) : 0);
		result = 31 * result + (int) (mLastWrite ^ (mLastWrite >>> 32));
		result = 31 * result + (int) (mLastRead ^ (mLastRead >>> 32));
		result = 31 * result + (mCachedVideoQualityLevel != null ? mCachedVideoQualityLevel.hashCode() : 0);
		result = 31 * result + (mCachedAudioTracks != null ? mCachedAudioTracks.hashCode() : 0);
		result = 31 * result + (mCachedSubtitleTracks != null ? mCachedSubtitleTracks.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "DRMCacheInfo{" +
					"mURI=" + mURI +
					", mDRMCacheState=" + mDRMCacheState +
					", mDurationCached=" + mDurationCached +
					", mDuration=" + mDuration +
					", mCachedDataSize=" + mCachedDataSize +
					", mLastWrite=" + mLastWrite +
					", mLastRead=" + mLastRead +
					", mCachedVideoQualityLevel=" + mCachedVideoQualityLevel +
					", mCachedAudioTracks=" + mCachedAudioTracks +
					", mCachedSubtitleTracks=" + mCachedSubtitleTracks +
					'}';
	}

	public DRMContent.DownloadAndPlayRequest getDownloadAndPlayRequest() {
		DRMContent.DownloadAndPlayRequest downloadAndPlayRequest = new DRMContent.DownloadAndPlayRequest();
		// Copies the track lists so changes to the request don't affect this entry; a null track
		// list here makes the ArrayList constructor throw NullPointerException.
		downloadAndPlayRequest.mAudioTracks = new ArrayList<DRMContent.AudioTrack>(mCachedAudioTracks);
		downloadAndPlayRequest.mSubtitleTracks = new ArrayList<DRMContent.SubtitleTrack>(mCachedSubtitleTracks);
		downloadAndPlayRequest.mVideoQualityLevel = mCachedVideoQualityLevel;
		// Audio quality is not stored per entry, so the request always gets the default audio
		// level.
		downloadAndPlayRequest.mAudioQualityLevel = DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL;

		return downloadAndPlayRequest;
	}

	/**
	 * Supplied by whoever creates the entry; it receives the cache name and returns its size,
	 * which getCachedDataSize then keeps.
	 */
	public interface CalculateCachedSizeCallback {
		long calculate(String cacheName);
	}

}
