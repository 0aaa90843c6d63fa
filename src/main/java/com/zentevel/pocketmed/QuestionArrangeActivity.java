/*
 * Lets the user choose question packages, subjects, scope and order, and turns those choices into
 * an SQL selection and sort order. makeSQL reads the package and subject states from
 * CurrentStateContainer and the scope and order list preferences, then runs the query to count
 * matches. It also stores the SQL strings on the application object. displayCurrentState then
 * writes the summaries, using the cursor that makeSQL left, so the two always run in that order.
 * This happens in onCreate, on return from package selection, and on any preference change while
 * the activity is resumed.
 */
package com.zentevel.pocketmed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import java.util.TreeMap;

public class QuestionArrangeActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Result of the last makeSQL query, used only for its row count; null when nothing matched.
	 */
	private Cursor cursor;
	private BaseAdapter preference_arrange_package_adapter;
	private BaseAdapter preference_arrange_subject_adapter;
	CurrentStateContainer currentState;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.layout.questionarrangeviewactivity);
        currentState = new CurrentStateContainer(getBaseContext());
        makeSQL(currentState.getCurrentStates());
		displayCurrentState(currentState.getCurrentStates());

		Preference.OnPreferenceClickListener preferenceButtonListener = new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		        do_onPreferenceClick(preference);
		        return true;
		    }
		};

		Preference preference_arrange_package = findPreference("arrange_package");
		preference_arrange_package.setOnPreferenceClickListener(preferenceButtonListener);

		PreferenceScreen preference_arrange_subject = (PreferenceScreen) findPreference("arrange_subject");
        // Root adapter of the nested subject screen, kept so that a changed summary can be pushed
        // to it with notifyDataSetChanged.
        preference_arrange_subject_adapter = (BaseAdapter) preference_arrange_subject.getRootAdapter();
	}
	
	private void do_onPreferenceClick(Preference preference) {
	    if(preference.getKey().equals("arrange_package")) {
	        Intent intent = new Intent(this, PackageSelectActivity.class);
	        startActivityForResult(intent, 0);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; the container is rebuilt so package states are
		// read again rather than reused from the earlier instance.
		currentState = new CurrentStateContainer(getBaseContext());
        makeSQL(currentState.getCurrentStates());
		displayCurrentState(currentState.getCurrentStates());
	}
	
	void displayCurrentState(TreeMap<String, CurrentState> currentArrangeState){
		Preference arrange_package = findPreference("arrange_package");
		PreferenceScreen arrange_subject = (PreferenceScreen) findPreference("arrange_subject");
		ListPreference arrange_scope = (ListPreference) findPreference("arrange_scope");
		ListPreference arrange_order = (ListPreference) findPreference("arrange_order");
		Preference arrange_summary = findPreference("arrange_summary");
		int numberOfPackages = 0,numberOfChosenPackages = 0;
		String subjectSelectionStateMessage = "";
		String scopeSelectionStateMessage = "";
		String orderSelectionStateMessage = "";
		
		// The tag picks the kind of state: 0 package, 1 subject, 2 scope, 3 order. Scope and order
		// text come from the list preferences' displayed entry, not from the state itself.
		for(String key:currentArrangeState.keySet()){
			if (currentArrangeState.get(key).tag == 0)  { // package 
				numberOfPackages ++;
				if (currentArrangeState.get(key).isChecked) numberOfChosenPackages ++;
				
			}
			else if (currentArrangeState.get(key).tag == 1) { // subject
				if (currentArrangeState.get(key).isChecked)
					subjectSelectionStateMessage += getString(currentArrangeState.get(key).captionID) + " ";
			}
			else if (currentArrangeState.get(key).tag == 2) { //scope
				scopeSelectionStateMessage = String.valueOf(arrange_scope.getEntry());
			}
			else if (currentArrangeState.get(key).tag == 3) { //order
				orderSelectionStateMessage = String.valueOf(arrange_order.getEntry());
			}
		}
		
		// For example, 5 package states with 2 checked give "5개 중 2개를 선택하여".
		String packageSelectionStateMessage = String.valueOf(numberOfPackages)+"개 중 "+String.valueOf(numberOfChosenPackages)+"개를 선택하여";
		subjectSelectionStateMessage = subjectSelectionStateMessage.trim() + "의";
		scopeSelectionStateMessage += " 문제들을";
		orderSelectionStateMessage += " 순서대로 검색한 결과";
		
		// Shows "0" when makeSQL found no rows and the cursor is null.
		String n = "0";
		if (cursor!=null) n = String.valueOf(cursor.getCount());
		String totalNumberStateMessage = n+" 문제가 선택되었습니다";
		
		arrange_package.setSummary(packageSelectionStateMessage);
		arrange_subject.setSummary(subjectSelectionStateMessage);
		arrange_scope.setSummary(scopeSelectionStateMessage); 
		arrange_order.setSummary(orderSelectionStateMessage); 
		arrange_summary.setSummary(totalNumberStateMessage); 
		if (preference_arrange_package_adapter != null) {
	        preference_arrange_package_adapter.notifyDataSetChanged();
	        preference_arrange_subject_adapter.notifyDataSetChanged();
		}
}

	
	void makeSQL(TreeMap<String, CurrentState> currentArrangeState){
        // The scope condition goes first, so the package and subject groups can each be appended
        // with a leading AND.
        String sqlselection = " ";
        
        ListPreference arrange_scope = (ListPreference) findPreference("arrange_scope");
        String scope = String.valueOf(arrange_scope.getValue());
        if (scope.equals("scope_all"))
        	sqlselection += " QA <> '' ";
        else if (scope.equals("scope_wrong"))
        	sqlselection += " WRONGCOUNT > 0 ";
        else if (scope.equals("scope_notaccessed"))
        	sqlselection += " TOTALACCESS < 1 ";
        
        boolean firstFlag = true;
        for(String key:currentArrangeState.keySet()){ // 시험선택시 조건
        	if (currentArrangeState.get(key).tag != 0) continue; // package tag만 본다.
        	if (!currentArrangeState.get(key).isChecked) continue; // 체크되지 않은 시험 패스
        	if (firstFlag) { 
        		firstFlag = false;
            	sqlselection += " AND ( ";
        	}
        	// Each term is wrapped in asterisks. Adjacent terms form "**", which the replace below
        	// turns into " OR ", and the remaining single stars become spaces. Two packages P/2010
        	// and Q/2011 give "(QPACKAGE='P' AND QYEAR='2010') OR (QPACKAGE='Q' AND
        	// QYEAR='2011')".
        	sqlselection += "*(QPACKAGE='"+currentArrangeState.get(key).qPackageType
        			+"' AND QYEAR='"+ String.valueOf(currentArrangeState.get(key).qPackageYear)+"')*";        			
        }
        sqlselection = sqlselection.replace("**", " OR ").replace("*", " ");
        if (!firstFlag) {
        	sqlselection += " ) ";
        	// Resetting the flag lets the subject loop open its own "AND (" group, separate from
        	// the package group.
        	firstFlag = true;
        }
        
        for(String key:currentArrangeState.keySet()){ // 과목선택시 조건
        	if (currentArrangeState.get(key).tag != 1) continue; // subject tag만 본다.
        	if (!currentArrangeState.get(key).isChecked) continue; // 체크되지 않은 과목 패스
        	if (firstFlag) { 
        		firstFlag = false;
                sqlselection += " AND ( ";
        	}
        	sqlselection += "*QSUBJECT='"+currentArrangeState.get(key).subject+"'*";
        }
        // With scope_wrong, one package P/2010 and subject S, the full selection reads roughly
        // "WRONGCOUNT > 0 AND ( (QPACKAGE='P' AND QYEAR='2010') ) AND ( QSUBJECT='S' )".
        sqlselection = sqlselection.replace("**", " OR ").replace("*", " ");
        if (!firstFlag) {
        	sqlselection += " ) ";
        }
                
        
        //sort제작.
        String sqlsortOrder = "";
        ListPreference arrange_order = (ListPreference) findPreference("arrange_order");
        String order = String.valueOf(arrange_order.getValue());
        
        // An order value that matches none of these leaves the sort string empty.
        if (order.equals("order_random"))
        	sqlsortOrder += " RANDOM () ";
        else if (order.equals("order_wrongcount"))
        	sqlsortOrder += " WRONGCOUNT DESC ";
        else if (order.equals("order_lessaccessed"))
        	sqlsortOrder += " TOTALACCESS ";
        else if (order.equals("order_new"))
        	sqlsortOrder += " QYEAR DESC ";        

        // Values are written into the selection text itself, so selection args are passed as null.
        cursor = Question.getListOfQuestions(getApplicationContext(), sqlselection, null, sqlsortOrder);
        // Stores the selection and sort order on the application object, cast from the application
        // context.
        putCurrentState(sqlselection, null, sqlsortOrder);
        // The cursor is closed here, but the field still refers to it, and displayCurrentState
        // reads its count.
        if (cursor!=null) cursor.close();

	}
	
    void putCurrentState(String sqlselection, String[] sqlselectionargs, String sqlsortOrder) {
		SharedAppState appstate = (SharedAppState) getApplicationContext();
        appstate.SQL_sortOrder = sqlsortOrder;
        appstate.SQL_selection = sqlselection;
        appstate.SQL_selectionArgs = sqlselectionargs;
    }
	
	/**
	 * The change listener is registered only while resumed; onPause removes it, so the two calls
	 * stay paired.
	 */
	protected void onResume() {
	    super.onResume();
	    getPreferenceScreen().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Called when the activity is about to lose focus.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences()
	            .unregisterOnSharedPreferenceChangeListener(this);
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any changed key triggers a full rebuild, using the container loaded in onCreate or in
		// onActivityResult.
		makeSQL(currentState.getCurrentStates());
    	displayCurrentState(currentState.getCurrentStates());
	}
}
