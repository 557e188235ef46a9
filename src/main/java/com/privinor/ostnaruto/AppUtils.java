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
}
