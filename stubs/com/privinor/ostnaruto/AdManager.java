// Stand-in for the ad service: shows no ads.
package com.privinor.ostnaruto;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
	private AdManager()
	{
	}

	public static void initialize()
	{
	}

	public static void loadBanner (Activity activity, LinearLayout container)
	{
	}

	public static void resume()
	{
	}
}
