package com.privinor.ostnaruto;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener
{
	void onStatusChanged (String fromUri, CacheItem.CacheState status);
}
