/*
 * Returns the service object itself from onBind, so a caller in the same process can use it
 * directly without marshalling.
 */
package com.brabevik.sholawatnabi;

import android.os.Binder;

/**
 * Hands a bound component of this process the service itself.
 */
class LocalBinder<T> extends Binder {

    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
