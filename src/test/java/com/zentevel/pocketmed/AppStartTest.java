/*
 * Robolectric tests of the first start and of the tabs. On a first run, the setup screen grants
 * the free package and asks through an alert. It then downloads and unzips the data from the local
 * PocketMedServer, and on failure shows an error alert whose button starts the download again. A
 * later start, with the completed flag set by Host.tabs, skips the alert and opens five tabs. Each
 * test first calls Host.start, which starts the server, gives a new device id and registers
 * SQLProvider before any activity is launched.
 */
package com.zentevel.pocketmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zentevel.pocketmed.server.PocketMedServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 (start and first-run setup) and 2 (tabs). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	SharedAppState app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = (SharedAppState) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * The setup alerts here are answered with their neutral button. Idling the main looper
	 * afterwards runs whatever the click posted.
	 */
	static void tapAlertButton() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle();
	}

	@Test
	public void firstRunGrantsTheFreePackageDownloadsAndUnzipsTheDataThenOpensTheTabs() throws Exception {
		InitialSetupViewActivity setup = Host.launch();
		assertTrue(CurrentStateContainer.isPurchased(app, "arrange_package_krae2006"));
		assertTrue(prefs.getBoolean("arrange_package_krae2006", false));
		assertFalse(CurrentStateContainer.isPurchased(app, "arrange_package_krae2007"));
		assertEquals(app.getString(R.string.CAPTION_INIT_ALERT_DETAIL_NEEDSUPDATE), Host.alertMessage());

		tapAlertButton();
		// Download and unzip run off the main thread and post back to it, so the test polls until
		// the setup screen finishes.
		Host.waitFor(setup::isFinishing);
		// The alert was shown first, so the second shown dialog is the download progress dialog.
		ProgressDialog download = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals(app.getString(R.string.CAPTION_INIT_PROGRESS_DOWNLOADING), shadowOf(download).getMessage());
		assertTrue(prefs.getBoolean("1.00.completed", false));
		assertTrue(new File(app.FOLDER_SDCARD, "2006-IM-1.png").exists());

		// Tab 2's first question is 2006 IM 1, whose picture came with the data.
		QuestionSerialViewActivity solve = Host.tab(Host.next(setup), 1);
		ListView list = (ListView) solve.findViewById(R.id.ListView);
		assertEquals("2006년 내과 1번", ((CustomListItem) list.getAdapter().getItem(0)).Text);
		// Position 2 holds the picture row, whose drawable comes from the unzipped file.
		ImageView picture = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.img);
		assertEquals(320, picture.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void aZipThatCannotBeOpenedShowsTheUnzipErrorWhoseButtonDownloadsAgain() throws Exception {
		// Marks the zip as already downloaded and puts a file that is not a zip in its place. The
		// setup therefore goes straight on to unzipping and fails there.
		prefs.edit().putBoolean("1.00.downloaded", true).commit();
		new File(app.FOLDER_DOWNLOAD).mkdirs();
		FileOutputStream out = new FileOutputStream(app.FOLDER_DOWNLOAD + "1.00.zip");
		out.write("not a zip".getBytes());
		out.close();
		InitialSetupViewActivity setup = Host.launch();
		tapAlertButton();
		String error = app.getString(R.string.CAPTION_INIT_ALERT_ERROR_UNZIPPING);
		Host.waitFor(() -> error.equals(Host.alertMessage()));
		// Lets late posts from the worker thread land before checking that the setup did not
		// finish.
		Thread.sleep(200);
		Host.idle();
		assertFalse(setup.isFinishing());
		assertFalse(prefs.getBoolean("1.00.completed", false));

		// The retry downloads a real zip from the server, which then unzips and completes.
		tapAlertButton();
		Host.waitFor(setup::isFinishing);
		assertTrue(prefs.getBoolean("1.00.completed", false));
	}

	@Test
	public void aFailedDownloadShowsTheDownloadErrorWhoseButtonDownloadsAgain() throws Exception {
		// With the server stopped, the download fails. The finally block restarts the server even
		// when an assertion throws, so the retry below and later tests can reach it.
		PocketMedServer.stop();
		InitialSetupViewActivity setup;
		try {
			setup = Host.launch();
			tapAlertButton();
			String error = app.getString(R.string.CAPTION_INIT_ALERT_ERROR_DOWNLOADING);
			Host.waitFor(() -> error.equals(Host.alertMessage()));
			assertFalse(setup.progressDialog.isShowing());
			assertFalse(setup.isFinishing());
			assertFalse(prefs.getBoolean("1.00.downloaded", false));
		} finally {
			PocketMedServer.start();
		}
		tapAlertButton();
		Host.waitFor(setup::isFinishing);
		assertTrue(prefs.getBoolean("1.00.completed", false));
	}

	@Test
	public void aLaterRunOpensFiveTabsAtOnceEachStartingItsActivity() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		// No alert is shown at all, since the completed flag makes the setup go straight to the
		// tabs.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof QuestionArrangeActivity);
		int[] captions = {R.string.CAPTION_TAB_1, R.string.CAPTION_TAB_2, R.string.CAPTION_TAB_3,
				R.string.CAPTION_TAB_4, R.string.CAPTION_TAB_5};
		Class<?>[] activities = {QuestionArrangeActivity.class, QuestionSerialViewActivity.class,
				TodayViewActivity.class, StatisticsViewActivity.class, UserPreferencesActivity.class};
		TabWidget widget = tabs.tabhost.getTabWidget();
		assertEquals(5, widget.getChildCount());
		// Host.tab switches tabs and idles, so each tab's activity has been started before its
		// class is checked.
		for (int i = 0; i < 5; i++) {
			TextView caption = (TextView) widget.getChildAt(i).findViewById(android.R.id.title);
			assertEquals(app.getString(captions[i]), caption.getText().toString());
			Activity activity = Host.tab(tabs, i);
			assertEquals(activities[i], activity.getClass());
		}
	}
}
