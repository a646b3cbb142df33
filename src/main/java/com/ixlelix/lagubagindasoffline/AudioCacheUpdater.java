package com.ixlelix.lagubagindasoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: it takes the
 * map registered under that file, or loads the file, marks the key downloaded and available with
 * its path, and saves the file. It is started as a foreground service and runs in the foreground
 * while it works. Its broadcasts echo the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
  public static final String
      ACTION_SET_DOWNLOADED = "com.ixlelix.lagubagindasoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
      BROADCAST_SAVED = "com.ixlelix.lagubagindasoffline.AudioCacheUpdater.broadcast.SAVED",
      BROADCAST_CANCELLED = "com.ixlelix.lagubagindasoffline.AudioCacheUpdater.broadcast.CANCELLED",
      BROADCAST_ERROR = "com.ixlelix.lagubagindasoffline.AudioCacheUpdater.broadcast.ERROR",
      EXTRA_KEY = "com.ixlelix.lagubagindasoffline.extra.KEY",
      EXTRA_PATH = "com.ixlelix.lagubagindasoffline.extra.PATH";
  private static final int NOTIFICATION_ID = 0x0ac5a1f;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    startForeground(NOTIFICATION_ID,
        AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    final String key = intent.getStringExtra(EXTRA_KEY);
    final String path = intent.getStringExtra(EXTRA_PATH);
    String action;
    // A request that lacks a file, key or path has nothing to record.
    if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) ||
        filename == null || filename.length() == 0 ||
        key == null || key.length() == 0 ||
        path == null || path.length() == 0) {
      action = BROADCAST_CANCELLED;
    }
    else {
      try {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
          map = getFileStreamPath(filename).exists() ?
              AudioCacheLoader.readFile(this, filename) : new AudioCacheMap(null);
        }
        map.setPath(key, path);
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.writeFile(this, filename, map);
        action = BROADCAST_SAVED;
      }
      catch (IOException e) {
        action = BROADCAST_ERROR;
      }
    }
    final Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent.getExtras() != null) {
      result.putExtras(intent.getExtras());
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }
}
