package com.drasaria.lagu.korea;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the local service instance. */
class ServiceBinder<S> extends Binder {
	/**
	 * Weak, so the binder does not keep the service alive; get() may return null.
	 */
	final WeakReference<S> service;

	ServiceBinder(S service) {
		this.service = new WeakReference<S>(service);
	}
}
