package com.privinor.ostnaruto;

/**
 * State of one remote track in the audio cache.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public int progress;
	public String path;

	/**
	 * A placeholder for a URI the cache does not know: NONE, not downloaded.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
