/*
 * Hands the service to bound clients through a weak reference, so a client must check get() for
 * null before using it.
 */
package com.mivorio.dev230101.app214460;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it holds a reference to the running service.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
