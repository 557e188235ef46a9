package com.privinor.ostnaruto;

/**
 * Application-wide singleton, created the first time it is asked for.
 */
public final class DeviceMonitor
{
	static final class Holder
	{
		static final DeviceMonitor INSTANCE = new DeviceMonitor();
	}

	private DeviceMonitor()
	{
	}
}
