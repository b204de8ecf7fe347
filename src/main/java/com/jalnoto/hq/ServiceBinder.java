/*
 * Gives a bound client the service through serviceReference; the client calls get() and must
 * handle null once the service has been collected.
 */
package com.jalnoto.hq;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service: holds a weak reference to the service, so a client that
 * outlives it does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		this.serviceReference = new WeakReference<>(service);
	}
}
