package com.ixlerel.dev16586.app790736;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, in the same process.
 */
public class ServiceBinder<S extends Service> extends Binder {

    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
