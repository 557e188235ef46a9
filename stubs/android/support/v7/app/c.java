// Stand-in for the support library's obfuscated alert dialog class; its builder `a` hands on to
// the framework AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
	public static class a
	{
		private final android.app.AlertDialog.Builder builder;

		public a (Context context)
		{
			builder = new android.app.AlertDialog.Builder(context);
		}

		public a a()
		{
			return this;
		}

		public a b (CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		public a a (DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public a b (DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a (DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		public a a (View view)
		{
			builder.setView(view);
			return this;
		}

		public android.app.AlertDialog b()
		{
			return builder.create();
		}
	}
}
