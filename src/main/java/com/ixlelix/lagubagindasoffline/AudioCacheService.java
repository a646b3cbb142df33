package com.ixlelix.lagubagindasoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService is used to manage the audio cache through its {@link AudioCacheMap}, the
 * {@link AudioCacheLoader} and the {@link AudioCacheSaver}. It also manages the download of audio
 * files via {@link FileDownloader} and posts a persistent notification while downloads are in
 * progress. It broadcasts cache updates from both the loader and saver, and it starts a save
 * when the service is destroyed if the cache has unsaved changes.
 * The current audio cache filename determines the audio cache that is currently being accessed.
 *
 *     @see AudioCacheLoader
 *     @see AudioCacheSaver
 *     @see AudioCacheMap
 */

public class AudioCacheService extends Service implements AudioCacheControl {
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Keys of downloads in flight. It is reset to null whenever it becomes empty, so every reader
   * checks for null.
   */
  private Set<String> pendingDownloads;
  /**
   * The number of downloads started and not yet finished. Reaching zero ends the foreground state.
   */
  private int activeDownloads;
  /**
   * The file the saver is working on, or empty when no save is running.
   */
  private String savingFilename;
  /**
   * The file the loader is working on, or empty when no load is running.
   */
  private String loadingFilename;
  /**
   * Together with lastSaveTime this decides whether a save is needed. Both are wall-clock
   * milliseconds.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * When the running save started; a change after it is not in that save.
   */
  private long saveStartTime;
  private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
  public static final String
      ACTION_START_SERVICE = "com.ixlelix.lagubagindasoffline.AudioCache.action.START",
      ACTION_LOAD_FILE = "com.ixlelix.lagubagindasoffline.AudioCache.action.LOAD_CACHE",
      ACTION_SAVE_FILE = "com.ixlelix.lagubagindasoffline.AudioCache.action.SAVE_CACHE",
      ACTION_SET_ITEM = "com.ixlelix.lagubagindasoffline.AudioCache.action.SET_ITEM",
      ACTION_DOWNLOAD_FILE = "com.ixlelix.lagubagindasoffline.AudioCache.action.DOWNLOAD",
      ACTION_DELETE_CACHED = "com.ixlelix.lagubagindasoffline.AudioCache.action.DELETE",
      EXTRA_FILE_URI = "com.ixlelix.lagubagindasoffline.extra.FROM_URI",
      EXTRA_FILE_PATH = "com.ixlelix.lagubagindasoffline.extra.TO_PATH",
      EXTRA_AUDIO_CACHE_FILENAME = "com.ixlelix.lagubagindasoffline.extra.AUDIO_CACHE_FILENAME",
      EXTRA_STATUS = "com.ixlelix.lagubagindasoffline.extra.STATUS",
      EXTRA_FILE = "com.ixlelix.lagubagindasoffline.extra.FILE",
      EXTRA_ERROR_MESSAGE = "com.ixlelix.lagubagindasoffline.extra.ERROR_MESSAGE",
      EXTRA_FILENAME = "com.ixlelix.lagubagindasoffline.extra.FILENAME",
      EXTRA_ONLY_IF_CHANGED = "com.ixlelix.lagubagindasoffline.extra.ONLY_IF_CHANGED",
      BROADCAST_LOADED = "com.ixlelix.lagubagindasoffline.AudioCache.broadcast.LOADED",
      BROADCAST_SAVED = "com.ixlelix.lagubagindasoffline.AudioCache.broadcast.SAVED",
      BROADCAST_CANCELLED = "com.ixlelix.lagubagindasoffline.AudioCache.broadcast.CANCELLED",
      BROADCAST_ERROR = "com.ixlelix.lagubagindasoffline.AudioCache.broadcast.ERROR",
      BROADCAST_STATUS_CHANGE = "com.ixlelix.lagubagindasoffline.AudioCache.broadcast.STATUS_CHANGE",
      BROADCAST_DELETED = "com.ixlelix.lagubagindasoffline.AudioCache.broadcast.DELETED",
      BROADCAST_ALREADY_IN_CACHE = "com.ixlelix.lagubagindasoffline.AudioCache.broadcast.ALREADY_IN_CACHE",
      BROADCAST_DOWNLOADING = "com.ixlelix.lagubagindasoffline.AudioCache.broadcast.DOWNLOADING",
      BROADCAST_DOWNLOADED = "com.ixlelix.lagubagindasoffline.AudioCache.broadcast.DOWNLOADED";
  String currentFilename = "";
  private String queuedLoadFilename = "";
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Static, so registered maps outlive a single service instance within the process.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  private AudioCacheControl.AudioCacheListener listener;
  /**
   * Deletion results from the cache map are turned into DELETED or ERROR broadcasts.
   */
  private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
    @Override
    public final void onDeleteResult(String key, String path, boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, path);
      }
      else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
  private AudioCacheControl.AudioCacheListener statusListener = new AudioCacheControl.AudioCacheListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState status) {
      // Every status change, including those this class makes itself, marks the cache as unsaved.
      lastChangeTime = System.currentTimeMillis();
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant name, so receivers must parse it with
        // CacheState.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
        if (listener != null) {
          listener.onStatusChanged(key, status);
        }
    }
  };

  /**
   * Stores a cache map.
   * @param filename The filename associated with the cache map
   * @param cacheMap The cache map to be stored, or null to remove the stored one
   */
  public static void registerCacheMap(final String filename, final AudioCacheMap cacheMap) {
    // A null or empty filename is never registered.
    if (filename == null || filename.length() <= 0) return;
    //
    if (cacheMaps == null) {
      // Created lazily as a ConcurrentHashMap, so lookups from other threads do not need extra
      // locking.
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (cacheMaps != null) {
      if (cacheMap != null) {
        cacheMaps.put(filename, cacheMap);
      }
      else {
        // Passing a null map removes any entry for the filename.
        cacheMaps.remove(filename);
      }
    }
  }

  /**
   * Checks if a file has been marked not found.
   * @param context A context to access shared preferences
   * @param filename The name of the file
   * @return True if the file has been marked not found, otherwise false
   */
  static boolean isNotFound(final Context context, final String filename) {
    boolean notFound = false;
    //
    if (filename.length() <= 0) return false;
    //
    SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    if (sharedPreferences != null) {
      // A filename "a.cache" is stored under the key "notfound_a.cache", the same key markNotFound
      // writes.
      notFound = sharedPreferences.getBoolean("notfound_"+filename, false);
    }
    //
    return notFound;
  }

  /**
   * Starts the actual download process.
   * @param key The web URL to be downloaded
   * @param move Indicates that an existing cache entry can be overwritten
   * @param autoPlay Indicates that the media should be played after downloaded
   * @param autoPlayIntent The intent to use after download is complete to play the audio
   * @return True if successfully enqueued, otherwise false
   */
  public final boolean download(final String key, final boolean move,
                                final boolean autoPlay, final PendingIntent autoPlayIntent) {
    // Check if a download is already pending
    if (isPending(key)) {
      // A key that is already pending is neither counted nor enqueued a second time, and still
      // reports success.
      return true;
    }
    // Build a downloading notification using a generic message
    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
    // The service goes to the foreground before any file or network work, so it keeps running
    // while downloads are queued.
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
    //
    if (cacheMap != null &&
        key != null && key.length() > 0) {
      // With move false, an existing entry is only reused if its file still exists on disk.
      // Otherwise execution falls through and the file is downloaded again.
      if (!move && cacheMap.isCached(key)) {
        // Cache entry already exists
        String filePath = cacheMap.getPath(key);
        // Check that the file actually exist before aborting
        if ((new File(filePath)).exists()) {
          // Make sure that the cache item has a status of READY when we already have downloaded
          cacheMap.setStatus(key, CacheItem.CacheState.READY);
          // Broadcast already in cache
          final Intent intent = new Intent();
          // Listeners get the existing path instead of a DOWNLOADED event, and no download is
          // enqueued.
          intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(AudioCacheService.EXTRA_FILE_URI, key);
          intent.putExtra(AudioCacheService.EXTRA_FILE_PATH, filePath);
          localBroadcastManager.sendBroadcast(intent);
          // No download follows, so the one counted above ends here
          endCountedDownload();
          return true;
        }
      }
      // Only try to download if we have network connection
      if (NetworkChecker.isConnected()) {
        // Set the item status to queued since it has not yet been downloaded
        cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
        // Create directory structure
        (new File(cacheMap.getDirectory())).mkdirs();
        // Figure out the file and path names of the file that will contain the cached result
        String filePath = cacheMap.createPath(key);
        // The path is stored before the downloader starts, so the entry already points at the
        // destination while it is QUEUED.
        cacheMap.setPath(key, filePath);
        // Enqueue download
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FILE_URI, key);
        intent.putExtra(EXTRA_FILE_PATH, cacheMap.getPath(key));
        intent.putExtra("com.ixlelix.lagubagindasoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY", autoPlay);
        // The downloader echoes this filename back, which is how FileDownloaderReceiver tells
        // current-file events from background ones.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra("com.ixlelix.lagubagindasoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
          intent.putExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.ixlelix.lagubagindasoffline.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.ixlelix.lagubagindasoffline.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        // Add entry to pending downloads list
        addPending(key);
        // All good
        return true;
      }
    }
    // Failed
    endCountedDownload();
    return false;
  }

  /**
   * Ends a download counted by download() that won't reach the downloader.
   */
  private void endCountedDownload() {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      stopForeground(true);
    }
  }

  /**
   * Starts the AudioCacheLoader.
   * @param filename The name of the audio cache file
   */
  final void loadFile(final String filename) {
    // A null or empty name, or the name already being loaded, does nothing.
    if (filename != null && filename.length() > 0 &&
        !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Set before the loader starts, so another loadFile for the same name is ignored until the
      // loader reports back.
      loadingFilename = filename;
      startService(intent);
      // A direct load of the queued name satisfies the queue entry.
      if (filename.equals(queuedLoadFilename)) {
        queuedLoadFilename = "";
      }
    }
  }

  /**
   * Sets a flag of an item in the audio cache.
   * @param key The item's web URL
   * @param setFlag The flag value
   */
  public final void setItemFlag(final String key, final boolean setFlag) {
    if (cacheMap != null) {
      cacheMap.setFlag(key, setFlag);
    }
  }

  public final boolean enqueueDownload(final String key) {
    return download(key, false, false, null);
  }

  /**
   * Starts the caching process.
   */
  final void saveCache(final String filename) {
    startSaver(filename, cacheMap);
  }

  /**
   * Deletes a cached file.
   * @param key The web URL corresponding to the file to be removed from cache
   * @return True if enqueued for delete, otherwise false
   */
  public final boolean deleteCached(final String key) {
    // Deletion needs a non-empty key, a network connection and a cached entry, otherwise it
    // returns false.
    if (cacheMap != null &&
        key != null && key.length() > 0) {
      // Returns false if no network
      if (NetworkChecker.isConnected() && cacheMap.isCached(key)) {
        final String path = cacheMap.getPath(key);
        //
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            // FileDeleter works asynchronously. The flag, status and broadcast are updated only in
            // its callback.
            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
              @Override
              public void onResult(final boolean success) {
                if (success) {
                  cacheMap.setFlag(key, false);
                  cacheMap.setStatus(key,
                      CacheItem.CacheState.READY);
                  broadcastDeleted(key, path);
                }
                else {
                  broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            fileDeleter.execute(new String[]{path});
          }
          else {
            // A file that is already gone just resets the entry, without a DELETED broadcast.
            cacheMap.setFlag(key, false);
            cacheMap.setStatus(key,
                CacheItem.CacheState.READY);
          }
        }
        // Returns true as soon as the entry qualifies, even when its path is empty and nothing is
        // deleted.
        return true;
      }
    }
    return false;
  }

  public final CacheItem getItem(final String key) {
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    }
    // Without a map, callers get the empty item rather than null.
    return CacheItem.empty();
  }

  public final boolean hasItem(final String key) {
    if (cacheMap != null) {
      return cacheMap.hasItem(key);
    }
    return false;
  }

  public final boolean isCached(final String key) {
    if (cacheMap != null) {
      return cacheMap.isCached(key);
    }
    return false;
  }

  /**
   * Returns the cached path corresponding to a web URL.
   * @param key The web URL corresponding to the file to be looked up
   * @return The cached path
   */
  public final String getPath(final String key) {
    if (cacheMap != null) {
      return cacheMap.getPath(key);
    }
    // Without a map, the path is an empty string rather than null.
    return "";
  }

  /**
   * Sets which file to use for audio files.
   * @param filename An audio cache filename to use or null if files should not be cached
   * @param copyExisting Merge the current cache into an already known cache map
   */
  final void setCurrentFile(final String filename, final boolean copyExisting) {
  AudioCacheMap audioCacheMap;
  //
  audioCacheMap = getCacheMap(filename);
  // When no map is registered for the name, a fresh map replaces the current one and is filled by
  // the loader. copyExisting has no effect in this branch.
  if (audioCacheMap == null) {
    cacheMap = new AudioCacheMap(deleteListener);
    cacheMap.statusListener = statusListener;
    // Add the file to the list
    registerCacheMap(filename, cacheMap);
    // Load the cache map
    loadFile(filename);
  }
  else {
    // Set the listeners
    audioCacheMap.deleteResultListener = deleteListener;
    // A registered map may still carry listeners from another instance, or none, so both are reset
    // to this service's.
    audioCacheMap.statusListener = statusListener;
    // Figure out if we want to copy the cache for the existing name
    if (copyExisting &&
        cacheMap != null && audioCacheMap != cacheMap) {
      // Merging happens only into a different map, never a map into itself.
      audioCacheMap.merge(cacheMap);
    }
    // currentFilename is assigned last, after cacheMap already refers to the map for that name.
    cacheMap = audioCacheMap;
  }
  //
  currentFilename = filename;
}

  /**
   * Starts the saver.
   * @param filename The name of the file to save
   * @param cacheMap The audio cache map to be saved
   */
  private void startSaver(final String filename, final AudioCacheMap cacheMap) {
    // A null map, an empty name, or the name already being saved does nothing, so one file never
    // has two savers at once.
    if (filename != null && filename.length() > 0 && cacheMap != null &&
       !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // After this, getCacheMap(filename) returns this map while the saver runs.
      registerCacheMap(filename, cacheMap);
      intent.putExtra(EXTRA_FILENAME, filename);
      savingFilename = filename;
      saveStartTime = System.currentTimeMillis();
      // On API 26 and up, the saver must call startForeground promptly after this start.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Gets a cache map.
   * @param filename The filename associated with the cache map
   * @return The cache map or null
   */
  public static AudioCacheMap getCacheMap(final String filename) {
    if (filename != null && filename.length() > 0 &&
        cacheMaps != null) {
      return cacheMaps.get(filename);
    }
    return null;
  }

  /**
   * Updates the status of an item in the audio cache.
   * @param key The item's web URL
   * @param status The item's status
   */
  public final void setStatus(final String key, final CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  /**
   * Sets the saved progress of an item.
   * @param key The item's web URL
   * @param progress The progress
   */
  public final void setProgress(final String key, final int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  /**
   * Sets the saved playback position of an item.
   * @param key The item's web URL
   * @param ms The position in milliseconds
   */
  public final void setPosition(final String key, final int ms) {
    setProgress(key, ms);
  }

  /**
   * Returns the full path of a file in the cache directory.
   * @param fileName The name of the cached file
   * @return The path
   */
  public final String getFilePath(final String fileName) {
    return (cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory() + "/" + fileName;
  }

  /**
   * Marks a file as not found in persistent storage.
   * @param context A context to access shared preferences
   * @param filename The name of the file
   */
  private static void markNotFound(final Context context, final String filename) {
    if (filename == null || filename.length() <= 0) return;
    //
    SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
        MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putBoolean("notfound_"+filename, true);
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // value.
        editor.apply();
      }
    }
  }

  /**
   * Determines if the cache has changed since the last save.
   * @return True if changed, otherwise false
   */
  private boolean hasChangedSinceSave() {
    // Changed means strictly later. A change at 1000 ms with a save at 1500 ms is clean; another
    // change at 1600 ms makes it dirty again.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Saves the cache if it has been changed.
   */
  private void saveIfChanged() {
    // Nothing is saved unless a status change or load happened after the last completed save started.
    if (hasChangedSinceSave()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * Broadcasts an error.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts an error.
   * @param filename The name of the file
   * @param message The error message
   */
  final void broadcastErrorMessage(final String filename, final String message) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    intent.putExtra(EXTRA_FILE, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a load.
   * @param filename The name of the file that was loaded
   */
  final void broadcastLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a save.
   * @param filename The name of the file that was saved
   */
  final void broadcastSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a download.
   * @param key The web URL
   * @param filepath The file path
   */
  final void broadcastDownloaded(final String key, final String filepath) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE_URI, key);
    intent.putExtra(EXTRA_FILE_PATH, filepath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a deletion.
   * @param key The web URL
   * @param filepath The file path
   */
  final void broadcastDeleted(final String key, final String filepath) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE_URI, key);
    intent.putExtra(EXTRA_FILE_PATH, filepath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a canceled load/save.
   * @param filename The name of the file that was canceled
   */
  final void broadcastCancelled(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Creates a notification builder if it doesn't exist.
   * @return The notification builder
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // One builder is reused, so the notification from download and the progress updates share
      // content and stay quiet after the first alert.
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(),
              NOTIFICATION_CHANNEL_ID)
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Adds a key to the pending download list.
   * @param key The item cache key
   */
  private void addPending(final String key) {
    // The set is created on first use because it is reset to null whenever it empties.
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  /**
   * Checks if a download is pending.
   * @param key The item cache key (or public URI)
   * @return True if pending otherwise, false
   */
  final boolean isPending(final String key) {
    // Safe to call with a null key or before any download has been added.
    return pendingDownloads != null &&
            key != null &&
            pendingDownloads.contains(key);
  }

  /**
   * A broadcast receiver to receive events from the {@link AudioCacheSaver}.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Broadcasted when the save has finished
      if ("com.ixlelix.lagubagindasoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        // Events for any file other than the one being saved are ignored, so the saving guard is
        // cleared only by its own saver.
        if (filename != null && filename.equals(savingFilename)) {
          // The save holds the changes made before it started, so later ones stay unsaved.
          lastSaveTime = saveStartTime;
          // Broadcast the event locally
          broadcastSaved(filename);
          savingFilename = "";
          // Load any file that has been queued, now as the save has finished
          if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
            // A queued load runs once the saver is done, whether it saved, was cancelled or
            // failed.
            loadFile(queuedLoadFilename);
            queuedLoadFilename = "";
          }
        }
      }
      // Broadcasted if a save was cancelled
      else if ("com.ixlelix.lagubagindasoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null &&
            filename.equals(savingFilename)) {
          // Broadcast the event locally
          broadcastCancelled(filename);
          savingFilename = "";
          // Load any file that has been queued, now as the saver is done
          if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
            loadFile(queuedLoadFilename);
            queuedLoadFilename = "";
          }
        }
      }
      // Broadcasted if an error occurred when saving
      else if ("com.ixlelix.lagubagindasoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null &&
            filename.equals(savingFilename)) {
          // Broadcast the result locally
          broadcastError();
          savingFilename = "";
          // Load any file that has been queued, now as the saver is done
          if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
            loadFile(queuedLoadFilename);
            queuedLoadFilename = "";
          }
        }
      }
    }
  }

  /**
   * A broadcast receiver to receive events from the {@link AudioCacheLoader}.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Broadcasted when the loading has finished
      if ("com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
          // With MERGE_AND_DELETE the loaded file is folded into the current cache and then
          // removed. A file equal to currentFilename is never merged into itself, and no broadcast
          // is sent for it.
          if (intent.getBooleanExtra("com.ixlelix.lagubagindasoffline.extra.MERGE_AND_DELETE", false)) {
            boolean success = false;
            // Only merge if the loaded cache file is not the current cache file
            if (filename.length() > 0 && !filename.equals(currentFilename)) {
              // Only a map already registered under the loaded filename can be merged. Without
              // one, success stays false and nothing is broadcast.
              final AudioCacheMap map = getCacheMap(filename);
              if (map != null) {
                // Set the listeners
                map.deleteResultListener = deleteListener;
                map.statusListener = statusListener;
                // Merge the current cache into the loaded one
                if (map != cacheMap &&
                    cacheMap != null) {
                  // Direction matters: the in-memory entries are merged into the loaded map, which
                  // then replaces cacheMap.
                  map.merge(cacheMap);
                }
                // Also update the current cache map to the cache map
                cacheMap = map;
                // Update the item in the cache map
                registerCacheMap(currentFilename, cacheMap);
                // Get the file that will be deleted
                File file = getFileStreamPath(filename);
                // Construct the full path of the file to be deleted while we have the
                // reference to the File object
                final String fullPath = file.getAbsolutePath();
                // Begin file deletion
                if (file.exists()) {
                  FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                    @Override
                    public void onResult(final boolean success) {
                    }
                  });
                  fileDeleter.execute(new String[]{fullPath});
                }
                // Mark file as not found to make sure we don't retry the delete
                markNotFound(AudioCacheService.this, filename);
                // Make sure that the file is marked for removal
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                  // The merged map is now registered under currentFilename, so its entry under the
                  // loaded filename is dropped. The source file is deleted and marked not found,
                  // so it is not merged again.
                  cacheMaps.remove(filename);
                }
                // Set result
                success = true;
              }
            }
            // If the load and delete operation was successful
            if (success) {
              // Bumping the change time makes the next saveIfChanged write the merged map under
              // the current filename.
              lastChangeTime = System.currentTimeMillis();
              // Broadcast the event
              broadcastLoaded(filename);
            }
          }
          else {
            // Perform update if the loaded cache file still is the current cache file
            if (filename.equals(currentFilename)) {
              // Turn the cache map into one that will be associated with the file that was loaded
              setCurrentFile(filename, true);
              // See if the load cache file has been queued
              if (filename.equals(queuedLoadFilename)) {
                // setCurrentFile finds the map the loader registered and merges the in-memory map
                // into it, because copyExisting is true.
                queuedLoadFilename = "";
              }
              // Broadcast the result locally
              lastChangeTime = System.currentTimeMillis();
              // The merged result differs from the file on disk, so it counts as an unsaved
              // change.
              broadcastLoaded(filename);
              // The loader is not active anymore
              loadingFilename = "";
            }
          }
        }
      }
      // Broadcasted if the load was cancelled for some reason
      else if ("com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null &&
            filename.equals(loadingFilename)) {
          // Broadcast the event locally
          broadcastCancelled(filename);
          // The loader is not active anymore
          loadingFilename = "";
        }
      }
      // Broadcasted if the file could not be found in the local file system
      else if ("com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing file during a merge is only marked not found, so the merge is not retried. It
        // does not touch loadingFilename and sends no error.
        if (intent.getBooleanExtra("com.ixlelix.lagubagindasoffline.extra.MERGE_AND_DELETE", false)) {
          // Mark file as not found to make sure we don't retry the delete
          markNotFound(AudioCacheService.this, filename);
        }
        else if (filename != null &&
            filename.equals(loadingFilename)) {
          // The file was not found, broadcast the event
          broadcastError();
          // The loader is not active anymore
          loadingFilename = "";
        }
      }
      // Broadcasted if an error occurred while loading.
      else if ("com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Errors during a merge are not reported; only a plain load for the file in flight
        // broadcasts an error and clears the guard.
        if (!intent.getBooleanExtra("com.ixlelix.lagubagindasoffline.extra.MERGE_AND_DELETE", false) &&
            filename != null && filename.equals(loadingFilename)) {
          // Broadcast the event locally
          broadcastError();
          // The loader is not active anymore
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * A broadcast receiver to receive messages from the file downloader.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final String filename =
          intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
      // An event belongs to this service when it names the current cache file. Events for other
      // files are still applied below if the current map holds the same key.
      final boolean isMyFile = filename != null && filename.equals(currentFilename);
      // Broadcast when a download has started
      if ("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String key = intent.getStringExtra(EXTRA_FILE_URI);
        if (key != null && key.length() > 0 &&
           (isMyFile || cacheMap.hasItem(key))) {
          final String path = intent.getStringExtra(EXTRA_FILE_PATH);
          // Set the status of the cache entry to downloading
          cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
          // Add entry to list of pending downloads
          addPending(key);
          // Broadcast locally
          final Intent localIntent = new Intent();
          localIntent.setAction(BROADCAST_DOWNLOADING);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra(EXTRA_FILE_URI, key);
          localIntent.putExtra(EXTRA_FILE_PATH, path);
          localBroadcastManager.sendBroadcast(localIntent);
        }
      }
      // Broadcast if a download has finished
      if ("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String key = intent.getStringExtra(EXTRA_FILE_URI);
        if (key != null && key.length() > 0) {
          if (isMyFile || cacheMap.hasItem(key)) {
            final String localPath = intent.getStringExtra(EXTRA_FILE_PATH);
            // Flag the downloaded item
            cacheMap.setFlag(key, true);
            // Make sure that the item is marked as downloaded
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // If the autoplay flag is set, run the pending intent
            if (intent.getBooleanExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY", false)) {
              final PendingIntent autoPlayIntent =
                  intent.getParcelableExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY_INTENT");
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                }
                catch (PendingIntent.CanceledException ignored) {
                }
              }
            }
            // hasPending must be computed before the key is removed from pendingDownloads below,
            // otherwise isPending would always report false here. Downloads of the current file
            // always count; others count only if this service enqueued them.
            boolean hasPending = isMyFile || isPending(key);
            // Remove entry from pending list
            if (pendingDownloads != null) {
              //
              pendingDownloads.remove(key);
              // Dropping the empty set keeps the null-means-empty rule used by isPending and
              // addPending.
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // Broadcast result locally
            broadcastDownloaded(key, localPath);

            if (hasPending) {
              activeDownloads--;
              // The counter is clamped at zero so surplus completion events cannot push it
              // negative. When the last download ends, the cache is saved if it changed, and then
              // the foreground notification is removed.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Downloads for other cache files are handed to AudioCacheUpdater. This can run in
          // addition to the block above when the current map also holds the key.
          if (!isMyFile) {
            final String localPath = intent.getStringExtra(EXTRA_FILE_PATH);
            // All three values must be non-empty, or the update is dropped.
            if (filename != null && !filename.isEmpty() &&
                key != null && !key.isEmpty() &&
                localPath != null && !localPath.isEmpty()) {
              // Pass update for background files to service to be handled asynchronously
              final Intent intent2 =
                  new Intent("com.ixlelix.lagubagindasoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null,
                      getApplicationContext(),
                      AudioCacheUpdater.class);
              if (intent != null) {
                // Every downloader extra, including the autoplay ones, is copied first, so the
                // three puts below override any same-named values.
                intent2.putExtras(intent.getExtras());
              }
              intent2.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
              intent2.putExtra("com.ixlelix.lagubagindasoffline.extra.KEY", key);
              intent2.putExtra("com.ixlelix.lagubagindasoffline.extra.PATH", localPath);
              // On API 26 and up, a service started this way must call startForeground promptly.
              ContextCompat.startForegroundService(AudioCacheService.this, intent2);
            }
          }
        }
      }
      // Broadcast for progress notifications
      else if ("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String key = intent.getStringExtra(EXTRA_FILE_URI);
        if (key != null && key.length() > 0 &&
           (isMyFile || cacheMap.hasItem(key))) {
          final long progressBytes =
              intent.getLongExtra("com.ixlelix.lagubagindasoffline.extra.PROGRESS_BYTES", 0);
          final long totalBytes =
              intent.getLongExtra("com.ixlelix.lagubagindasoffline.extra.TOTAL_BYTES", 0);
          final String path = intent.getStringExtra(AudioCacheService.EXTRA_FILE_PATH);
          String lastPart = "";
          if (path != null) {
            lastPart = path;
            // Takes the text after the last '/' or, failing that, the last '\\'.
            // "/data/x/song1.mp3" gives "song1.mp3", and a path with neither separator is shown
            // whole.
            int index = lastPart.lastIndexOf('/');
            if (index < 0) {
              index = lastPart.lastIndexOf('\\');
            }
            if (index >= 0) {
              lastPart = lastPart.substring(index+1);
            }
          }
          // Both byte counts are cast to int, so they must stay at or below Integer.MAX_VALUE
          // (about 2 GiB). A missing TOTAL_BYTES extra gives a maximum of 0.
          Notification notification = getNotificationBuilder()
              .setContentText(lastPart)
              .setProgress((int)totalBytes, (int)progressBytes, false)
              .build();
          // This uses the same id as startForeground, so progress replaces the foreground
          // notification instead of adding a second one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      // Broadcast for cancellation notifications
      else if ("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra(EXTRA_FILE_URI);
        if (key != null && key.length() > 0 &&
           (isMyFile || cacheMap.hasItem(key))) {
          // Set the result to cancelled so that the download button in the activity is reset
          cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
          //
          boolean hasPending = isMyFile || isPending(key);
          // Remove entry from pending list
          if (pendingDownloads != null) {
            // Removal happens after hasPending is read, for the same reason as in the DOWNLOADED
            // branch.
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          if (hasPending) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      // Broadcast for error notifications
      else if ("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra(EXTRA_FILE_URI);
        if (key != null && key.length() > 0 &&
           (isMyFile || cacheMap.hasItem(key))) {
          // Set the result to an error message so that the download button in the activity is reset
          cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
          // Broadcast result locally
          final String message =
              intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          if (message != null && message.length() > 0) {
            final Intent localIntent = new Intent();
            localIntent.setAction(AudioCacheService.BROADCAST_ERROR);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
            localIntent.putExtra(AudioCacheService.EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(localIntent);
          }
          else {
            broadcastError();
          }
          //
          boolean hasPending = isMyFile || isPending(key);
          // Remove entry from pending list
          if (pendingDownloads != null) {
            // Removal happens after hasPending is read, so the count below stays accurate.
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          if (hasPending) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * A broadcast receiver to receive events from the {@link AudioCacheUpdater}.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Broadcast when a background cache entry has been updated
      if ("com.ixlelix.lagubagindasoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.ixlelix.lagubagindasoffline.extra.KEY");
        if (key != null && key.length() > 0) {
          //
          final String path = intent.getStringExtra("com.ixlelix.lagubagindasoffline.extra.PATH");
          // If the autoplay flag is set, run the pending intent
          if (intent.getBooleanExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY", false)) {
            final PendingIntent autoPlayIntent =
                intent.getParcelableExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              }
              catch (PendingIntent.CanceledException ignored) {
              }
            }
          }
          // Autoplay runs for every saved entry, but only keys this service still has pending end
          // a download and reduce the counter.
          if (isPending(key)) {
            // Remove entry from pending list
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // Broadcast result locally
            broadcastDownloaded(key, path);

            //
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else {
            // Broadcast result locally
            broadcastDownloaded(key, path);
          }
        }
      }
      // Broadcast if updating a cache entry was cancelled
      else if ("com.ixlelix.lagubagindasoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.ixlelix.lagubagindasoffline.extra.KEY");
        // Only keys still pending end a download. Events for unknown keys are ignored.
        if (key != null && key.length() > 0 &&
            isPending(key)) {
          // Remove entry from pending list
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          //
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      // Broadcast if an error occurred while updating a cache entry
      else if ("com.ixlelix.lagubagindasoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.ixlelix.lagubagindasoffline.extra.KEY");
        if (key != null && key.length() > 0 &&
            isPending(key)) {
          // Remove entry from pending list
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          //
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  // Called when the AudioCacheService is created
  @Override
  public void onCreate() {
    //
    super.onCreate();
    // Get local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Get notification manager
    notificationManager =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. Older versions use the builder settings alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel notificationChannel =
          new NotificationChannel(NOTIFICATION_CHANNEL_ID,
              getString(R.string.audio_manager_notification_channel), importance);
      // Download progress is hidden on the lock screen, and the channel neither shows a badge,
      // blinks nor vibrates.
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    //
    if (cacheMap == null ||
        cacheMap == AudioCacheMap.EMPTY) {
      // The shared EMPTY instance is replaced, so the status listener below is never attached to
      // it.
      cacheMap = new AudioCacheMap(deleteListener);
    }
    // Set the status listener
    cacheMap.statusListener = statusListener;
    // Add and register a local receiver for the FileDownloader
    if (downloaderReceiver == null) {
      // Each receiver is registered only once per instance. The null checks guard against a second
      // registration.
      final IntentFilter intentFilter =
              new IntentFilter("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.DOWNLOADED");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.DOWNLOADING");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.PROGRESS");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.CANCELLED");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null) {
          localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
    }
    // Add and register a local receiver for the AudioCacheSaver
    if (saverReceiver == null) {
        final IntentFilter intentFilter =
            new IntentFilter("com.ixlelix.lagubagindasoffline.AudioCacheSaver.broadcast.SAVED");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.AudioCacheSaver.broadcast.CANCELLED");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.AudioCacheSaver.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        if (saverReceiver != null) {
          localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
          // Registering the receiver starts with no save in flight, so the first startSaver is not
          // blocked.
          savingFilename = "";
        }
    }
    // Add and register a local receiver for the AudioCacheLoader
    if (loaderReceiver == null) {
        final IntentFilter intentFilter =
            new IntentFilter("com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.LOADED");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.CANCELLED");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.AudioCacheLoader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        if (loaderReceiver != null) {
          localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
          // Registering the receiver starts with no load in flight, so the first loadFile is not
          // blocked.
          loadingFilename = "";
        }
    }
    // Add and register a local receiver for the AudioCacheUpdater
    if (updaterReceiver == null) {
        final IntentFilter intentFilter =
            new IntentFilter("com.ixlelix.lagubagindasoffline.AudioCacheUpdater.broadcast.SAVED");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.AudioCacheUpdater.broadcast.CANCELLED");
        intentFilter.addAction("com.ixlelix.lagubagindasoffline.AudioCacheUpdater.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        if (updaterReceiver != null) {
          localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }
  }

  // Called when the AudioCacheService is destroyed
  // It will save the cache if unsaved changes exists
  @Override
  public void onDestroy() {
    // Receivers are unregistered first so no loader, saver or downloader event can reach a map
    // whose listeners are being detached.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing the guard before saveIfChanged runs below means a save is not skipped because of
      // a saver that was in flight under the old receiver.
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Save the cache if there were unsaved changes before we disconnect the map
    saveIfChanged();
    // Disconnect receivers of cache map
    if (cacheMap != null) {
      // Listeners are detached only after saveIfChanged above, because startSaver needs a non-null
      // cacheMap. startSaver also registers the map under its filename, so the saver can still
      // reach it through getCacheMap after cacheMap is nulled.
      cacheMap.statusListener = null;
      cacheMap.deleteResultListener = null;
    }
    //
    cacheMap = null;
    //
    super.onDestroy();
  }

  // Called on low memory situations
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  // Monitor for new Intents coming in.
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // With START_NOT_STICKY the system does not restart the service with a null intent, but intent
    // and action must still be non-null here.
    String action;
    //
    action = intent.getAction();
    // This is when we just want to start the service, but not actually do anything
    if (action.equals(ACTION_START_SERVICE)) {
    }
    // Save cache action
    else if (action.equals(ACTION_SAVE_FILE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A missing or empty filename falls back to the current cache file.
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // With EXTRA_ONLY_IF_CHANGED set, a cache with no change since the last save is not saved
      // again.
      if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
        saveCache(filename);
      }
    }
    // Load cache action
    else if (action.equals(ACTION_LOAD_FILE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      loadFile(filename);
    }
    // Set item action, nothing to do here
    else if (action.equals(ACTION_SET_ITEM)) {
    }
    // Start download action
    else if (action.equals(ACTION_DOWNLOAD_FILE)) {
      // The OVERWRITE extra becomes the move argument, letting an existing cache entry be
      // downloaded again.
      download(intent.getStringExtra(EXTRA_FILE_URI),
               intent.getBooleanExtra("com.ixlelix.lagubagindasoffline.extra.OVERWRITE", false),
               intent.getBooleanExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY", false),
               intent.getParcelableExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY_INTENT"));
    }
    // Start delete action
    else if (action.equals(ACTION_DELETE_CACHED)) {
      // The result is ignored here. Success or failure is reported through DELETED or ERROR
      // broadcasts.
      deleteCached(intent.getStringExtra(EXTRA_FILE_URI));
    }
    // Do not recreate the service if it is killed
    return START_NOT_STICKY;
  }

  /**
   * Called when all clients have unbound from the service.
   * @param intent The Intent that was used to bind to this service
   */
  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true makes onRebind(Intent) be called when new clients bind
    return true;
  }

  @Override
  public void onTaskRemoved(final Intent intent) {
    super.onTaskRemoved(intent);
  }
}
