/*
 * Boots the app from its manifest and checks the home screen. The launcher activity, resolved from
 * the launch intent, must list the titles of one string array. Clicking row i must start the class
 * named at index i of a second array, and the options menu must open the about screen.
 */
package com.privinor.ostnaruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way Android does: the manifest's Application, then its launcher. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void startsOnTheHomeScreenListingTheAudioScreens() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AndromoApplication);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name comes from the package manager's resolution of the launch intent, so the
		// test follows whichever activity the manifest marks as the launcher.
		String launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		Activity home = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();

		ListView list = home.findViewById(android.R.id.list);
		List<String> shown = new ArrayList<>();
		// Reads the titles from the adapter, the strings the list shows.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add((String) list.getAdapter().getItem(i));
		System.out.println("Home screen of " + launcher + " lists: " + shown);
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.activity_000_item_titles)), shown);
		assertEquals(app.getString(R.string.app_name), home.getActionBar().getTitle());

		for (int i = 0; i < shown.size(); i++)
		{
			// getNextStartedActivity removes each started intent as it reads it, so after every
			// click the next intent is the one that row started.
			list.performItemClick(null, i, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(app.getResources().getStringArray(R.array.activity_000_item_classes)[i], started.getComponent().getClassName());
		}
	}

	@Test
	public void optionsMenuOpensAbout()
	{
		Dashboard000 home = Robolectric.buildActivity(Dashboard000.class).setup().get();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(home).clickMenuItem(R.id.about));
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
