package com.drarivex.rnaitsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its in-process service. The reference is weak, so a client that outlives
 * the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
