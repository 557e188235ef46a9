/*
 * Base for home screens: sets the dashboard_list layout with its toolbar as the action bar,
 * inflates the options menu and starts the about screen when its item is chosen.
 */
package com.privinor.ostnaruto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the home screen: a toolbar over a list, and an options menu that opens About.
 */
public abstract class DashboardActivity extends AppCompatActivity
{
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_list);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		getMenuInflater().inflate(R.menu.andromo_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// Returning true marks the about item handled; any other item goes to the superclass.
		if (item.getItemId() == R.id.about)
		{
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
