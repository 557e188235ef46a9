// Stand-in for the support library's AppCompatActivity: a framework Activity whose action bar
// is a framework Toolbar. Only the members the app calls.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
	public void setSupportActionBar (android.support.v7.widget.Toolbar toolbar)
	{
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar()
	{
		android.app.ActionBar actionBar = getActionBar();
		return (actionBar == null) ? null : new ActionBar(actionBar);
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}
}
