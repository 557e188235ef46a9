// Stand-in for the support library's obfuscated ContextCompat twin: the same permission check.
package android.support.v4.content;

import android.content.Context;

public class a_2
{
	public static int checkSelfPermission (Context context, String permission)
	{
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
