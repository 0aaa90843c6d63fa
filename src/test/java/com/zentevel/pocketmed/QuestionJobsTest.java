package com.zentevel.pocketmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 (arrange), 7 (solve), 10 (topic), 14 and 15 (weakest lists) and 17 (question data). */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {
	/**
	 * Adding an id to either base URI selects that one row; for example, KRAE + "1" is question 1.
	 */
	static final String KRAE = "content://com.zentevel.pocketmed.SQLProvider/krae/";
	static final String TOPIC = "content://com.zentevel.pocketmed.SQLProvider/topic/";
	SharedAppState app;
	ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = (SharedAppState) RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	Cursor query(String uri) {
		// The projection is chosen by URI so that Question and Topic find their columns. The
		// cursor is moved to its first row so a constructor can read it at once.
		Cursor c = resolver.query(Uri.parse(uri), uri.startsWith(KRAE) ? Question.projection : Topic.projection,
				null, null, null);
		c.moveToFirst();
		return c;
	}

	static String summary(QuestionArrangeActivity arrange, String key) {
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(arrange.findPreference(key).getSummary());
	}

	static String caption(Activity solve) {
		return Host.rows(solve, R.id.ListView).get(0).Text;
	}

	/** Opens the question and taps its first wrong answer, as a user would. */
	void answerWrong(int id) throws Exception {
		// Answer rows start at position 3, so answer k sits at row 2 + k. With qA = 1 the right
		// row is 3, so row 4 is tapped; any other qA taps row 3, which is always a wrong answer.
		int rightRow = 2 + new Question(query(KRAE + id)).qA;
		Host.tapRow(Host.question(id), R.id.ListView, rightRow == 3 ? 4 : 3);
	}

	@Test
	public void arrangeChoicesRebuildTheStoredQueryAndTheCount() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		QuestionArrangeActivity arrange = Host.tab(tabs, 0);
		// At start only the free package is checked, and six questions match.
		assertEquals("8개 중 1개를 선택하여", summary(arrange, "arrange_package"));
		assertEquals("6 문제가 선택되었습니다", summary(arrange, "arrange_summary"));

		((CheckBoxPreference) arrange.findPreference("arrange_subject_GS")).setChecked(true);
		// Checking GS triggers the arrange screen's change handling, and idling lets it rebuild
		// the summaries.
		Host.idle();
		assertEquals("외과의", summary(arrange, "arrange_subject"));
		assertEquals("2 문제가 선택되었습니다", summary(arrange, "arrange_summary"));
		QuestionSerialViewActivity solve = Host.tab(tabs, 1);
		assertEquals("2006년 외과 1번", caption(solve));

		// Question 6 gets one wrong answer, so the wrong-answer scope combined with GS keeps just
		// that question.
		answerWrong(6);
		arrange = Host.tab(tabs, 0);
		((ListPreference) arrange.findPreference("arrange_scope")).setValue("scope_wrong");
		Host.idle();
		assertEquals("틀린 적이 있는 문제들을", summary(arrange, "arrange_scope"));
		assertEquals("1 문제가 선택되었습니다", summary(arrange, "arrange_summary"));

		// The package picker unchecks the free package: no package group means every package.
		Host.tap(arrange, "arrange_package");
		PackageSelectActivity packages = Host.next(arrange);
		Host.tapRow(packages, R.id.packageselectlist, 2); // rows in key order: ijphn2009, ijphn2010, krae2006, ...
		// Hands back a result so the arrange screen re-reads the package choices, as it does on
		// returning from the picker.
		shadowOf(arrange).receiveResult(new Intent(arrange, PackageSelectActivity.class), Activity.RESULT_CANCELED, null);
		((ListPreference) arrange.findPreference("arrange_scope")).setValue("scope_all");
		Host.idle();
		assertEquals("8개 중 0개를 선택하여", summary(arrange, "arrange_package"));
		assertEquals("2 문제가 선택되었습니다", summary(arrange, "arrange_summary"));
	}

	@Test
	public void makeSqlJoinsScopePackagesSubjectsAndOrder() throws Exception {
		QuestionArrangeActivity arrange = Host.tab(Host.tabs(), 0);
		// The strings are compared space for space, so any change in how the pieces are joined
		// breaks these checks.
		assertEquals("  QA <> ''  AND (  (QPACKAGE='KRAE' AND QYEAR='2006')  ) ", app.SQL_selection);
		assertEquals(" QYEAR DESC ", app.SQL_sortOrder);
		((CheckBoxPreference) arrange.findPreference("arrange_subject_OBGY")).setChecked(true);
		((CheckBoxPreference) arrange.findPreference("arrange_subject_IM")).setChecked(true);
		((ListPreference) arrange.findPreference("arrange_scope")).setValue("scope_notaccessed");
		((ListPreference) arrange.findPreference("arrange_order")).setValue("order_wrongcount");
		Host.idle();
		// The subjects come out as IM then OBGY even though OBGY was checked first, following the
		// sorted key order of the choices.
		assertEquals("  TOTALACCESS < 1  AND (  (QPACKAGE='KRAE' AND QYEAR='2006')  )  AND (  QSUBJECT='IM' OR QSUBJECT='OBGY'  ) ",
				app.SQL_selection);
		assertEquals(" WRONGCOUNT DESC ", app.SQL_sortOrder);
		assertEquals("3 문제가 선택되었습니다", summary(arrange, "arrange_summary"));
		// Pairs of an order value and its expected sort clause, walked two at a time. The count
		// stays 3 because the order does not change the selection.
		String[] orders = {"order_random", " RANDOM () ", "order_lessaccessed", " TOTALACCESS ", "order_new", " QYEAR DESC "};
		for (int i = 0; i < orders.length; i += 2) {
			((ListPreference) arrange.findPreference("arrange_order")).setValue(orders[i]);
			Host.idle();
			assertEquals(orders[i + 1], app.SQL_sortOrder);
			assertEquals("3 문제가 선택되었습니다", summary(arrange, "arrange_summary"));
		}
	}

	@Test
	public void solvingCountsAWrongAnswerMarksTheRightOneAndMovesOn() throws Exception {
		QuestionSerialViewActivity solve = Host.tab(Host.tabs(), 1);
		List<CustomListItem> rows = Host.rows(solve, R.id.ListView);
		assertEquals("2006년 내과 1번", rows.get(0).Text);
		assertEquals("2006-IM-1.png", rows.get(2).Text);
		assertEquals("폐렴사슬알균", rows.get(3).Text);
		// Row 0 is the caption, row 2 the picture, and rows from 3 onward are the answers.
		assertEquals(8, rows.size());

		// Row 4 is the second answer, a wrong one for question 1. Both the question and its topic
		// 1 therefore count one wrong answer and one access.
		Host.tapRow(solve, R.id.ListView, 4);
		Cursor q = query(KRAE + "1");
		assertEquals(1, new Question(q).wrongCount);
		assertEquals(1, new Question(q).totalAccess);
		assertEquals(1, new Topic(query(TOPIC + "1")).wrongCount);
		assertEquals(1, new Topic(query(TOPIC + "1")).totalAccess);

		Host.tapRow(solve, R.id.ListView, 3);
		rows = Host.rows(solve, R.id.ListView);
		// After an answer, the right answer gets a suffix and tag 15, and the rows tagged 7 and 8
		// show the explanation and the topic. No row has tag 13 on the first question.
		assertEquals("폐렴사슬알균 (정답)", rows.get(3).Text);
		assertEquals(15, rows.get(3).Tag);
		assertEquals("지역사회획득 폐렴의 가장 흔한 원인균은 폐렴사슬알균이다.", rows.get(Host.find(solve, R.id.ListView, 7)).Text);
		ListView list = (ListView) solve.findViewById(R.id.ListView);
		View topicRow = list.getAdapter().getView(Host.find(solve, R.id.ListView, 8), null, list);
		assertEquals("지역사회획득 폐렴", ((TextView) topicRow.findViewById(R.id.text)).getText().toString());
		assertEquals(-1, Host.find(solve, R.id.ListView, 13));

		// The tag 12 row moves on to question 2. There, an answer is given before looking up the
		// tag 13 row, which returns to question 1.
		Host.tapRow(solve, R.id.ListView, Host.find(solve, R.id.ListView, 12));
		assertEquals("2006년 내과 2번", caption(solve));
		Host.tapRow(solve, R.id.ListView, 5);
		Host.tapRow(solve, R.id.ListView, Host.find(solve, R.id.ListView, 13));
		assertEquals("2006년 내과 1번", caption(solve));
	}

	@Test
	public void aQuestionOfAPackageNotBoughtShowsOnlyTheNotPurchasedLine() throws Exception {
		List<CustomListItem> rows = Host.rows(Host.question(7), R.id.ListView);
		// Question 7 belongs to krae2007, which is not bought, so only one line is shown.
		assertEquals(1, rows.size());
		assertEquals("대한내과 2007년" + app.getString(R.string.CAPTION_NOT_PURCHASED_QUESTION), rows.get(0).Text);
	}

	@Test
	public void aTopicRowOpensItsPageAndRelatedQuestionsWhichOpenTheQuestion() throws Exception {
		// Host.tabs makes the data folder, where the topic screen below writes 1.html and
		// topics.css.
		Host.tabs();
		QuestionSerialViewActivity solve = Host.question(1);
		// Answering first makes the topic row, tagged 8, appear.
		Host.tapRow(solve, R.id.ListView, 3);
		Host.tapRow(solve, R.id.ListView, Host.find(solve, R.id.ListView, 8));
		TopicViewActivity topic = Host.next(solve);
		assertTrue(new File(app.FOLDER_SDCARD, "1.html").exists());
		assertTrue(new File(app.FOLDER_SDCARD, "topics.css").exists());
		List<CustomListItem> rows = Host.rows(topic, R.id.relatedquestionlist);
		assertEquals("file:///" + app.FOLDER_SDCARD + "1.html", rows.get(0).Text);
		ListView list = (ListView) topic.findViewById(R.id.relatedquestionlist);
		CustomWebView page = (CustomWebView) list.getAdapter().getView(0, null, list);
		assertEquals(rows.get(0).Text, shadowOf(page).getLastLoadedUrl());
		assertEquals(4, rows.size());
		// The related question rows carry the question ids as their tags, in this order.
		assertArrayEquals(new int[] {1, 7, 501}, new int[] {rows.get(1).Tag, rows.get(2).Tag, rows.get(3).Tag});

		Host.tapRow(topic, R.id.relatedquestionlist, 1);
		assertEquals("2006년 내과 1번", caption(Host.next(topic)));
	}

	@Test
	public void weakestQuestionsListMostWrongFirstAndOpenTheirQuestion() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		// Question 3 is answered wrong twice and question 1 once, so question 3 comes first. The
		// item ids come from CursorListViewAdapter.getItemId and are question ids.
		answerWrong(3);
		answerWrong(3);
		answerWrong(1);
		StatisticsViewActivity statistics = Host.tab(tabs, 3);
		Host.tap(statistics, "statistics_weakest_questions");
		WrongQuestionListViewActivity weakest = Host.next(statistics);
		ListView list = (ListView) weakest.findViewById(R.id.wrongquestionlist);
		assertEquals(2, list.getCount());
		assertEquals(3, list.getItemIdAtPosition(0));
		assertEquals(1, list.getItemIdAtPosition(1));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2006년 GS 1번 - 2회 틀림", ((TextView) row.findViewById(R.id.wrongquestion_head)).getText().toString());

		shadowOf(list).performItemClick(0);
		assertEquals("2006년 외과 1번", caption(Host.next(weakest)));
	}

	@Test
	public void weakestTopicsListMostWrongFirstAndOpenTheirTopic() throws Exception {
		PocketMedActivity tabs = Host.tabs();
		// The list holds topics 3 and 1 with the most wrong first. The second row's head shows one
		// wrong answer.
		answerWrong(1);
		answerWrong(3);
		answerWrong(3);
		StatisticsViewActivity statistics = Host.tab(tabs, 3);
		Host.tap(statistics, "statistics_weakest_topics");
		WrongTopicListViewActivity weakest = Host.next(statistics);
		ListView list = (ListView) weakest.findViewById(R.id.wrongtopiclist);
		assertEquals(2, list.getCount());
		assertEquals(3, list.getItemIdAtPosition(0));
		assertEquals(1, list.getItemIdAtPosition(1));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("지역사회획득 폐렴 - 1회 틀림", ((TextView) row.findViewById(R.id.wrongtopic_head)).getText().toString());

		shadowOf(list).performItemClick(0);
		TopicViewActivity topic = Host.next(weakest);
		assertEquals(3, Host.rows(topic, R.id.relatedquestionlist).get(1).Tag);
	}

	@Test
	public void withNoWrongAnswersTheWeakestListsClose() throws Exception {
		// With no wrong answers, each list screen finishes as soon as it starts.
		StatisticsViewActivity statistics = Host.tab(Host.tabs(), 3);
		Host.tap(statistics, "statistics_weakest_questions");
		assertTrue(Host.next(statistics).isFinishing());
		Host.tap(statistics, "statistics_weakest_topics");
		assertTrue(Host.next(statistics).isFinishing());
	}

	@Test
	public void theProviderAnswersQueriesAndUpdatesOverTheDatabaseMergedFromTheAssetParts() throws Exception {
		// The test data holds eight questions and six topics.
		assertEquals(8, resolver.query(Uri.parse(KRAE), Question.projection, null, null, null).getCount());
		assertEquals(6, resolver.query(Uri.parse(TOPIC), Topic.projection, null, null, null).getCount());
		assertEquals("자궁외 임신", new Topic(query(TOPIC + "4")).tName);
		assertEquals("IJPHN", new Question(query(KRAE + "501")).qPackage);

		ContentValues values = new ContentValues();
		values.put("WRONGCOUNT", 3);
		// Each update changes exactly one row, the one named by the id in the URI.
		assertEquals(1, resolver.update(Uri.parse(KRAE + "2"), values, null, null));
		assertEquals(1, resolver.update(Uri.parse(TOPIC + "2"), values, null, null));
		assertEquals(3, new Question(query(KRAE + "2")).wrongCount);
		assertEquals(3, new Topic(query(TOPIC + "2")).wrongCount);

		// The merge writes the file only when it is absent, so what was written stays.
		new DatabaseHelper(app).close();
		assertEquals(3, new Question(query(KRAE + "2")).wrongCount);
		// The database file lives under FOLDER_DB.
		assertTrue(new File(app.FOLDER_DB + DatabaseHelper.DATABASE_NAME).exists());
	}

	@Test
	public void aQuestionNamesItsPictureByIdAbove478AndSplitsItsTopics() {
		// Question 1's picture is named by year, subject and number, while question 501's is named
		// by its id alone.
		Question free = new Question(query(KRAE + "1"));
		Question locked = new Question(query(KRAE + "7"));
		Question ijphn = new Question(query(KRAE + "501"));
		assertEquals("2006-IM-1.png", free.qPictureFileName);
		assertEquals("501.png", ijphn.qPictureFileName);
		// qTopic keeps the listed order. Question 6 has no topic and gets null, and an empty
		// detail reads as an empty string.
		assertArrayEquals(new String[] {"1"}, free.qTopic);
		assertArrayEquals(new String[] {"6", "1"}, locked.qTopic);
		assertArrayEquals(new String[] {"1", "6"}, ijphn.qTopic);
		assertNull(new Question(query(KRAE + "6")).qTopic);
		assertEquals("", ijphn.aDetail);
	}

	@Test
	public void theListAdapterDrawsEachRowType() throws Exception {
		QuestionSerialViewActivity screen = Host.tab(Host.tabs(), 1);
		ListView list = (ListView) screen.findViewById(R.id.ListView);
		HashMap<String, String> question = new HashMap<String, String>(), reply = new HashMap<String, String>();
		question.put("ID", "5");
		question.put("text", "질문");
		reply.put("parentID", "5");
		reply.put("text", "답글");
		ArrayList<ReplyData> board = new ArrayList<ReplyData>(Arrays.asList(new ReplyData(question), new ReplyData(reply)));
		// One item for each row type from 0 to 6, plus a second type 0 item tagged 8 whose text
		// names topic 4.
		ArrayList<CustomListItem> items = new ArrayList<CustomListItem>(Arrays.asList(
				new CustomListItem(0, "탭\t없이", 0), new CustomListItem(0, "4", 8), new CustomListItem(1, "none.png", 1),
				new CustomListItem(2, null, 10, board, null), new CustomListItem(3, "7", 9, null, null),
				new CustomListItem(4, "file:///page.html", 16), new CustomListItem(5, "패키지", 20, true, "key"),
				new CustomListItem(6, "보기", 2)));
		CustomListViewAdapter adapter = new CustomListViewAdapter(screen, items);
		View[] rows = new View[items.size()];
		for (int i = 0; i < rows.length; i++) {
			// The view type the adapter reports is the item's Type.
			assertEquals(items.get(i).Type, adapter.getItemViewType(i));
			rows[i] = adapter.getView(i, null, list);
		}
		// The tab character in the text is dropped.
		assertEquals("탭없이", ((TextView) rows[0]).getText().toString());
		assertEquals("자궁외 임신", ((TextView) rows[1]).getText().toString());
		// A missing picture file falls back to the app icon.
		assertEquals(screen.getResources().getDrawable(R.drawable.icon).getIntrinsicWidth(),
				((AspectRatioImageView) rows[2]).getDrawable().getIntrinsicWidth());
		assertEquals("질문", ((TextView) rows[3].findViewById(R.id.questiondetail)).getText().toString());
		assertEquals("답글", ((TextView) rows[3].findViewById(R.id.replydetail)).getText().toString());
		// The board row's submit button carries the question's ID as an Integer, and so does the
		// type 3 row's button, with its text 7.
		assertEquals(5, rows[3].findViewById(R.id.questionsubmitbutton).getTag());
		assertEquals(7, rows[4].findViewById(R.id.questionsubmitbutton).getTag());
		assertEquals("file:///page.html", shadowOf((CustomWebView) rows[5]).getLastLoadedUrl());
		assertTrue(((CheckedTextView) rows[6]).isChecked());
		// A type 6 row appends the selected-answer postfix to its text.
		assertEquals("보기" + app.getString(R.string.CAPTION_STATISTICS_TODAYEXAM_SELECTED_ANSWER_POSTFIX),
				((TextView) rows[7]).getText().toString());
	}
}
