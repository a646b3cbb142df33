package com.ixlelix.lagubagindasoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads an audio cache file from the app's files into an {@link AudioCacheMap} on a worker thread
 * and registers the map with {@link AudioCacheService#registerCacheMap}, where the service finds
 * it when the LOADED broadcast arrives. The MERGE_AND_DELETE extra is echoed back: it asks the
 * service to merge the loaded map into its current one and delete the file.
 */
public class AudioCacheLoader extends IntentService {
  public static final String
      BROADCAST_LOADED = "com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.LOADED",
      BROADCAST_FILE_NOT_FOUND = "com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
      BROADCAST_ERROR = "com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.ERROR",
      EXTRA_MERGE_AND_DELETE = "com.ixlelix.lagubagindasoffline.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /**
   * Reads a cache file of the app's files.
   * @param context A context to find the file
   * @param filename The name of the cache file
   * @return The map, with no listeners
   * @throws IOException If the file is missing or can't be read
   */
  static AudioCacheMap readFile(final Context context, final String filename) throws IOException {
    File file = context.getFileStreamPath(filename);
    try (FileInputStream stream = new FileInputStream(file)) {
      return AudioCacheMap.read(stream, null);
    }
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
    String action;
    if (filename == null || filename.length() == 0) {
      action = BROADCAST_ERROR;
    }
    else if (!getFileStreamPath(filename).exists()) {
      action = BROADCAST_FILE_NOT_FOUND;
    }
    else {
      try {
        // The map is registered before the broadcast, so the service's receiver can get it.
        AudioCacheService.registerCacheMap(filename, readFile(this, filename));
        action = BROADCAST_LOADED;
      }
      catch (IOException e) {
        action = BROADCAST_ERROR;
      }
    }
    final Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
