package com.TalriVan.LaguKatholikMadahBakti;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its (local) service.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak: holding the binder does not keep the service; get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
