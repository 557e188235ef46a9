package com.privinor.ostnaruto;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; the client reads the service through the weak
 * reference.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder (T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
