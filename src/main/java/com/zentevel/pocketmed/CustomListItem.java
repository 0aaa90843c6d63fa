package com.zentevel.pocketmed;

import android.view.View;

import java.util.ArrayList;

/**
 * One row of CustomListViewAdapter: Type picks the row layout, Tag tells the screen what the row
 * is, and the other fields carry what that kind of row needs.
 */
public class CustomListItem {
	int Type;
	String Text;
	int Tag;
	boolean isChecked;
	String noticeURL;
	ArrayList<ReplyData> replyData;
	View.OnClickListener listener;
	TodayQuestionData todayQuestionData;

	CustomListItem(int rType, String rText, int rTag) {
		this.Type = rType;
		this.Text = rText;
		this.Tag = rTag;
	}

	CustomListItem(int rType, String rText, int rTag, String rNoticeURL) {
		this(rType, rText, rTag);
		this.noticeURL = rNoticeURL;
	}

	CustomListItem(int rType, String rText, int rTag, TodayQuestionData rTodayQuestionData) {
		this(rType, rText, rTag);
		this.todayQuestionData = rTodayQuestionData;
	}

	CustomListItem(int rType, String rText, int rTag, boolean rIsChecked, String rNoticeURL) {
		this(rType, rText, rTag, rNoticeURL);
		this.isChecked = rIsChecked;
	}

	CustomListItem(int rType, String rText, int rTag, ArrayList<ReplyData> rReplyData, View.OnClickListener rListener) {
		this(rType, rText, rTag);
		this.replyData = rReplyData;
		this.listener = rListener;
	}
}
