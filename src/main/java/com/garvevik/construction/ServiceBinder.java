/*
 * Gives bound local clients a way to reach a service without the binder keeping it alive.
 */
package com.garvevik.construction;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it keeps only a weak reference to its service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers check it.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
