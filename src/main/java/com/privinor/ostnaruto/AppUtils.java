package com.privinor.ostnaruto;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
final class AppUtils
{
	private AppUtils()
	{
	}

	static String getVersionName (Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	/**
	 * Value the screens cache and hand back to getAppName; the app has one theme, so it is 0.
	 */
	static int getThemeIndex (Context context)
	{
		return 0;
	}

	/**
	 * Label of the application.
	 */
	static String getAppName (Context context, int themeIndex)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
