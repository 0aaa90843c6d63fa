/*
 * Shows a list of exam questions drawn from a database cursor one at a time, in one of five view
 * modes: question only, answer only, both, a timed daily set to solve, or that daily set under
 * review. makeCurrentView rebuilds the shared listItems for the cursor's current row, and
 * do_onItemClick reacts to taps by choice, next/previous or topic cells according to
 * currentViewMode. Each view records statistics through the content resolver or starts an
 * HTTPDownThread, whose Handler callbacks read downThread.result on the UI thread. The cell tags
 * keep a fixed layout: 14 caption, 0 text, 1 picture, 2 to 6 choices one to five, 7 explanation, 8
 * topic, 9 reply box, 10 reply thread, 12 next, 13 previous, 15 marked correct, 21 submit.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class QuestionSerialViewActivity extends Activity {

	/**
	 * View mode codes passed to makeCurrentView and kept in currentViewMode; onCreate picks one
	 * from the "viewMode" intent extra.
	 */
	private final int questionViewMode = 0;
	private final int answerViewMode = 1;
	private final int showAllMode = 2;
	private final int todayQuestionSolveMode = 3;
	private final int todayQuestionReviewMode = 4;
	private Question question;
	/**
	 * Starts at -1, which matches no mode, so the first makeCurrentView call in a question, answer
	 * or show-all mode always builds cells.
	 */
	private int currentViewMode = -1;
	/**
	 * Results of check_answer: -1 for a cell that is not one of the five choices, otherwise wrong
	 * or correct.
	 */
	private final int NOT_ANSWER_CELL = -1;
	private final int WRONG_ANSWER = 0;
	private final int CORRECT_ANSWER = 1;
	private Cursor detailCursor;
	private ListView QuestionListView;
	private ArrayList<CustomListItem> listItems;
	private CustomListViewAdapter MyAdapter;
	private Cursor cursor;
	/**
	 * One slot per cursor row, filled only in the daily modes: null means unanswered, otherwise
	 * the chosen choice number "1" to "5".
	 */
	private String[] answers;
	private String enteredAnswers;
	// dialogs
	private ProgressDialog submitProgressDialog;
	// network threads
	private HTTPDownThread downThread;
	// useful tools
	AlertDialog.Builder alert;
	/**
	 * Both come from intent extras in the daily modes and are sent unencoded in the submission
	 * URL.
	 */
	private String todayQuestionDate;
	private String todayQuestionType;

	/**
	 * Serves both the reply text box and its submit button; the view's tag tells them apart, and
	 * for the button it carries the question id or the parent thread id.
	 */
	View.OnClickListener submit_pressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			
			// A tag equal to the text box's resource id means the box itself was tapped, so only
			// its text is cleared and nothing is sent.
			if (v.getTag().equals(String.valueOf(R.id.questiontextinput))) {
				((EditText) v).setText("");				
			} else {
				View 
					parentView = (View)v.getParent();
					View grandParentView = (View)parentView.getParent();
				
				// The button's parent holds the text box, and the grandparent's id shows whether
				// the button sits inside a reply thread.
				EditText inputText = (EditText)parentView.findViewById(R.id.questiontextinput);
				
				// An empty box sends nothing.
				if (inputText.getText().toString().length() > 0) {
					String userID = prefs.getString("userpref_id", "");
					String userPassword = prefs.getString("userpref_password",
							"");
					String UDID = SharedAppState.getUDID(
							getContentResolver(),
							(TelephonyManager) getBaseContext()
									.getSystemService(Context.TELEPHONY_SERVICE));
					String URL = null;
					String encoded_text = inputText.getText().toString();

					// The post body is form-encoded with URLEncoder, so spaces become '+', while
					// the ID and password go through Uri.encode.
					try {
						encoded_text = URLEncoder.encode(encoded_text, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Inside a reply thread the tag is the parent post id and the reply-write
					// endpoint is used; otherwise the tag is the question id and the post goes to
					// the board endpoint.
					if (grandParentView.getId() == R.id.replylistview) {
						URL = getString(R.string.SERVER_BASE)
								+ getString(R.string.SERVER_REPLY_WRITE)
								+ "?USERID=" + Uri.encode(userID)
								+ "&password=" + Uri.encode(userPassword)
								+ "&UDID=" + UDID
								+ "&parentID=" + String.valueOf(v.getTag())
								+ "&textfield=" + encoded_text;
					} else {
						URL = getString(R.string.SERVER_BASE)
								+ getString(R.string.SERVER_BBS_VIEW)
								+ "?USERID=" + Uri.encode(userID)
								+ "&password=" + Uri.encode(userPassword)
								+ "&UDID=" + UDID
								+ "&questionID="
								+ String.valueOf(v.getTag()) + "&textfield="
								+ encoded_text;
					}

					// The dialog was created in onCreate; it is made non-cancelable so the user
					// waits for handler_write_replys to dismiss it.
					submitProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					submitProgressDialog
							.setMessage(getString(R.string.CAPTION_SUBMIT_PROGRESSDIALOG_CAPTION));
					submitProgressDialog.setCancelable(false);
					submitProgressDialog.show();

					downThread = new HTTPDownThread(URL, handler_write_replys);
					downThread.start();
				}
			}
		}
	};

	
	/**
	 * Handles the result of a post; whether the download completes or times out, the progress
	 * dialog is dismissed first.
	 */
	Handler handler_write_replys = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTPDownThread.FLAG_COMPLETED:
				submitProgressDialog.dismiss();

				// On success the thread list for the current question is fetched again, so the new
				// post appears once handler_get_replys parses it.
				if (downThread.result
						.equals(getString(R.string.SERVER_REPLY_WRITE_RESULT_SUCCESS))) {
					String URL = getString(R.string.SERVER_BASE)
							+ getString(R.string.SERVER_BBS_VIEW)
							+ "?questionID=" + String.valueOf(question.id);
					downThread = new HTTPDownThread(URL, handler_get_replys);
					downThread.start();
				} else if (downThread.result
						.equals(getString(R.string.SERVER_REPLY_WRITE_RESULT_NOTREGISTERED))) {
					// The one shared AlertDialog.Builder is reused, so title, message and button
					// are all set again before each show.
					alert.setTitle(getString(R.string.CAPTION_ALERT_TITLE_CONNECTION_ERROR));
					alert.setMessage(getString(R.string.CAPTION_REPLY_WRITE_RESULT_NOTREGISTERED));
					alert.setNeutralButton(
							getString(R.string.CAPTION_ALERT_OK_BUTTON), null);
					alert.show();
				} else {
					// Any other reply is treated as a thread list and shown directly.
					parse_and_display(downThread.result);
				}
				break;
			case HTTPDownThread.FLAG_TIMEOUT:
				submitProgressDialog.dismiss();

				alert.setTitle(getString(R.string.CAPTION_ALERT_TITLE_CONNECTION_ERROR));
				alert.setMessage(getString(R.string.CAPTION_CONNECTION_TIMEOUT));
				alert.setNeutralButton(getString(R.string.CAPTION_ALERT_OK_BUTTON), null);
				alert.show();
				break;
			}
		}
	};
	
	Handler handler_get_replys = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTPDownThread.FLAG_COMPLETED:
				// Only the newest download's posts are shown: one for an earlier question or
				// screen can arrive after another download has started.
				if (msg.obj == downThread.result) parse_and_display(downThread.result);
				break;
			case HTTPDownThread.FLAG_TIMEOUT:
				Toast toast = Toast.makeText(
						getApplicationContext(),
						getString(R.string.CAPTION_CONNECTION_TIMEOUT),
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
		}
	};


	/**
	 * Replaces every reply-thread cell (tag 10) with the threads in the given XML, one cell per
	 * "parent" record.
	 */
	private void parse_and_display(String xmlResult) {
		ArrayList<ReplyData> ar;
		DOMParser parser = new DOMParser(xmlResult);
			/**** PARSE COMPLETED *****/
	
	
		// delete existing reply cells
		boolean should_do_again = true;
		boolean something_deleted = false;
		int i;
	
		// remove(i) moves the following items down one index; the outer loop scans again when the
		// last index visited removed a cell.
		while (should_do_again) {
			for (i = 0; i < listItems.size(); i++) {
				if (listItems.get(i).Tag == 10) {
					something_deleted = true;
					listItems.remove(i);
				}
				if (something_deleted) {
					should_do_again = true;
					something_deleted = false;
				} else {
					should_do_again = false;
				}
			}
		}
	
		// Each record is rebuilt as ReplyData, and only those whose type is "parent" start a
		// thread.
		for (i = 0; i < parser.parseResults.size(); i++) {
			ar = new ArrayList<ReplyData>();
			HashMap<String, String> h = parser.parseResults.get(i);
			ReplyData parent = new ReplyData(h);
			if (parent.type.equals("parent")) {
				ar.add(parent);
	
				// Every record is checked against the parent id, so n records cost n×n ReplyData
				// constructions; children keep their order in the XML.
				for (int j = 0; j < parser.parseResults.size(); j++) {
					ReplyData child = new ReplyData(parser.parseResults.get(j));
					if (child.parentID == parent.id)
						ar.add(child);
				}
				// Type 2 with tag 10 marks a thread cell, and submit_pressed is passed along so
				// the cell's reply box can post under this parent.
				listItems.add(new CustomListItem(2, null, 10, ar,
						submit_pressed));
			}
		}
		MyAdapter.notifyDataSetChanged();
	}
	
	
	
	
	/**
	 * Clears the list and adds the caption, question text, picture and five choices; any
	 * NullPointerException is swallowed, leaving the list as far as it got.
	 */
	private void addQuestionCells() {
		try {
			listItems.clear();

			String caption = String.valueOf(question.qYear) + "년 ";
			String subjectName = question.qSubject;

			// Four subject codes are swapped for their Korean department names; any other code is
			// shown as it is, so year 12, "GS", number 37 gives "12년 외과 37번".
			if (subjectName.equals("IM"))
				subjectName = "내과";
			else if (subjectName.equals("GS"))
				subjectName = "외과";
			else if (subjectName.equals("OBGY"))
				subjectName = "산부인과";
			else if (subjectName.equals("PED"))
				subjectName = "소아과";

			caption += subjectName + " " + question.qNum + "번";

			// Choices a1 to a5 get tags 2 to 6; check_answer and the answer-marking code depend on
			// this offset of one.
			listItems.add(new CustomListItem(0, caption, 14));
			listItems.add(new CustomListItem(0, question.qText, 0));
			listItems.add(new CustomListItem(1, question.qPictureFileName, 1));
			listItems.add(new CustomListItem(0, question.a1, 2));
			listItems.add(new CustomListItem(0, question.a2, 3));
			listItems.add(new CustomListItem(0, question.a3, 4));
			listItems.add(new CustomListItem(0, question.a4, 5));
			listItems.add(new CustomListItem(0, question.a5, 6));
			
			this.QuestionListView.smoothScrollToPosition(0);

		} catch (NullPointerException ne) {

		}
		
	}
	
	
	
	/**
	 * Builds the daily solving view for the cursor's row, using the question already set by
	 * makeCurrentView and the answers array.
	 */
	private void addTodayQuestionSolveModeCells() {
		try {
			int selected_answer_count = 0;
			listItems.clear();

			// Position counter: the third row of ten gives "3/10".
			String caption = String.valueOf(cursor.getPosition() + 1) + "/"
						+ String.valueOf(cursor.getCount());
			
			listItems.add(new CustomListItem(0, caption, 14));
			listItems.add(new CustomListItem(0, question.qText, 0));
			listItems.add(new CustomListItem(1, question.qPictureFileName, 1));
			listItems.add(new CustomListItem(0, question.a1, 2));
			listItems.add(new CustomListItem(0, question.a2, 3));
			listItems.add(new CustomListItem(0, question.a3, 4));
			listItems.add(new CustomListItem(0, question.a4, 5));
			listItems.add(new CustomListItem(0, question.a5, 6));
			
			// Previous goes at index 1, just under the caption, and is left out on the first row;
			// next is left out on the last row.
			if (!cursor.isFirst()) {
				listItems.add(
					1, new CustomListItem(0, getString(R.string.PREV_BUTTON_CAPTION), 13));
			}

			if (!cursor.isLast()) {
				listItems.add(
					new CustomListItem(0, getString(R.string.NEXT_BUTTON_CAPTION), 12));
			}
			
			// Counts answered slots; the submit cell (tag 21) shows only when this equals the row
			// count.
			for (String s: answers) {
				if (s != null)
					selected_answer_count++;
			}
			
			if (selected_answer_count == cursor.getCount())
					listItems.add(
						new CustomListItem(0, getString(R.string.CAPTION_STATISTICS_TODAYEXAM_SUBMIT_CAPTION), 21));
			
			// Marks the stored choice as type 6 again, since the list was rebuilt from scratch;
			// answer "3" gives tag 4, the a3 cell.
			if (answers[cursor.getPosition()] != null) {
				int answer = Integer.valueOf(answers[cursor.getPosition()]);
				int target_tag = -1;
				
				switch (answer) {
				case 1:
					target_tag = 2;
					break;
				case 2:
					target_tag = 3;
					break;
				case 3:
					target_tag = 4;
					break;
				case 4:
					target_tag = 5;
					break;
				case 5:
					target_tag = 6;
					break;
				}
				
				for (CustomListItem i : listItems) {
					if (i.Tag == target_tag) {
						i.Type = 6;
					}
				}
			} 

			
		} catch (NullPointerException ne) {

		}
		
	}
	
	
	/**
	 * Builds the review view for a finished daily set: the question with its explanation, the
	 * user's choice, the correct choice, topics and the reply box, or a not-purchased notice.
	 */
	private void addTodayQuestionReviewModeCells() {
		String URL;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		
		try {
			int item_position = 0;
			
			listItems.clear();

			String caption = String.valueOf(cursor.getPosition() + 1) + "/"
						+ String.valueOf(cursor.getCount());
			
			listItems.add(new CustomListItem(0, caption, 14));

			// Reads the cursor row again here, so this view does not depend on the question set by
			// the caller.
			question = new Question(cursor);


			// Unpurchased questions show only the notice from showNotPurchasedScreen, yet still
			// get previous/next cells, so the set can be browsed past them.
			if (isPurchased(question)) {
				listItems.add(new CustomListItem(0, question.qText, 0));
				listItems.add(new CustomListItem(1, question.qPictureFileName, 1));
				listItems.add(new CustomListItem(0, question.a1, 2));
				listItems.add(new CustomListItem(0, question.a2, 3));
				listItems.add(new CustomListItem(0, question.a3, 4));
				listItems.add(new CustomListItem(0, question.a4, 5));
				listItems.add(new CustomListItem(0, question.a5, 6));

				// The thread download only starts when auto-login is on; its cells are added later
				// by handler_get_replys.
				if (prefs.getBoolean("userpref_autologin", false)) {
					URL = getString(R.string.SERVER_BASE)
							+ getString(R.string.SERVER_BBS_VIEW)
							+ "?questionID=" + String.valueOf(question.id);
					downThread = new HTTPDownThread(URL, handler_get_replys);
					downThread.start();
				}

				if (!isIJPHN(question))
					listItems.add(new CustomListItem(0, question.aDetail, 7));

				if (answers[cursor.getPosition()] != null) {
					int answer = Integer.valueOf(answers[cursor.getPosition()]);
					int target_tag = -1;
					
					switch (answer) {
					case 1:
						target_tag = 2;
						break;
					case 2:
						target_tag = 3;
						break;
					case 3:
						target_tag = 4;
						break;
					case 4:
						target_tag = 5;
						break;
					case 5:
						target_tag = 6;
						break;
					}
					
					// item_position follows the index of i, so the correct choice is replaced in
					// place; set is not a structural change to an ArrayList, so the loop keeps
					// going.
					for (CustomListItem i : listItems) {
						if (i.Tag == target_tag) {
							i.Type = 6;
						}
						
						// Correct-answer marking only runs when this row has a stored answer.
						switch (check_answer(i.Tag)) {
						case WRONG_ANSWER:
							break;
						case CORRECT_ANSWER:
							hightlight_correct_answer(item_position);
							break;
						}
						item_position++;
					}
				} 
				
				if (question.qTopic != null) {
					for (String s : question.qTopic) {
						listItems.add(new CustomListItem(0, s, 8));
					}
				}
				
				if (prefs.getBoolean("userpref_autologin", false)) {
					listItems.add(new CustomListItem(3, String
							.valueOf(question.id), 9, null,
							submit_pressed));
				} else { // not logged in, can't post reply
					listItems.add(new CustomListItem(0, getString(
							R.string.CAPTION_NEEDS_INTERNET_CONNECTION), 9));
				}
			} else {
				showNotPurchasedScreen(); 
			}
			
			// Inserted last, so index 1 is still just under the caption whether the full question
			// or the notice was built.
			if (!cursor.isFirst()) {
				listItems.add(
					1, new CustomListItem(0, getString(R.string.PREV_BUTTON_CAPTION), 13));
			}

			if (!cursor.isLast()) {
				listItems.add(
					new CustomListItem(0, getString(R.string.NEXT_BUTTON_CAPTION), 12));
			}
			
		} catch (NullPointerException ne) {

		}
		
	}
	
	
	/**
	 * Appends answer cells to whatever the list holds, so after addQuestionCells they follow the
	 * choices, and on their own they follow the cells left from the question view.
	 */
	private void addAnswerCells() {
		String URL;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		
		// The saved auto-login preference decides both whether threads are fetched and whether a
		// reply box or an offline notice is added.
		if (prefs.getBoolean("userpref_autologin", false)) {
			URL = getString(R.string.SERVER_BASE)
					+ getString(R.string.SERVER_BBS_VIEW) + "?questionID="
					+ String.valueOf(question.id);
			downThread = new HTTPDownThread(URL, handler_get_replys);
			downThread.start();
		}
		
		// Questions in the "IJPHN" package get no explanation cell.
		if (!isIJPHN(question))
			listItems.add(new CustomListItem(0, question.aDetail, 7));

		if (question.qTopic != null) {
			for (String s : question.qTopic) {
				listItems.add(new CustomListItem(0, s, 8));
			}
		}

		// Previous at index 1 puts it under the caption, ahead of the question text.
		if (!cursor.isFirst()) {
			listItems.add(1, new CustomListItem(0,
					getString(R.string.PREV_BUTTON_CAPTION), 13));
		}

		if (!cursor.isLast()) {
			listItems.add(new CustomListItem(0,
					getString(R.string.NEXT_BUTTON_CAPTION), 12));
		}

		if (prefs.getBoolean("userpref_autologin", false)) {
			listItems.add(new CustomListItem(3, String.valueOf(question.id),
					9, null, submit_pressed));
		} else { // not logged in, can't post reply
			listItems.add(new CustomListItem(0, getString(R.string.CAPTION_NEEDS_INTERNET_CONNECTION), 9));
		}
	}


	/**
	 * The purchase check uses the package-and-year key built by getKeyFromQuestion.
	 */
	private boolean isPurchased(Question question) {
		String key = getKeyFromQuestion(question);
		
		return CurrentStateContainer.isPurchased(getBaseContext(), key);
	}
	
	private boolean isIJPHN(Question question) {
		return question.qPackage.equals("IJPHN");
	}

	
	/**
	 * Package "ABC" and year 7 give "arrange_package_abc7"; lowercasing makes the case of the
	 * package code irrelevant.
	 */
	private String getKeyFromQuestion(Question question) {
		String qYear = String.valueOf(question.qYear);
		String qPackage = question.qPackage;
		String key = "arrange_package_" + qPackage + qYear;
	
		return key.toLowerCase();
	}

	
	/**
	 * Replaces the list with a single caption naming the package; the key must be present in the
	 * map from getCurrentStates.
	 */
	private void showNotPurchasedScreen() {
		CurrentStateContainer s = new CurrentStateContainer(getBaseContext());
		
		TreeMap<String, CurrentState> currentArrangeState = s.getCurrentStates();
		String key = getKeyFromQuestion(question);
		String packageCaption = getString(currentArrangeState.get(key).captionID);
		
		listItems.clear();
		listItems.add(new CustomListItem(0, packageCaption 
				+ getString(R.string.CAPTION_NOT_PURCHASED_QUESTION), 14));
	}


	/**
	 * Reads the cursor's current row into question and builds the cells for the given mode, then
	 * always refreshes the adapter.
	 */
	private void makeCurrentView(int viewMode) {
		question = new Question(cursor);
		
		// The daily modes are rebuilt every time, since next, previous and answer taps keep the
		// same mode while the row or answers change.
		if (viewMode == todayQuestionSolveMode) {
			addTodayQuestionSolveModeCells();
			currentViewMode = viewMode;
		} else if (viewMode == todayQuestionReviewMode) {
				addTodayQuestionReviewModeCells();
				currentViewMode = viewMode;
		} else if (isPurchased(question)) {			
			// The other modes are built only when the mode changes; answer mode appends to the
			// question cells already shown.
			if (currentViewMode != viewMode) {
				if (viewMode == questionViewMode) {
					addQuestionCells();
				} else if (viewMode == answerViewMode) {
					addAnswerCells();
				} else if (viewMode == showAllMode) {
					addQuestionCells();
					addAnswerCells();
				}
				currentViewMode = viewMode;
			}
		} else {
			showNotPurchasedScreen();
		}
		
		MyAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads the correct choice from the current row and compares it with the tapped cell's tag.
	 */
	private int check_answer(int rTag) {
		
		if (rTag == 2 || rTag == 3 || rTag == 4 || rTag == 5 || rTag == 6) {
			Question question = new Question(cursor);
			int qA = question.qA;
			
			// Tags run one above choice numbers: qA 2 matches tag 3 only.
			if ((qA == 1 && rTag == 2) || 
				(qA == 2 && rTag == 3) || 
				(qA == 3 && rTag == 4) || 
				(qA == 4 && rTag == 5) || 
				(qA == 5 && rTag == 6)) 
				return CORRECT_ANSWER;
			return WRONG_ANSWER;
		}
		return NOT_ANSWER_CELL;
	}
	
	/**
	 * Swaps the cell for a plain type 0 cell tagged 15 with a suffix added; tag 15 is not a choice
	 * tag, so check_answer no longer treats it as one.
	 */
	private void hightlight_correct_answer(int position) {
		String	oldCaption = listItems.get(position).Text,
				newCaption = oldCaption + " " + 
								getString(R.string.CORRECT_BUTTON_ADDED_CAPTION);
		
		listItems.set(position, new CustomListItem(0, newCaption, 15));
	}
	
	/**
	 * For choice cells only: clears the previous type 6 mark, stores the choice number for the
	 * current row and marks the tapped cell.
	 */
	private void hightlight_selected_answer(int position) {
		
		if (listItems.get(position).Tag == 2 || 
			listItems.get(position).Tag == 3 ||
			listItems.get(position).Tag == 4 || 
			listItems.get(position).Tag == 5 ||
			listItems.get(position).Tag == 6) 
	
		{

			// Only one cell may carry type 6, so earlier marks are cleared first.
			for (CustomListItem i : listItems) {
				if (i.Type == 6)
					i.Type = 0;
			}
			
			int answer = 0;
			switch (listItems.get(position).Tag) {
			case 2:
				answer = 1;
				break;
			case 3:
				answer = 2;
				break;
			case 4:
				answer = 3;
				break;
			case 5:
				answer = 4;
				break;
			case 6:
				answer = 5;
				break;
			}
			// Tag 5 becomes answer "4", stored under the cursor's position so each row keeps its
			// own answer.
			answers[cursor.getPosition()] = String.valueOf(answer);
			
			/* <DEBUGGING INFORMATION> */
			for (String t : answers) {
				if (t != null)
					Log.i("", t);
			}
			/* </DEBUGGING INFORMATION> */
			
			String	oldCaption = listItems.get(position).Text;
			int		oldTag = listItems.get(position).Tag;
			
			// Tag and caption are kept so check_answer and later rebuilds still see it as the same
			// choice.
			listItems.set(position, new CustomListItem(6, oldCaption, oldTag));

			MyAdapter.notifyDataSetChanged();
			
		}
		
	}

	/**
	 * Sends a tap to the handling for the current mode; positions index into listItems as the
	 * adapter shows it.
	 */
	private void do_onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (currentViewMode == questionViewMode) {
			ContentResolver cr = getContentResolver();
			String uri_krae = "content://com.zentevel.pocketmed.SQLProvider/krae/" + String.valueOf(question.id);
			ContentValues values = new ContentValues();

			// Cells that are not choices are ignored in question view.
			switch (check_answer(listItems.get(position).Tag)) {
			case NOT_ANSWER_CELL:
				break;
			case WRONG_ANSWER:
				values.clear();
				// Counts come from the Question read when the view was built, so each is that
				// row's stored value plus one.
				values.put("TOTALACCESS", question.totalAccess + 1);
				values.put("WRONGCOUNT", question.wrongCount + 1);
				cr.update(Uri.parse(uri_krae), values, null, null);

				if (question.qTopic != null) {
					for (String s : question.qTopic) {
						
						// Each topic string is parsed as an integer id; the topic's cursor is
						// closed once its counts are copied out.
						Cursor topicCursor = Topic.getListOfTopics(this,
								Integer.valueOf(s));
						Topic t = new Topic(topicCursor);														
						values.clear();
						values.put("TOTALACCESS", t.totalAccess + 1);
						values.put("WRONGCOUNT", t.wrongCount + 1);
						
						topicCursor.close();
						
						String uri_topic = Topic.uri + s;
						cr.update(Uri.parse(uri_topic), values, null, null);						
					}
				}
				break;
			case CORRECT_ANSWER:				
				values.clear();
				values.put("TOTALACCESS", question.totalAccess + 1);
				cr.update(Uri.parse(uri_krae), values, null, null);

				if (question.qTopic != null) {
					for (String s : question.qTopic) {

						Cursor topicCursor = Topic.getListOfTopics(this,
								Integer.valueOf(s));
						Topic t = new Topic(topicCursor);														
						values.clear();
						values.put("TOTALACCESS", t.totalAccess + 1);
						
						topicCursor.close();
						
						String uri_topic = Topic.uri + s;
						cr.update(Uri.parse(uri_topic), values, null, null);						
					}
				}

				// After a correct answer the choice is marked and the answer cells are appended
				// below it; a wrong answer leaves the view as it is.
				hightlight_correct_answer(position);
				makeCurrentView(answerViewMode);
				QuestionListView.smoothScrollToPosition(position);
				
				break;
			} 
		} else if (currentViewMode == todayQuestionSolveMode) {
		    // In the solving mode previous/next move the cursor and rebuild; makeCurrentView is
		    // only called when the move succeeds.
		    switch (listItems.get(position).Tag) {
			case 12:
				if (cursor.moveToNext()) {
					makeCurrentView(todayQuestionSolveMode);
					QuestionListView.smoothScrollToPosition(0);					
				}
				break;
			case 13:
				if (cursor.moveToPrevious()) {
					makeCurrentView(todayQuestionSolveMode);
					QuestionListView.smoothScrollToPosition(0);					
				}
				break;
		    case 21:
		    	SharedPreferences prefs = PreferenceManager
		    			.getDefaultSharedPreferences(getBaseContext());
				String URL;	
				String userID = prefs.getString("userpref_id", "");
				String userPassword = prefs.getString("userpref_password", "");
				String UDID = SharedAppState.getUDID(getContentResolver(),
						(TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
				String answerString = "";

				// Joins the answers in row order, for example "2", "5", "1" gives "251"; tag 21 is
				// offered only once every slot is filled.
				for (String answer : answers) {
					answerString += answer;
				}
								
				URL = getString(R.string.SERVER_BASE)
						+ getString(R.string.SERVER_TODAY) + "?" + "questiontype=" 
							+ todayQuestionType + "&questiondate=" + todayQuestionDate 
						+ "&UDID=" + UDID + "&USERID=" + Uri.encode(userID)
						+ "&password=" + Uri.encode(userPassword) + "&ANSWER=" + answerString
						+ "&mode=" + "todayquestionsubmit";
				
				submitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				submitProgressDialog.setMessage(getString(R.string.CAPTION_STATISTICS_TODAYEXAM_QUERY_PROGRESS_CAPTION));
				submitProgressDialog.setCancelable(false);
				submitProgressDialog.show();
						
				downThread = new HTTPDownThread(URL, handler_submit_today_answers);		
				downThread.start();
		    	
		    	break;
			// Any other tap goes through hightlight_selected_answer, which ignores cells that are
			// not choices, and the rebuild then marks the choice again.
			default:
				hightlight_selected_answer(position);
				makeCurrentView(todayQuestionSolveMode);
				break;
			}
		} else if (currentViewMode == todayQuestionReviewMode) {
			// Review mode allows navigation and opening topics only, so choices cannot be changed.
			switch (listItems.get(position).Tag) {
			case 12:
				if (cursor.moveToNext()) {
					makeCurrentView(todayQuestionReviewMode);
					QuestionListView.smoothScrollToPosition(0);					
				}
				break;
			case 13:
				if (cursor.moveToPrevious()) {
					makeCurrentView(todayQuestionReviewMode);
					QuestionListView.smoothScrollToPosition(0);					
				}
				break;
			case 8:
		        Intent intent = new Intent(this, TopicViewActivity.class);
		        intent.putExtra("TOPIC_NUMBER", listItems.get(position).Text);
		        startActivity(intent);
		        break;
			}
		} else {
			// Question, answer and show-all views also open topic cells and move between rows in
			// question view.
			switch (listItems.get(position).Tag) {
			case 8:
		        Intent intent = new Intent(this, TopicViewActivity.class);
		        intent.putExtra("TOPIC_NUMBER", listItems.get(position).Text);
		        startActivity(intent);
		        break;
			case 12:
				if (cursor.moveToNext()) {
					makeCurrentView(questionViewMode);
				}
				break;
			case 13:
				if (cursor.moveToPrevious()) {
					makeCurrentView(questionViewMode);
				}
				break;				
			}
		}
	}

	
	/**
	 * Handles the daily set submission; the dialog is dismissed and the result logged before the
	 * message type is checked.
	 */
	Handler handler_submit_today_answers = new Handler() {

		public void handleMessage(Message msg) {
			submitProgressDialog.dismiss();
			Log.i("", downThread.result);
			
			switch (msg.what) {
			case HTTPDownThread.FLAG_COMPLETED:
				DOMParser parser = new DOMParser(downThread.result);
					
				for (int i = 0; i < parser.parseResults.size(); i++) {
					HashMap<String, String> h = parser.parseResults.get(i);
					TodayQuestionData item = new TodayQuestionData(h);
										
					// A score is shown for each record whose expired field is "FALSE"; myscore 80,
					// totalrank 120, myrank 7 gives "80점 :120명 중 7등".
					if (item.expired.equals("FALSE")) {
						String result = String.valueOf(item.myscore) + "점 :" +
										String.valueOf(item.totalrank) + "명 중 " +
										String.valueOf(item.myrank) + "등";
					
						// Only message and button are set here, so the shared builder keeps any
						// title an earlier alert set.
						alert.setMessage(result);
						alert.setNeutralButton(getString(R.string.CAPTION_ALERT_OK_BUTTON), null);
						alert.show();
					}
				}				
				
				break;
			case HTTPDownThread.FLAG_TIMEOUT:
				Toast toast = Toast.makeText(
						getApplicationContext(),
						getString(R.string.CAPTION_CONNECTION_TIMEOUT),
						Toast.LENGTH_SHORT);
				toast.show();				
				break;
			}
		}
	};


	/**
	 * Reads the query and view mode from the intent, sets up the list and adapter, opens the
	 * cursor and builds the first view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.questionserialviewactivity);

		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		String viewMode = null;
		
		Intent intent = this.getIntent();
		selection = intent.getStringExtra("selection");
		selectionArgs = intent.getStringArrayExtra("selectionArgs");
		sortOrder = intent.getStringExtra("sortOrder");
		viewMode = intent.getStringExtra("viewMode");
				
		submitProgressDialog = new ProgressDialog(this);
		alert = new AlertDialog.Builder(this);

		QuestionListView = (ListView) findViewById(R.id.ListView);
		QuestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				do_onItemClick(parent, view, position, id);
			}
		});

		listItems = new ArrayList<CustomListItem>();
		MyAdapter = new CustomListViewAdapter(QuestionSerialViewActivity.this, listItems);
		QuestionListView.setAdapter(MyAdapter);

		// With no "viewMode" extra, question view is used.
		if (viewMode == null) {
			viewMode = "questionViewMode";
		}
		
		// Without a "selection" extra, the query is taken from the application object, which must
		// be a SharedAppState.
		if (selection != null) {
			cursor = Question.getListOfQuestions(this.getApplicationContext(),
					selection, selectionArgs, sortOrder);
		} else {
			SharedAppState mySharedAppState;
			
			mySharedAppState = (SharedAppState)getApplicationContext();

			cursor = Question.getListOfQuestions(this.getApplicationContext(),
					mySharedAppState.SQL_selection, 
					mySharedAppState.SQL_selectionArgs,
					mySharedAppState.SQL_sortOrder);
		}

		if (cursor != null) {
			if (viewMode.equals("showAllMode")) {
				makeCurrentView(showAllMode);
			}
			else if(viewMode.equals("todayQuestionSolveMode")) {
				// Solving starts with every answer unset.
				answers = new String[cursor.getCount()];
				todayQuestionDate = intent.getStringExtra("questionDate");
				todayQuestionType = intent.getStringExtra("questionType");
				
				Log.i("", todayQuestionDate);
				Log.i("", intent.getStringExtra("questionDate"));
				
				makeCurrentView(todayQuestionSolveMode);
			} else if (viewMode.equals("todayQuestionReviewMode")) {
					answers = new String[cursor.getCount()];
					
					// Spaces are removed from "enteredAnswers" and character i goes into slot i,
					// so "2 5 1" gives "2", "5", "1"; the string needs at least one digit per
					// cursor row.
					for (int i = 0; i < cursor.getCount(); i++) {
						answers[i] = String.valueOf(intent.getStringExtra("enteredAnswers").replaceAll(" ", "").charAt(i));
					}

					todayQuestionDate = intent.getStringExtra("questionDate");
					todayQuestionType = intent.getStringExtra("questionType");
					makeCurrentView(todayQuestionReviewMode);
			} else {
				makeCurrentView(questionViewMode);
			}
		}

	}

	/**
	 * The cursor is kept open for the activity's whole life and closed only here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) cursor.close();
	}

}
