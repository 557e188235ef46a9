// Stand-in for the support MultiDex library: nothing to do, every dex loads natively.
package android.support.multidex;

import android.content.Context;

public class MultiDex
{
	public static void install (Context context)
	{
	}
}
