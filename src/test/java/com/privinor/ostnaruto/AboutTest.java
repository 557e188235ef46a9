package com.privinor.ostnaruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest
{
	@Test
	public void showsVersionDeveloperBuildAndCopyrightAndUpCloses()
	{
		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertEquals("About Ostnaruto", about.getActionBar().getTitle());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		assertEquals("Developed by Sample Developer", text(about, R.id.app_developer));
		assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
		assertEquals("Build 5.0.5/404", text(about, R.id.build_version));
		assertEquals("Copyright 2017", text(about, R.id.copyright));
		assertEquals(View.GONE, about.findViewById(R.id.andromo_logo).getVisibility());

		// Clicking the home item acts as Up; the screen must then be finishing.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	/**
	 * Returns a TextView's shown text as a plain string for comparison.
	 */
	private static String text (AndromoAboutActivity about, int id)
	{
		return ((TextView) about.findViewById(id)).getText().toString();
	}
}
