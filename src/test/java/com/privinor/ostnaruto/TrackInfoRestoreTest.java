package com.privinor.ostnaruto;

import static com.privinor.ostnaruto.TestSupport.openScreen;
import static com.privinor.ostnaruto.TestSupport.select;
import static com.privinor.ostnaruto.TestSupport.text;
import static com.privinor.ostnaruto.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Each audio screen recreated (a rotation) while the tags of an asset track are being read. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoRestoreTest
{
	private static final int TRACK_INFO_GROUP = 6, PROGRESS_DIALOG = 3;

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> screens()
	{
		return TestSupport.screens();
	}

	private final String screen;

	public TrackInfoRestoreTest(String screen)
	{
		this.screen = screen;
	}

	@Test
	public void theRestoredProgressDialogReadsTheTagsBeforeTheListHasLoaded() throws Exception
	{
		ActivityController<? extends Activity> controller = openScreen(Class.forName("com.privinor.ostnaruto.Audio" + screen).asSubclass(Activity.class));
		ListView list = controller.get().findViewById(R.id.recycler);
		select(controller.get(), list.getAdapter().getView(0, null, list), TRACK_INFO_GROUP);
		controller.recreate();
		// Robolectric keeps no managed dialog over a recreate: the progress dialog is shown again
		// as the framework restores it, before the playlist manager has answered.
		controller.get().showDialog(PROGRESS_DIALOG);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 1000);
		assertEquals("Track 1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}
}
