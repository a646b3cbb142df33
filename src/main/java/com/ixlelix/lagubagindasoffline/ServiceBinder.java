package com.ixlelix.lagubagindasoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service weakly, so a client that
 * outlives the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(final T service) {
    serviceRef = new WeakReference<>(service);
  }
}
