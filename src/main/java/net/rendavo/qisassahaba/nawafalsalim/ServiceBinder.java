/*
 * Wraps a service in a binder for in-process clients; a client reads it through service.get(),
 * which returns null once the service has been collected.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. The service is held weakly, so a client that keeps the binder
 * after unbinding does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
