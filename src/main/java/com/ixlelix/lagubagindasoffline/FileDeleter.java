package com.ixlelix.lagubagindasoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
  /**
   * Told whether every file was deleted.
   */
  public interface FileDeleteCallback {
    void onResult(boolean success);
  }

  private final FileDeleteCallback callback;

  public FileDeleter(final FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    boolean success = true;
    for (String path : paths) {
      // A file that is already gone counts as deleted.
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
          success = false;
        }
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    if (callback != null) {
      callback.onResult(success);
    }
  }
}
