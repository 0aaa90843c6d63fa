/*
 * Drives the app's server-backed screens end to end under Robolectric: registering and testing
 * logins in the settings tab, posting board questions and replies, the today list, the statistics
 * menu, and taking and reviewing daily exams. Each test calls Host.start, opens the tab activity,
 * usually registers a fresh id, then finds rows by their tags and polls for background replies
 * with Host.waitFor. Tests that stop PocketMedServer restart it in a finally block, so the tests
 * that follow still reach it.
 */
package com.zentevel.pocketmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentevel.pocketmed.server.PocketMedServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (board), 9 (today), 11 (statistics menu), 12 and 13 (exams) and 16 (user settings). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * The application is cast to SharedAppState, and prefs is its default preference store.
	 * Register writes the id, password and auto-login keys there, so tests can both check and seed
	 * those keys directly.
	 */
	SharedAppState app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = (SharedAppState) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Resolves a string resource, so assertions compare against the app's own captions instead of
	 * copied text.
	 */
	String word(int id) {
		return app.getString(id);
	}

	/** Registers a new user in the settings tab, which stores it and turns auto-login on. */
	String register(PocketMedActivity tabs, String id) throws Exception {
		// Tab 4 is settings. The result is the text of the latest toast once one exists. A caller
		// that registers twice must call ShadowToast.reset between the calls, or the wait passes
		// at once on the earlier toast.
		UserPreferencesActivity settings = Host.tab(tabs, 4);
		Host.tap(settings, "userpref_register");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.userregister_id)).setText(id);
		((EditText) dialog.findViewById(R.id.userregister_password)).setText(PASSWORD);
		// Idling runs the main-looper work posted by the click before the wait begins.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** An id and a password as users type them, with a space, '&', '=' and Korean, sent as they are. */
	static final String PASSWORD = "s&cret pw=1";

	/**
	 * The prefix holds a space and Korean text, and the nanosecond clock makes each call yield a
	 * different id, so tests do not depend on each other's registrations.
	 */
	static String newId() {
		return "의사 " + System.nanoTime();
	}

	/** Types into the text box of the row with that tag and taps its button. */
	static void write(Activity solve, int tag, String text) {
		// getChildAt indexes only the visible children. The row is therefore scrolled into view
		// and the looper idled first, and its child index is its position minus the first visible
		// position. For example, position 12 with position 9 first on screen is child 3.
		ListView list = (ListView) solve.findViewById(R.id.ListView);
		int position = Host.find(solve, R.id.ListView, tag);
		list.setSelection(position);
		Host.idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		((EditText) row.findViewById(R.id.questiontextinput)).setText(text);
		row.findViewById(R.id.questionsubmitbutton).performClick();
		Host.idle();
	}

	static CustomListItem post(Activity solve) {
		// Returns null while Host.find gives a negative position for tag 10, which lets tests poll
		// until the board's post row has loaded.
		int position = Host.find(solve, R.id.ListView, 10);
		return position < 0 ? null : Host.rows(solve, R.id.ListView).get(position);
	}

	@Test
	public void theBoardLoadsPostsAQuestionAndAReply() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		String id = newId();
		register(tabs, id);
		// Question 1, then row 3; the box tagged 9 takes a new question.
		QuestionSerialViewActivity solve = Host.question(1);
		Host.tapRow(solve, R.id.ListView, 3);
		write(solve, 9, "왜 폐렴사슬알균인가요?");
		Host.waitFor(() -> post(solve) != null);
		// The first reply entry is the question itself, filed under the registered id.
		assertEquals(id, post(solve).replyData.get(0).memberName);
		assertEquals("왜 폐렴사슬알균인가요?", post(solve).replyData.get(0).text);

		// The box tagged 10 adds a reply, so the wait below is for a second entry.
		write(solve, 10, "가장 흔하기 때문입니다.");
		Host.waitFor(() -> post(solve) != null && post(solve).replyData.size() == 2);
		ListView list = (ListView) solve.findViewById(R.id.ListView);
		// Builds the row through the adapter, so the check does not depend on that row being on
		// screen.
		View row = list.getAdapter().getView(Host.find(solve, R.id.ListView, 10), null, list);
		assertEquals("가장 흔하기 때문입니다.", ((TextView) row.findViewById(R.id.replydetail)).getText().toString());
	}

	@Test
	public void theBoardRefusesAnUnregisteredUserAndShowsTheTimeOutWhenTheServerIsDown() throws Exception {
		Host.tabs();
		// Seeds an id that was never registered, with auto-login on, so posting is refused with
		// the not-registered alert.
		prefs.edit().putString("userpref_id", newId()).putString("userpref_password", "x")
				.putBoolean("userpref_autologin", true).commit();
		QuestionSerialViewActivity solve = Host.question(1);
		Host.tapRow(solve, R.id.ListView, 3);
		write(solve, 9, "질문");
		String notRegistered = word(R.string.CAPTION_REPLY_WRITE_RESULT_NOTREGISTERED);
		Host.waitFor(() -> notRegistered.equals(Host.alertMessage()));

		// With the server stopped, the same post must end in the timeout alert; finally restarts
		// the server even if the wait fails.
		PocketMedServer.stop();
		try {
			write(solve, 9, "질문");
			String timeout = word(R.string.CAPTION_CONNECTION_TIMEOUT);
			Host.waitFor(() -> timeout.equals(Host.alertMessage()));
		} finally {
			PocketMedServer.start();
		}
	}

	@Test
	public void todayListsNoticesAndPostsAndOpensThem() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		register(tabs, newId());
		QuestionSerialViewActivity solve = Host.question(3);
		Host.tapRow(solve, R.id.ListView, 4);
		write(solve, 9, "충수염 질문");
		Host.waitFor(() -> post(solve) != null);
		write(solve, 10, "충수염 답글");
		Host.waitFor(() -> post(solve).replyData.size() == 2);

		TodayViewActivity today = Host.tab(tabs, 2);
		// The today tab is index 2. The two tag-19 rows come first, then the reply tagged 18 ahead
		// of the question tagged 17 that was written before it.
		Host.waitFor(() -> Host.rows(today, R.id.todayviewlist).size() >= 4);
		List<CustomListItem> rows = Host.rows(today, R.id.todayviewlist);
		assertEquals(19, rows.get(0).Tag);
		assertEquals(19, rows.get(1).Tag);
		assertEquals("충수염 답글", rows.get(2).Text);
		assertEquals(18, rows.get(2).Tag);
		assertEquals("충수염 질문", rows.get(3).Text);
		assertEquals(17, rows.get(3).Tag);

		// Row 0 opens a topic screen whose first related row is the page under SERVER_BASE; row 3
		// opens the question's screen, headed by its title.
		Host.tapRow(today, R.id.todayviewlist, 0);
		TopicViewActivity notice = Host.next(today);
		assertEquals(word(R.string.SERVER_BASE) + "notices/1.html", Host.rows(notice, R.id.relatedquestionlist).get(0).Text);
		Host.tapRow(today, R.id.todayviewlist, 3);
		assertEquals("2006년 외과 1번", Host.rows(Host.next(today), R.id.ListView).get(0).Text);
	}

	@Test
	public void theStatisticsMenuOpensItsScreens() throws Exception {
		StatisticsViewActivity statistics = Host.tab(Host.tabs(), 3);
		// keys and screens pair by index, so both arrays must keep the same length and order.
		String[] keys = {"statistics_previousexam", "statistics_weakest_questions", "statistics_weakest_topics"};
		Class<?>[] screens = {ReviewTodayQuestionListViewActivity.class, WrongQuestionListViewActivity.class,
				WrongTopicListViewActivity.class};
		for (int i = 0; i < keys.length; i++) {
			Host.tap(statistics, keys[i]);
			assertEquals(screens[i], Host.next(statistics).getClass());
		}
	}

	@Test
	public void todaysExamIsAnsweredThenSubmittedForItsScoreAndRank() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		register(tabs, newId());
		StatisticsViewActivity statistics = Host.tab(tabs, 3);
		Host.tap(statistics, "statistics_todayexam");
		// The exam screen starts only after the tap's background work, so the test waits for an
		// activity to be started before taking it.
		Host.waitFor(() -> shadowOf(statistics).peekNextStartedActivity() != null);
		QuestionSerialViewActivity exam = Host.next(statistics);
		// A choice c is the row tagged c+1, so choosing 4 taps tag 5. Against the key, choices 1,
		// 2, 4 and 5 match and the final 1 misses the 3, which gives the expected 4점.
		int[] chosen = {1, 2, 4, 5, 1}; // the key is 1 2 4 5 3
		for (int i = 0; i < chosen.length; i++) {
			assertEquals((i + 1) + "/5", Host.rows(exam, R.id.ListView).get(0).Text);
			// The submit row tagged 21 is absent while questions remain; tag 12 moves to the next
			// question, and Type 6 marks the chosen row.
			assertEquals(-1, Host.find(exam, R.id.ListView, 21));
			Host.tapRow(exam, R.id.ListView, Host.find(exam, R.id.ListView, chosen[i] + 1));
			assertEquals(6, Host.rows(exam, R.id.ListView).get(Host.find(exam, R.id.ListView, chosen[i] + 1)).Type);
			if (i < 4) Host.tapRow(exam, R.id.ListView, Host.find(exam, R.id.ListView, 12));
		}
		// After the fifth answer the submit row appears; the alert must read the score followed by
		// a count and a rank.
		Host.tapRow(exam, R.id.ListView, Host.find(exam, R.id.ListView, 21));
		Host.waitFor(() -> Host.alertMessage() != null && Host.alertMessage().startsWith("4점 :"));
		assertTrue(Host.alertMessage().matches("4점 :\\d+명 중 \\d+등"));
	}

	@Test
	public void pastExamsOpenInReviewModeWithTheAnswersGiven() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		String id = newId();
		register(tabs, id);
		String date = LocalDate.now().toString();
		// Submits today's answers straight to the server with the device's ANDROID_ID and the
		// URL-encoded id and password. ANSWER=21453 against key 12453 matches places 3, 4 and 5,
		// which is 3 points.
		String device = Settings.System.getString(app.getContentResolver(), Settings.System.ANDROID_ID);
		InputStream submitted = new URL(word(R.string.SERVER_BASE) + word(R.string.SERVER_TODAY) + "?questiontype=daily&questiondate="
				+ date + "&UDID=" + device + "&USERID=" + URLEncoder.encode(id, "utf-8") + "&password=" + URLEncoder.encode(PASSWORD, "utf-8")
				+ "&ANSWER=21453&mode=todayquestionsubmit").openStream();
		// The request is sent on openStream; the body is not needed.
		submitted.close();

		StatisticsViewActivity statistics = Host.tab(tabs, 3);
		Host.tap(statistics, "statistics_previousexam");
		ReviewTodayQuestionListViewActivity past = Host.next(statistics);
		// The single row is this submission, shown as date, then 3점/5점.
		Host.waitFor(() -> Host.rows(past, R.id.questionreviewlist).size() == 1);
		assertTrue(Host.rows(past, R.id.questionreviewlist).get(0).Text.startsWith(date + ":3점/5점 : "));

		Host.tapRow(past, R.id.questionreviewlist, 0);
		QuestionSerialViewActivity review = Host.next(past);
		List<CustomListItem> rows = Host.rows(review, R.id.ListView);
		assertEquals("1/5", rows.get(0).Text);
		// Review mode labels the correct row tagged 15. The given answer 2 is the row tagged 3,
		// marked Type 6, and rows tagged 7 and 8 are shown.
		assertEquals("폐렴사슬알균 (정답)", rows.get(Host.find(review, R.id.ListView, 15)).Text);
		assertEquals(6, rows.get(Host.find(review, R.id.ListView, 3)).Type);
		assertTrue(Host.find(review, R.id.ListView, 7) > 0);
		assertTrue(Host.find(review, R.id.ListView, 8) > 0);
		// Tag 12 moves to question 2, where the given answer 1 is the row tagged 2.
		Host.tapRow(review, R.id.ListView, Host.find(review, R.id.ListView, 12));
		assertEquals("2/5", Host.rows(review, R.id.ListView).get(0).Text);
		assertEquals(6, Host.rows(review, R.id.ListView).get(Host.find(review, R.id.ListView, 2)).Type);
	}

	@Test
	public void settingsRegisterTestTheLoginAndAskForALostPassword() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		String id = newId();
		// A successful registration also stores the id and password and turns auto-login on.
		assertEquals(word(R.string.SERVER_REGISTER_RESULT_SUCCEED_USERMESSAGE), register(tabs, id));
		assertEquals(id, prefs.getString("userpref_id", null));
		assertEquals(PASSWORD, prefs.getString("userpref_password", null));
		assertTrue(prefs.getBoolean("userpref_autologin", false));
		UserPreferencesActivity settings = Host.tab(tabs, 4);
		assertEquals(id, settings.findPreference("userpref_id").getSummary());

		String[] passwords = {PASSWORD, "wrong"};
		int[] answers = {R.string.SERVER_LOGIN_RESULT_SUCCEED_USERMESSAGE, R.string.SERVER_LOGIN_RESULT_INCORRECT_USERMESSAGE};
		// The stored password is swapped before each tap: the right one expects the success
		// caption and "wrong" expects the incorrect caption, both as a toast and as the preference
		// summary.
		for (int i = 0; i < 2; i++) {
			prefs.edit().putString("userpref_password", passwords[i]).commit();
			Host.tap(settings, "userpref_logintest");
			String expected = word(answers[i]);
			Host.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(expected, settings.findPreference("userpref_logintest").getSummary());
		}

		Host.tap(settings, "userpref_lostpassword");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.userlostpassword_id)).setText(id);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Host.waitFor(() -> word(R.string.SERVER_LOST_RESULT_SUCCEED_USERMESSAGE).equals(ShadowToast.getTextOfLatestToast()));

		// An empty id: the server does not answer success, and the screen says nothing.
		ShadowToast.reset();
		Host.tap(settings, "userpref_lostpassword");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// A wait cannot prove that no toast appears, so joining the request thread and idling its
		// posted work makes the zero count meaningful.
		settings.lostPasswordThread.join();
		Host.idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void registeringRefusesATakenIdASecondIdOnOneDeviceAndAnEmptyField() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		String id = newId();
		register(tabs, id);
		// Each reset lets register's wait see only the new toast. Here a second id on the same
		// device is refused as a duplicate device.
		ShadowToast.reset();
		assertEquals(word(R.string.SERVER_REGISTER_RESULT_DUPLICATE_UDID_USERMESSAGE), register(tabs, newId()));
		// A new ANDROID_ID gets past the device check, so reusing the first id is refused as a
		// taken id.
		Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "another-" + System.nanoTime());
		ShadowToast.reset();
		assertEquals(word(R.string.SERVER_REGISTER_RESULT_DUPLICATE_ID_USERMESSAGE), register(tabs, id));
		ShadowToast.reset();
		assertEquals(word(R.string.SERVER_REGISTER_RESULT_UNKNOWN_USERMESSAGE), register(tabs, ""));
		// The failed registrations leave the stored id unchanged.
		assertEquals(id, prefs.getString("userpref_id", null));

		// A login test with an id the server never registered expects the unregistered caption.
		prefs.edit().putString("userpref_id", newId()).commit();
		Host.tap((UserPreferencesActivity) Host.tab(tabs, 4), "userpref_logintest");
		String unregistered = word(R.string.SERVER_LOGIN_RESULT_UNREGISTERED_USERMESSAGE);
		Host.waitFor(() -> unregistered.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theServerBeingDownShowsTheTimeOut() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		PocketMedServer.stop();
		try {
			String timeout = word(R.string.CAPTION_CONNECTION_TIMEOUT);
			Host.tap((UserPreferencesActivity) Host.tab(tabs, 4), "userpref_logintest");
			Host.waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
			// The reset makes the second wait need a new toast, raised here just by opening the
			// today tab.
			ShadowToast.reset();
			Host.tab(tabs, 2);
			Host.waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			PocketMedServer.start();
		}
	}
}
