package com.ixlelix.lagubagindasoffline;

import android.app.PendingIntent;

/**
 * The calls a client makes on the audio cache, as {@link AudioCacheService} implements them.
 */
public interface AudioCacheControl {
  /**
   * Told of every status change of a cache entry.
   */
  interface AudioCacheListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }

  boolean download(String key, boolean move, boolean autoPlay, PendingIntent autoPlayIntent);

  boolean enqueueDownload(String key);

  boolean deleteCached(String key);

  CacheItem getItem(String key);

  boolean hasItem(String key);

  boolean isCached(String key);

  String getPath(String key);

  String getFilePath(String fileName);

  void setStatus(String key, CacheItem.CacheState status);

  void setItemFlag(String key, boolean setFlag);

  void setProgress(String key, int progress);

  void setPosition(String key, int ms);
}
