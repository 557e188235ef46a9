package com.privinor.ostnaruto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * Colour a theme attribute points to.
	 */
	static int getAttrColor (Context context, int attr)
	{
		return readColor(context, attr, Color.BLACK);
	}

	/**
	 * Resource id a theme attribute points to, 0 if none.
	 */
	static int getThemeResId (Context context, int attr)
	{
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	static Context getThemedContext (Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * Primary text colour of the themed context (the active tint).
	 */
	static int readColor (Context themed)
	{
		return readColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * Secondary text colour of the themed context (the icon tint), or fallback when the theme has
	 * none.
	 */
	static int getSecondaryTint (Context themed, int fallback)
	{
		return readColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * Primary text colour of the given theme.
	 */
	static int getTextColor (Context context, int themeRes)
	{
		return readColor(getThemedContext(context, themeRes));
	}

	/**
	 * Black or white, whichever stands out against the colour.
	 */
	static int getContrastColor (int color)
	{
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Even mix of two colours, channel by channel.
	 */
	static int blendColors (int a, int b)
	{
		return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
				(Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
	}

	private static int readColor (Context context, int attr, int fallback)
	{
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
