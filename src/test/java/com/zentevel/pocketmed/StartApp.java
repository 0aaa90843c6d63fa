/*
 * Walks the app as a new user's first run and prints what each screen shows. It resolves the
 * launcher activity and presses the setup alert's neutral button, which begins the data-file
 * download. It then lists the tab titles, the first tab's preference tree and the second tab's
 * rows, and ends with the activity that a later launch opens. Starting, tab switching and waiting
 * all go through Host, as in the tests.
 */
package com.zentevel.pocketmed;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): runs PocketMed in Robolectric from its launcher, as a new user's
 * first run, and prints what its screens show. Not a test; surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher: " + launcher.getComponent().getClassName());
		InitialSetupViewActivity setup = Host.start(launcher);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("alert: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage()
				+ " [" + alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "]");

		System.out.println("tap [" + alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "]: downloading "
				+ ((SharedAppState) app).URL_DATAFILE + "1.00.zip");
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The setup screen finishes after the tap's work, and only then does Host.next yield the
		// tab activity it started.
		Host.waitFor(setup::isFinishing);
		PocketMedActivity tabs = Host.next(setup);
		System.out.println("screen: " + tabs.getClass().getSimpleName());
		TabWidget widget = tabs.tabhost.getTabWidget();
		for (int i = 0; i < widget.getChildCount(); i++)
			System.out.println("  tab " + (i + 1) + ": "
					+ ((TextView) widget.getChildAt(i).findViewById(android.R.id.title)).getText());

		QuestionArrangeActivity arrange = Host.tab(tabs, 0);
		System.out.println("tab 1 (" + arrange.getClass().getSimpleName() + "):");
		print(arrange.getPreferenceScreen(), "  ");

		QuestionSerialViewActivity solve = Host.tab(tabs, 1);
		System.out.println("tab 2 (" + solve.getClass().getSimpleName() + "):");
		ListView list = (ListView) solve.findViewById(R.id.ListView);
		for (int i = 0; i < list.getCount(); i++) {
			CustomListItem row = (CustomListItem) list.getItemAtPosition(i);
			// Type 1 rows are printed as pictures. Their size comes from the drawable of a view
			// built through the adapter, so rows off screen are measured too.
			if (row.Type == 1) {
				ImageView picture = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.img);
				System.out.println("  [picture " + row.Text + ", " + picture.getDrawable().getIntrinsicWidth() + "x"
						+ picture.getDrawable().getIntrinsicHeight() + "]");
			} else {
				System.out.println("  " + row.Text);
			}
		}

		// A second launch runs once setup is done; the printed name is the activity it starts
		// next.
		InitialSetupViewActivity later = Host.launch();
		System.out.println("a later start opens: "
				+ shadowOf(later).getNextStartedActivity().getComponent().getShortClassName());
	}

	/**
	 * Walks depth first, indenting two more spaces per nested group, and prints each title with
	 * its summary only when one is set.
	 */
	static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			System.out.println(indent + p.getTitle() + (p.getSummary() == null ? "" : ": " + p.getSummary()));
			if (p instanceof PreferenceGroup) print((PreferenceGroup) p, indent + "  ");
		}
	}
}
