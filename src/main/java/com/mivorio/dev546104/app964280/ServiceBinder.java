package com.mivorio.dev546104.app964280;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service; a bound client reads the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
