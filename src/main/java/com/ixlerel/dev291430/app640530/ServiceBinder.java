package com.ixlerel.dev291430.app640530;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service; clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
