package com.privinor.ostnaruto;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		// set up the action bar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// setSupportActionBar has to run before getSupportActionBar for the toolbar to back the
		// action bar; without a toolbar, whatever action bar the theme supplies is configured
		// instead, and null skips the whole block.
		if (toolbar != null) setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.a();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.b();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// show the application version
		TextView textView;
		textView = (TextView) findViewById(R.id.app_version);
		if (textView != null)
		{
			// Html.fromHtml turns markup in the formatted string into styled text; the version
			// name itself comes from AppUtils.
			textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this))));
		}

		// show author of the app
		textView = (TextView) findViewById(R.id.app_developer);
		if (textView != null)
		{
			// The name is wrapped in b tags so fromHtml renders it bold, and the view is made
			// visible in case the layout starts it hidden.
			textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
			textView.setVisibility(View.VISIBLE);
		}

		// display version of the app's content
		textView = (TextView) findViewById(R.id.build_version);
		if (textView != null) textView.setText(getString(R.string.about_dialog_build_version, "5.0.5/404"));

		// show the copyright
		textView = (TextView) findViewById(R.id.copyright);
		if (textView != null) textView.setText(getString(R.string.about_dialog_copyright, "2017"));

		// supress display of analytics notice
		View view = findViewById(R.id.analytics_notice);
		if (view != null) view.setVisibility(View.GONE);
		view = findViewById(R.id.about_separator);
		if (view != null) view.setVisibility(View.VISIBLE);

		// supress display of other stuff
		view = findViewById(R.id.about_andromo);
		if (view != null) view.setVisibility(View.GONE);
		view = findViewById(R.id.andromo_logo);
		if (view != null) view.setVisibility(View.GONE);
		view = findViewById(R.id.andromo_banner);
		if (view != null) view.setVisibility(View.GONE);

		// hide the custom text by default
		textView = (TextView) findViewById(R.id.custom_text);
		if (textView != null)
		{
			textView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The up arrow finishes this activity instead of navigating to a declared parent; super
		// still runs and its result is returned.
		if (id == android.R.id.home) finish();
		return super.onOptionsItemSelected(item);
	}
}
