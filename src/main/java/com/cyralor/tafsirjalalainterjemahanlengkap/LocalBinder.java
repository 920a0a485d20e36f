package com.cyralor.tafsirjalalainterjemahanlengkap;

import android.os.Binder;

/**
 * Binder that hands a bound client of this process the service itself.
 * @param <T> Class of the service.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Only clients in the same process get this object; a remote client gets a proxy.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
