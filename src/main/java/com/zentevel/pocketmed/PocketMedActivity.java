/*
 * Main screen: a full-screen activity with no title bar, holding a tab host that embeds five
 * activities, one per tab. Each tab's content is an Intent run through this ActivityGroup's local
 * activity manager. Once all tabs are added, each tab's title text is recolored and its height
 * fixed, and the first tab is selected.
 */
package com.zentevel.pocketmed;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class PocketMedActivity extends ActivityGroup {

	TabHost tabhost;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        
        tabhost = (TabHost) findViewById(android.R.id.tabhost);
        // Passing the local activity manager is needed because tab contents are Intents that start
        // activities.
        tabhost.setup(getLocalActivityManager());

        TabSpec tabSpec = tabhost.newTabSpec("0");
        tabSpec.setIndicator(getString(R.string.CAPTION_TAB_1), this.getResources().getDrawable(R.drawable.magnify));
        tabSpec.setContent(new Intent(this, QuestionArrangeActivity.class));
        tabhost.addTab(tabSpec);
        
        // 정식 시험
        tabhost.addTab(tabhost.newTabSpec("tag")
        	   .setIndicator(getString(R.string.CAPTION_TAB_2), this.getResources().getDrawable(R.drawable.pencil))
        	   .setContent(new Intent(this, QuestionSerialViewActivity.class)));
        
        // 오늘 공부할 문제
        tabhost.addTab(tabhost.newTabSpec("tag")
        	   .setIndicator(getString(R.string.CAPTION_TAB_3), this.getResources().getDrawable(R.drawable.book))
        	   .setContent(new Intent(this, TodayViewActivity.class)));
        
        // 나의 학습 결과
        tabhost.addTab(tabhost.newTabSpec("tag")
        	   .setIndicator(getString(R.string.CAPTION_TAB_4), this.getResources().getDrawable(R.drawable.barchart))
        	   .setContent(new Intent(this, StatisticsViewActivity.class)));
        
        // 설정 구성
        tabhost.addTab(tabhost.newTabSpec("tag")
        	   .setIndicator(getString(R.string.CAPTION_TAB_5), this.getResources().getDrawable(R.drawable.gear))
        	   .setContent(new Intent(this, UserPreferencesActivity.class)));

        
        // Runs after all five tabs are added, so each indicator is styled.
        for(int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
        	TextView tv = (TextView) tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.title) ;
        	// The color resource is read as a string and parsed by Color.parseColor.
        	tv.setTextColor(Color.parseColor(getString(R.color.gray_8)));
        	// Layout params height is in pixels, so tab height does not scale with screen density.
        	tabhost.getTabWidget().getChildAt(i).getLayoutParams().height = 65;
        }
        
        tabhost.setCurrentTab(0);

    }
}
