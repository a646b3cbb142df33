package com.ixlelix.lagubagindasoffline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: a map from web URLs to {@link CacheItem}s. Every method is synchronized, so the
 * loader, saver and updater services can use a map from their worker threads while the
 * {@link AudioCacheService} changes it on the main thread. Listeners are called outside the lock.
 * A map is stored as JSON by {@link #write(OutputStream)} and read back by {@link #read(InputStream)}.
 *
 *     @see AudioCacheLoader
 *     @see AudioCacheSaver
 */
public class AudioCacheMap {
  /**
   * Told when a cached file that was replaced by another path has been deleted, or not.
   */
  public interface DeleteResultListener {
    void onDeleteResult(String key, String path, boolean deleted);
  }

  /**
   * A shared map that stands for no cache. The service never attaches listeners to it.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
  private static final String DIRECTORY_NAME = "audio_cache";
  private static final int FORMAT_VERSION = 1;
  public volatile AudioCacheControl.AudioCacheListener statusListener;
  public volatile DeleteResultListener deleteResultListener;
  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(final DeleteResultListener deleteResultListener) {
    this.deleteResultListener = deleteResultListener;
  }

  /**
   * Gets a copy of an entry.
   * @param key The web URL
   * @return A copy of the entry, or an empty item if there is none
   */
  public synchronized CacheItem getItem(final String key) {
    CacheItem item = items.get(key);
    return (item != null) ? new CacheItem(item) : CacheItem.empty();
  }

  public synchronized boolean hasItem(final String key) {
    return items.containsKey(key);
  }

  /**
   * Checks if an entry's file has been downloaded.
   * @param key The web URL
   * @return True if the entry is available and has a file name, otherwise false
   */
  public synchronized boolean isCached(final String key) {
    CacheItem item = items.get(key);
    return item != null && item.available && item.fileName.length() > 0;
  }

  /**
   * Gets the full path of an entry's file.
   * @param key The web URL
   * @return The path, or an empty string when the entry has no file
   */
  public String getPath(final String key) {
    String fileName;
    synchronized (this) {
      CacheItem item = items.get(key);
      fileName = (item != null) ? item.fileName : "";
    }
    return (fileName.length() > 0) ? getDirectory() + "/" + fileName : "";
  }

  /**
   * Sets the path of an entry's file. Only the name is kept: the file lives in the cache
   * directory. When the name changes, the entry is no longer available and the old file is
   * deleted, with the result given to the {@link DeleteResultListener}.
   * @param key The web URL
   * @param path The full path of the file
   */
  public void setPath(final String key, final String path) {
    final String name = (path != null) ? new File(path).getName() : "";
    String oldName;
    synchronized (this) {
      CacheItem item = obtain(key);
      oldName = item.fileName;
      if (oldName.equals(name)) {
        return;
      }
      item.fileName = name;
      item.available = false;
    }
    final String oldPath = getDirectory() + "/" + oldName;
    if (oldName.length() > 0 && new File(oldPath).exists()) {
      new FileDeleter(new FileDeleter.FileDeleteCallback() {
        @Override
        public void onResult(final boolean success) {
          DeleteResultListener listener = deleteResultListener;
          if (listener != null) {
            listener.onDeleteResult(key, oldPath, success);
          }
        }
      }).execute(oldPath);
    }
  }

  /**
   * Makes a path in the cache directory for a web URL's file. The name comes from the URL's last
   * path segment; a number is added when another entry uses the name or a file has it already.
   * @param key The web URL
   * @return The full path
   */
  public String createPath(final String key) {
    final String directory = getDirectory();
    String name = key != null ? key : "";
    int end = name.length();
    for (char c : new char[] {'?', '#'}) {
      int index = name.indexOf(c);
      if (index >= 0 && index < end) {
        end = index;
      }
    }
    name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
    name = name.replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() == 0 || name.startsWith(".")) {
      name = "audio" + name;
    }
    int dot = name.lastIndexOf('.');
    String base = (dot > 0) ? name.substring(0, dot) : name;
    String extension = (dot > 0) ? name.substring(dot) : "";
    synchronized (this) {
      String candidate = name;
      for (int i = 1; isNameTaken(key, candidate, directory); ++i) {
        candidate = base + "-" + i + extension;
      }
      return directory + "/" + candidate;
    }
  }

  private boolean isNameTaken(final String key, final String name, final String directory) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(key)) {
        return true;
      }
    }
    return new File(directory, name).exists();
  }

  /**
   * Gets the directory of the cached files: "audio_cache" in the app's external files directory,
   * or in its internal one when there is no external storage.
   * @return The directory's path
   */
  public String getDirectory() {
    Context context = NetworkChecker.getApplicationContext();
    if (context == null) {
      return DIRECTORY_NAME;
    }
    File base = context.getExternalFilesDir(null);
    if (base == null) {
      base = context.getFilesDir();
    }
    return new File(base, DIRECTORY_NAME).getAbsolutePath();
  }

  /**
   * Sets the state of an entry, creating the entry if needed.
   * @param key The web URL
   * @param state The new state
   */
  public void setStatus(final String key, final CacheItem.CacheState state) {
    boolean changed;
    synchronized (this) {
      boolean exists = items.containsKey(key);
      CacheItem item = obtain(key);
      changed = !exists || item.state != state;
      item.state = state;
    }
    if (changed) {
      notifyStatus(key, state);
    }
  }

  public synchronized CacheItem.CacheState getState(final String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item.state : CacheItem.CacheState.NONE;
  }

  /**
   * Sets whether an entry's file is available, creating the entry if needed.
   * @param key The web URL
   * @param flag True if the file is available
   */
  public void setFlag(final String key, final boolean flag) {
    CacheItem.CacheState state;
    synchronized (this) {
      CacheItem item = obtain(key);
      if (item.available == flag) {
        return;
      }
      item.available = flag;
      state = item.state;
    }
    notifyStatus(key, state);
  }

  /**
   * Sets the saved playback position of an entry, creating the entry if needed.
   * @param key The web URL
   * @param progress The position in milliseconds
   */
  public void setProgress(final String key, final int progress) {
    CacheItem.CacheState state;
    synchronized (this) {
      CacheItem item = obtain(key);
      if (item.progress == progress) {
        return;
      }
      item.progress = progress;
      state = item.state;
    }
    notifyStatus(key, state);
  }

  /**
   * Merges another map into this one. The other map's entries win, except those that hold
   * nothing (state NONE, not available, no file).
   * @param other The map to merge from
   */
  public void merge(final AudioCacheMap other) {
    if (other == null || other == this) {
      return;
    }
    Map<String, CacheItem> copies = new HashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        copies.put(entry.getKey(), new CacheItem(entry.getValue()));
      }
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
        CacheItem item = entry.getValue();
        boolean holdsNothing = item.state == CacheItem.CacheState.NONE && !item.available &&
            item.fileName.length() == 0;
        if (!holdsNothing || !items.containsKey(entry.getKey())) {
          items.put(entry.getKey(), item);
        }
      }
    }
  }

  /**
   * Writes the map as JSON.
   * @param stream The stream to write to; it is not closed
   * @throws IOException If writing fails
   */
  public void write(final OutputStream stream) throws IOException {
    JSONObject root = new JSONObject();
    try {
      JSONObject entries = new JSONObject();
      synchronized (this) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
          CacheItem item = entry.getValue();
          JSONObject object = new JSONObject();
          object.put("fileName", item.fileName);
          object.put("available", item.available);
          object.put("state", item.state.name());
          object.put("progress", item.progress);
          entries.put(entry.getKey(), object);
        }
      }
      root.put("version", FORMAT_VERSION);
      root.put("items", entries);
    }
    catch (JSONException e) {
      throw new IOException(e);
    }
    stream.write(root.toString().getBytes(StandardCharsets.UTF_8));
    stream.flush();
  }

  /**
   * Reads a map written by {@link #write(OutputStream)}. A download that was running when the
   * map was saved is queued again.
   * @param stream The stream to read; it is not closed
   * @param deleteResultListener The new map's delete listener
   * @return The map
   * @throws IOException If reading fails or the content is not a cache map
   */
  public static AudioCacheMap read(final InputStream stream,
                                   final DeleteResultListener deleteResultListener)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = stream.read(buffer)) > 0) {
      bytes.write(buffer, 0, count);
    }
    AudioCacheMap map = new AudioCacheMap(deleteResultListener);
    try {
      JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      JSONObject entries = root.getJSONObject("items");
      Iterator<String> keys = entries.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        JSONObject object = entries.getJSONObject(key);
        CacheItem item = new CacheItem();
        item.fileName = object.optString("fileName", "");
        item.available = object.optBoolean("available", false);
        item.progress = object.optInt("progress", 0);
        try {
          item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
        }
        catch (IllegalArgumentException e) {
          item.state = CacheItem.CacheState.NONE;
        }
        if (item.state == CacheItem.CacheState.DOWNLOADING) {
          item.state = CacheItem.CacheState.QUEUED;
        }
        map.items.put(key, item);
      }
    }
    catch (JSONException e) {
      throw new IOException(e);
    }
    return map;
  }

  private CacheItem obtain(final String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  private void notifyStatus(final String key, final CacheItem.CacheState state) {
    AudioCacheControl.AudioCacheListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, state);
    }
  }
}
