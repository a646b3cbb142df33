/*
 * Takes download requests on the main thread, runs them one by one on a single worker thread, and
 * hands each finished request back to the main thread, where it leaves the shared list and the
 * service stops once that list is empty. The main thread and the worker share each Download's
 * cancelled flag: a CANCEL or onDestroy sets it, and the worker checks it before connecting and
 * after every read. Bytes go first to a sibling ".part" file, which is renamed to the requested
 * path only after the whole body has arrived.
 */
package com.ixlelix.lagubagindasoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, one at a time on a worker thread, to the path each request names.
 * A request's extras are echoed in every broadcast it causes (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR), so the {@link AudioCacheService} can tell its cache file, autoplay intent and
 * timestamp. The CANCEL action cancels the queued or running downloads of a URI that were
 * requested before the cancel. The service's download notification shows the PROGRESS broadcasts.
 */
public class FileDownloader extends Service {
  public static final String
      ACTION_CANCEL = "com.ixlelix.lagubagindasoffline.FileDownloader.action.CANCEL",
      BROADCAST_DOWNLOADING = "com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.DOWNLOADING",
      BROADCAST_PROGRESS = "com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.PROGRESS",
      BROADCAST_DOWNLOADED = "com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.DOWNLOADED",
      BROADCAST_CANCELLED = "com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.CANCELLED",
      BROADCAST_ERROR = "com.ixlelix.lagubagindasoffline.FileDownloader.broadcast.ERROR",
      EXTRA_ACCEPT_HEADER = "com.ixlelix.lagubagindasoffline.extra.ACCEPT_HEADER",
      EXTRA_OVERWRITE = "com.ixlelix.lagubagindasoffline.extra.OVERWRITE",
      EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlelix.lagubagindasoffline.extra.UNACCEPTABLE_MIME_TYPES",
      EXTRA_TIMESTAMP = "com.ixlelix.lagubagindasoffline.extra.TIMESTAMP",
      EXTRA_PROGRESS_BYTES = "com.ixlelix.lagubagindasoffline.extra.PROGRESS_BYTES",
      EXTRA_TOTAL_BYTES = "com.ixlelix.lagubagindasoffline.extra.TOTAL_BYTES";
  /**
   * Each read fills at most 8192 bytes; progress is broadcast at most once every 250 ms, plus once
   * more at the end.
   */
  private static final int BUFFER_SIZE = 8192;
  private static final long PROGRESS_INTERVAL_MILLIS = 250;
  /**
   * A connection that can't be opened within 15 s, or a read that waits over 30 s, throws an
   * IOException and ends as ERROR.
   */
  private static final int CONNECT_TIMEOUT_MILLIS = 15000;
  private static final int READ_TIMEOUT_MILLIS = 30000;
  private ExecutorService executor;
  private Handler mainHandler;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Requests queued or running. Changed on the main thread only.
   */
  private final List<Download> downloads = new ArrayList<>();
  /**
   * stopSelf(lastStartId) stops the service only if no newer start command has arrived since, so a
   * request that comes in just then is not lost.
   */
  private int lastStartId;

  /**
   * One requested download.
   */
  private static final class Download {
    final Intent intent;
    final long timestamp;
    /**
     * Set on the main thread and read on the worker, hence volatile.
     */
    volatile boolean cancelled;

    Download(final Intent intent) {
      this.intent = intent;
      // A request without a timestamp counts as 0, so any cancel for its URI matches it. With a
      // timestamp of 100, a cancel stamped 90 leaves it running, because it was requested after
      // that cancel.
      timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // A single thread means downloads never overlap; later requests wait in the executor's queue.
    executor = Executors.newSingleThreadExecutor();
    mainHandler = new Handler(Looper.getMainLooper());
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    lastStartId = startId;
    if (intent == null) {
      // A null intent carries no request, so the service only stops if nothing is queued or
      // running.
      stopIfIdle();
    }
    else if (ACTION_CANCEL.equals(intent.getAction())) {
      final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FILE_URI);
      // A cancel without a timestamp uses Long.MAX_VALUE, which matches every download of the URI.
      final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
      for (Download download : downloads) {
        if (download.timestamp <= timestamp && uri != null &&
            uri.equals(download.intent.getStringExtra(AudioCacheService.EXTRA_FILE_URI))) {
          download.cancelled = true;
        }
      }
      // Cancelled entries stay in the list until their worker task finishes, so this stops the
      // service only when nothing at all was queued.
      stopIfIdle();
    }
    else {
      final Download download = new Download(intent);
      downloads.add(download);
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            download(download);
          }
          finally {
            // Posting the removal keeps the list main-thread-only. Being in finally, it runs even
            // when download() throws.
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                downloads.remove(download);
                stopIfIdle();
              }
            });
          }
        }
      });
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Queued downloads still run, each ending at once as cancelled.
    for (Download download : downloads) {
      // shutdown() still runs the queued tasks; each sees the flag and broadcasts CANCELLED
      // without connecting.
      download.cancelled = true;
    }
    executor.shutdown();
    super.onDestroy();
  }

  private void stopIfIdle() {
    if (downloads.isEmpty()) {
      stopSelf(lastStartId);
    }
  }

  /**
   * Runs one download on the worker thread.
   * @param download The download
   */
  private void download(final Download download) {
    final Intent request = download.intent;
    final String uri = request.getStringExtra(AudioCacheService.EXTRA_FILE_URI);
    final String path = request.getStringExtra(AudioCacheService.EXTRA_FILE_PATH);
    // Checked before the source check, so a cancelled request reports CANCELLED even when its URI
    // or path is missing.
    if (download.cancelled) {
      broadcast(BROADCAST_CANCELLED, request);
      return;
    }
    if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
      broadcastError(request, getString(R.string.download_error_no_source));
      return;
    }
    broadcast(BROADCAST_DOWNLOADING, request);
    final File target = new File(path);
    final boolean overwrite = request.getBooleanExtra(EXTRA_OVERWRITE, false);
    // Refused before any network traffic, unless the request sets OVERWRITE.
    if (target.exists() && !overwrite) {
      broadcastError(request, getString(R.string.download_error_file_exists, path));
      return;
    }
    // While the body downloads, the target path holds either nothing or the old file, never a
    // partial one.
    final File temp = new File(path + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)new URL(uri).openConnection();
      connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
      connection.setReadTimeout(READ_TIMEOUT_MILLIS);
      final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null && accept.length() > 0) {
        connection.setRequestProperty("Accept", accept);
      }
      final int code = connection.getResponseCode();
      // Any non-2xx code, for example 404, ends the download with the code and the server's
      // message.
      if (code < 200 || code >= 300) {
        broadcastError(request, getString(R.string.download_error_http, code,
            connection.getResponseMessage() != null ? connection.getResponseMessage() : ""));
        return;
      }
      final String contentType = connection.getContentType();
      // "text/html; charset=utf-8" is compared as "text/html".
      if (isUnacceptable(contentType,
          request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
        broadcastError(request, getString(R.string.download_error_mime_type, contentType));
        return;
      }
      // This is -1 when the server sends no length, and the progress broadcasts inside the loop
      // pass it on unchanged.
      final long totalBytes = connection.getContentLengthLong();
      final File directory = target.getParentFile();
      if (directory != null) {
        // The result is ignored; a directory that can't be made surfaces as an IOException from
        // the FileOutputStream and is reported as an error.
        directory.mkdirs();
      }
      long progressBytes = 0;
      long lastProgressTime = 0;
      try (InputStream input = connection.getInputStream();
           OutputStream output = new FileOutputStream(temp)) {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // The chunk just read is dropped; leaving the loop closes both streams before the temp
          // file is deleted below.
          if (download.cancelled) {
            break;
          }
          output.write(buffer, 0, count);
          progressBytes += count;
          final long now = System.currentTimeMillis();
          // lastProgressTime starts at 0, so the first chunk always triggers a broadcast.
          if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
            lastProgressTime = now;
            broadcastProgress(request, progressBytes, totalBytes);
          }
        }
      }
      if (download.cancelled) {
        temp.delete();
        broadcast(BROADCAST_CANCELLED, request);
        return;
      }
      // With an unknown length, the final broadcast reports the byte count as the total, so
      // progress reads full, e.g. 5000 of 5000.
      broadcastProgress(request, progressBytes, totalBytes >= 0 ? totalBytes : progressBytes);
      if (overwrite && target.exists()) {
        // The old file is removed first so the rename does not run into it.
        target.delete();
      }
      // A failed rename is reported with the same file-exists message as an existing target.
      if (!temp.renameTo(target)) {
        temp.delete();
        broadcastError(request, getString(R.string.download_error_file_exists, path));
        return;
      }
      broadcast(BROADCAST_DOWNLOADED, request);
    }
    catch (IOException | RuntimeException e) {
      // The partial temp file is removed; the message carries the URI and the exception text.
      temp.delete();
      broadcastError(request, getString(R.string.download_error_failed, uri, e.toString()));
    }
    finally {
      // Runs on every path out of the try, including the early returns after a bad code or MIME
      // type.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Checks a content type against the unacceptable MIME types, ignoring parameters and case.
   * @param contentType The content type, e.g. "text/html; charset=utf-8"
   * @param unacceptable The unacceptable MIME types, or null
   * @return True if the content type is unacceptable
   */
  static boolean isUnacceptable(final String contentType, final List<String> unacceptable) {
    // A missing Content-Type header or no list at all means nothing is refused.
    if (contentType == null || unacceptable == null) {
      return false;
    }
    final int end = contentType.indexOf(';');
    final String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType)
        .trim().toLowerCase(Locale.ROOT);
    for (String type : unacceptable) {
      if (type != null && mimeType.equals(type.trim().toLowerCase(Locale.ROOT))) {
        return true;
      }
    }
    return false;
  }

  private void broadcastProgress(final Intent request, final long progressBytes,
                                 final long totalBytes) {
    final Intent intent = result(BROADCAST_PROGRESS, request);
    intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
    intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(final Intent request, final String message) {
    final Intent intent = result(BROADCAST_ERROR, request);
    intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcast(final String action, final Intent request) {
    localBroadcastManager.sendBroadcast(result(action, request));
  }

  /**
   * Each broadcast carries every extra of the request, such as its URI, path and timestamp, so
   * receivers can match it to their request.
   */
  private static Intent result(final String action, final Intent request) {
    final Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (request.getExtras() != null) {
      intent.putExtras(request.getExtras());
    }
    return intent;
  }
}
