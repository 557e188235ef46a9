// Stand-in for the support library's AlertDialog: its Builder is the obfuscated builder c.a.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog
{
	public static class Builder extends c.a
	{
		public Builder (Context context)
		{
			super(context);
		}
	}
}
