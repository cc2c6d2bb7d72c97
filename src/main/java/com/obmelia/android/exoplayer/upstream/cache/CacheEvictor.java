package com.obmelia.android.exoplayer.upstream.cache;

/**
 * Implementations are expected to know what content in the underlying {@link Cache} is locked and
 * should not be evicted from the {@link Cache}.
 */
public interface CacheEvictor extends Cache.Listener {

  /**
   * Called when the <code>CacheEvictor</code> is used with all the pre-cached files from the
   * previous sessions.
   */
  void onCacheInitialized();

  /**
   * Called when data starts being read.
   */
  void onStartFile(Cache cache, String key, long position, long maxLength);

}
