package com.ixlelix.lagubagindasoffline;

/**
 * One entry of the audio cache: the state of a web URL's download and its cached file.
 *
 *     @see AudioCacheMap
 */
public class CacheItem {
  /**
   * The states a cache entry passes through while it is downloaded and played.
   */
  public enum CacheState {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED,
    CANCELLED,
    ERROR
  }

  /**
   * True when the cached file has been downloaded and can be played offline.
   */
  public boolean available;
  /**
   * The name of the cached file inside the cache directory, or empty when none.
   */
  public String fileName = "";
  public CacheState state = CacheState.NONE;
  /**
   * The saved playback position in milliseconds.
   */
  public int progress;

  public CacheItem() {
  }

  /**
   * Creates a copy of an item.
   * @param item The item to copy
   */
  public CacheItem(final CacheItem item) {
    available = item.available;
    fileName = item.fileName;
    state = item.state;
    progress = item.progress;
  }

  /**
   * Returns a new item that has never been downloaded.
   * @return The empty item
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
