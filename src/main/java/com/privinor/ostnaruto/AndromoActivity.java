package com.privinor.ostnaruto;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the content screens: lays out the screen through setContentView(), sets the layout's
 * toolbar as the action bar, navigates Up to the first parent that resolves and opens About from
 * the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Answers whether one of an activity's parent classes is an activity of this package; the
	 * answer is kept after the first question.
	 */
	public static class ParentReachabilityChecker
	{
		private Boolean reachable;

		public ParentReachabilityChecker()
		{
		}

		public boolean isReachable (AndromoActivity activity, String themeKey)
		{
			if (reachable == null)
				reachable = (activity.findParentIntent() != null);
			return reachable;
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate (Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int toolbarColor = a.getColor(0, -1);
		a.recycle();
		onToolbarSwatchReady(toolbarColor, -1);
	}

	protected void setContentView()
	{
	}

	protected void setToolbarTitle (int resId)
	{
		if (getActionBar() != null)
			getActionBar().setTitle(resId);
		else
			setTitle(resId);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected void onToolbarSwatchReady (int toolbarColor, int toolbarForegroundColor)
	{
	}

	protected boolean onCreateOptionsMenu (MenuInflater inflater, Menu menu, boolean showShare)
	{
		inflater.inflate(R.menu.andromo_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			Intent parent = isParentReachable() ? findParentIntent() : null;
			if (parent != null)
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		case R.id.about:
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Intent for the first parent class that resolves to an activity of this package, or null. */
	private Intent findParentIntent()
	{
		for (String className : getParentClassNamesArray())
		{
			Intent intent = new Intent().setClassName(this, className);
			if (intent.resolveActivity(getPackageManager()) != null)
				return intent;
		}
		return null;
	}
}
