package com.zentevel.pocketmed;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zentevel.pocketmed.server.PocketMedServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone's part of a run in Robolectric (shared/HOST.md), for the tests and StartApp. */
final class Host {
	private static int devices;

	/** Before the app starts: its server, a device id of its own, and its content provider. */
	static void start() throws Exception {
		PocketMedServer.start();
		Context app = RuntimeEnvironment.getApplication();
		Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID,
				"device-" + (++devices) + "-" + System.nanoTime());
		Robolectric.setupContentProvider(SQLProvider.class, "com.zentevel.pocketmed.SQLProvider");
	}

	/** Starts the manifest's launcher, as the phone's launcher does. */
	static <T extends Activity> T launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Runs the activity that `from` started last. */
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		return start(intent);
	}

	/** A later start, with the first-run setup done (its data folder made): the tabs, on tab 1. */
	static PocketMedActivity tabs() throws Exception {
		SharedAppState app = (SharedAppState) RuntimeEnvironment.getApplication();
		new File(app.FOLDER_SDCARD).mkdirs();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("1.00.completed", true).commit();
		return next(launch());
	}

	/** Shows tab i and returns its activity. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(PocketMedActivity tabs, int i) {
		tabs.tabhost.setCurrentTab(i);
		idle();
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a preference of a preference screen. */
	static void tap(PreferenceActivity screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		idle();
	}

	/** The question screen on one question, as the lists and today's notices open it. */
	static QuestionSerialViewActivity question(int id) throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), QuestionSerialViewActivity.class)
				.putExtra("selection", "ID='" + id + "'").putExtra("viewMode", "questionViewMode"));
	}

	/** The rows of a list of CustomListItem. */
	static List<CustomListItem> rows(Activity screen, int list) {
		ListAdapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
		List<CustomListItem> rows = new ArrayList<CustomListItem>();
		for (int i = 0; i < adapter.getCount(); i++) rows.add((CustomListItem) adapter.getItem(i));
		return rows;
	}

	/** The position of the first row with that tag, or -1. */
	static int find(Activity screen, int list, int tag) {
		List<CustomListItem> rows = rows(screen, list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).Tag == tag) return i;
		return -1;
	}

	static void tapRow(Activity screen, int list, int position) {
		shadowOf((ListView) screen.findViewById(list)).performItemClick(position);
		idle();
	}

	/** The message of the latest alert, or null when none was shown. */
	static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, as the app's threads post to it. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			idle();
		}
	}
}
