package com.privinor.ostnaruto;

/**
 * Application-wide singleton, created the first time it is asked for.
 */
public final class ServiceManager
{
	static final class Holder
	{
		static final ServiceManager INSTANCE = new ServiceManager();
	}

	private ServiceManager()
	{
	}
}
