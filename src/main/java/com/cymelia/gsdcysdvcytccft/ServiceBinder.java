package com.cymelia.gsdcysdvcytccft;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services return from onBind: clients get the service itself through serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
