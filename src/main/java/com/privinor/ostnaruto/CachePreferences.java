/*
 * Reads two switches from the application's default shared preferences on every call, so a changed
 * setting takes effect on the next read; caching defaults to on and auto-download to off.
 */
package com.privinor.ostnaruto;

import android.preference.PreferenceManager;

/**
 * The cache settings, read from the app's default preferences.
 */
public final class CachePreferences
{
	private CachePreferences()
	{
	}

	public static boolean isCacheEnabled()
	{
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("cache_enabled", true);
	}

	public static boolean isAutoDownloadEnabled()
	{
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("cache_auto_download", false);
	}
}
