package com.ixlelix.lagubagindasoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, without a Context from the caller: the
 * application context is taken from the running process.
 */
public final class NetworkChecker {
  private NetworkChecker() {
  }

  /**
   * Checks for any connected network.
   * @return True if a network is connected, otherwise false
   */
  public static boolean isConnected() {
    NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Checks for a connected Wi-Fi network.
   * @return True if the active network is a connected Wi-Fi network, otherwise false
   */
  public static boolean isWifiConnected() {
    NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnected() &&
        info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  private static NetworkInfo getActiveNetworkInfo() {
    Context context = getApplicationContext();
    if (context == null) {
      return null;
    }
    ConnectivityManager manager =
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager != null ? manager.getActiveNetworkInfo() : null;
  }

  /**
   * Gets the application of the running process.
   * @return The application context, or null if there is none yet
   */
  static Context getApplicationContext() {
    try {
      Object application = Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
      return (Context)application;
    }
    catch (Exception e) {
      return null;
    }
  }
}
