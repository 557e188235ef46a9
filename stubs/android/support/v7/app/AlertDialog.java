// Stand-in for the support library's AlertDialog: its Builder hands on to the framework
// AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog
{
	public static class Builder
	{
		private final android.app.AlertDialog.Builder builder;

		public Builder (Context context)
		{
			builder = new android.app.AlertDialog.Builder(context);
		}

		/**
		 * The track-info dialogs call this first; the callers don't show what it sets, so it
		 * returns the builder unchanged.
		 */
		public Builder a()
		{
			return this;
		}

		public Builder setMessage (CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		public Builder setPositiveButton (int textId, DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(textId, listener);
			return this;
		}

		public Builder setNegativeButton (int textId, DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(textId, listener);
			return this;
		}

		public Builder setOnCancelListener (DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		public Builder setView (View view)
		{
			builder.setView(view);
			return this;
		}

		public android.app.AlertDialog create()
		{
			return builder.create();
		}
	}
}
