/*
 * Lets a client bound to a service in the same process reach the service object directly.
 */
package com.aldaria.lapoenya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the local service itself. The reference is weak so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service is collected, so clients must check the result.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
