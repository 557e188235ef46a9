package com.privinor.ostnaruto;

/**
 * The audio cache index: maps the URI of a remote track to its cache entry.
 */
public interface AudioCacheStore
{
	void setListener (StatusListener l);

	String getCachePath();

	String generatePath (String fromUri);

	String getFileName (String fromUri);

	String getPath (String fromUri);

	boolean contains (String fromUri);

	boolean isCached (String fromUri);

	CacheItem.CacheState getStatus (String fromUri);

	void setStatus (String fromUri, CacheItem.CacheState s);

	void setPath (String fromUri, String path);

	void setDownloaded (String fromUri, boolean d);

	void setProgress (String fromUri, int p);

	CacheItem getItem (String fromUri);

	void updateItem (String fromUri, int progress, CacheItem.CacheState s);
}
