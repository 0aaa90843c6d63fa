package com.zentevel.pocketmed;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The WebView of the page rows, inflated from customwebviewcell. */
public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
