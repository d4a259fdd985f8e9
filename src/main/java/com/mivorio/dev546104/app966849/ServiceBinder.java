package com.mivorio.dev546104.app966849;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the reference is weak, so it can turn null. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
