package com.ixlelix.lagubagindasoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the {@link AudioCacheMap} registered under a filename to that file of the app's files,
 * on a worker thread. It is started as a foreground service and runs in the foreground while it
 * works.
 */
public class AudioCacheSaver extends IntentService {
  public static final String
      BROADCAST_SAVED = "com.ixlelix.lagubagindasoffline.AudioCacheSaver.broadcast.SAVED",
      BROADCAST_CANCELLED = "com.ixlelix.lagubagindasoffline.AudioCacheSaver.broadcast.CANCELLED",
      BROADCAST_ERROR = "com.ixlelix.lagubagindasoffline.AudioCacheSaver.broadcast.ERROR";
  static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
  private static final int NOTIFICATION_ID = 0x0ac5a1e;
  /**
   * Cache files are written one at a time, also by the {@link AudioCacheUpdater}.
   */
  private static final Object fileLock = new Object();

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Writes a map to a file of the app's files, through a temporary file so that a failed write
   * leaves the old file in place.
   * @param context A context to find the file
   * @param filename The name of the cache file
   * @param map The map to write
   * @throws IOException If the file can't be written
   */
  static void writeFile(final Context context, final String filename, final AudioCacheMap map)
      throws IOException {
    synchronized (fileLock) {
      File file = context.getFileStreamPath(filename);
      File temp = context.getFileStreamPath(filename + ".tmp");
      try (FileOutputStream stream = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)) {
        map.write(stream);
      }
      if (!temp.renameTo(file)) {
        temp.delete();
        throw new IOException("Unable to write " + file);
      }
    }
  }

  /**
   * Builds the notification a cache service shows while it runs in the foreground.
   * @param context The service
   * @param textId The text of the notification
   * @return The notification
   */
  static Notification buildNotification(final Context context, final int textId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
          context.getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
          .createNotificationChannel(channel);
    }
    return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        .setContentTitle(context.getString(textId))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    startForeground(NOTIFICATION_ID, buildNotification(this, R.string.audio_cache_saving));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String action;
    // Without a registered map there is nothing to save.
    if (map == null) {
      action = BROADCAST_CANCELLED;
    }
    else {
      try {
        writeFile(this, filename, map);
        action = BROADCAST_SAVED;
      }
      catch (IOException e) {
        action = BROADCAST_ERROR;
      }
    }
    final Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }
}
