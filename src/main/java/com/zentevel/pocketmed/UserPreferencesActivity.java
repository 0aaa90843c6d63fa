/*
 * Account settings screen built from a preference resource, where three rows act as buttons: login
 * test, registration dialog and lost-password dialog. Each button builds a GET address from server
 * strings, stored or typed credentials and a device identifier from SharedAppState.getUDID, then
 * starts an HTTPDownThread. The thread reports to one of three Handler fields. Each handler shows
 * a timeout toast, or compares the trimmed response with known server replies and shows the
 * matching message. While resumed, the screen also listens for preference changes to keep the id
 * and password summaries current.
 */
package com.zentevel.pocketmed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class UserPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Each thread is kept in a field so its handler can read result once the request ends; a new
	 * press replaces it.
	 */
	HTTPDownThread loginTestThread;
	HTTPDownThread userRegisterThread;
	HTTPDownThread lostPasswordThread;
	/**
	 * The typed registration values are held here until the server reports success, then written
	 * into preferences.
	 */
	String enteredID;
	String enteredPassword;
	String enteredLostID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.userpreferencesviewactivity);
		
		// One listener serves all three button rows and tells them apart by key; for any other key
		// it returns false and leaves the click unhandled.
		Preference.OnPreferenceClickListener preferenceButtonListener = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				boolean handled = false;
				String prefKey = preference.getKey();
				
				if ( prefKey.equals("userpref_logintest") ) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					String serverAddress = getString(R.string.SERVER_BASE)+getString(R.string.SERVER_LOGIN);
					// The login test sends the stored id and password, not dialog input.
					String userID = prefs.getString("userpref_id", null);
					String userPassword = prefs.getString("userpref_password", null);
					
					String UDID = SharedAppState.getUDID(getContentResolver(),(TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
					
					// Uri.encode keeps characters such as spaces or & from breaking the query; for
					// example, id user1 with password a b gives
					// ?name=user1&password=a%20b&UDID=...
					serverAddress += "?name="+Uri.encode(userID)+"&password="+Uri.encode(userPassword)+"&UDID="+UDID;
					// The handlers were created on the main thread during construction, so their
					// handleMessage runs there and may touch views.
					loginTestThread = new HTTPDownThread(serverAddress, handler_loginTestCompleted);
					loginTestThread.start();
					handled = true;
				}
				else if ( prefKey.equals("userpref_register") ) {
					make_registerView();
					handled = true;
				}
				else if ( prefKey.equals("userpref_lostpassword") ) {
					make_lostPasswordView();
					handled = true;
				}
				
				return handled;
			}
		};
		
		Preference prefButton;
		
		prefButton = findPreference("userpref_logintest");
		prefButton.setOnPreferenceClickListener(preferenceButtonListener);
		prefButton = findPreference("userpref_register");
		prefButton.setOnPreferenceClickListener(preferenceButtonListener);
		prefButton = findPreference("userpref_lostpassword");
		prefButton.setOnPreferenceClickListener(preferenceButtonListener);
		
		
		
		// Summaries are set once here from stored values; later changes come through
		// onSharedPreferenceChanged.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		Preference pref_id = findPreference("userpref_id");
		pref_id.setSummary(prefs.getString("userpref_id", null));
		Preference pref_password = findPreference("userpref_password");
		String password = prefs.getString("userpref_password",null); 
		// An empty password counts as unset, the same as a missing key, and the summary never
		// shows the password itself.
		if ( password != null && password.length() > 0 ) {
			pref_password.setSummary(getString(R.string.CAPTION_PREF_USERPASSWORD_SET));
		}
		else {
			pref_password.setSummary(getString(R.string.CAPTION_PREF_USERPASSWORD_UNSET));
		}
	}
	
	/**
	 * Wraps the registration form in a dialog; the submit button passes the inflated view on so
	 * both fields can be read, and cancel has no listener, so it only closes the dialog.
	 */
	void make_registerView() {
		final LinearLayout registerView = (LinearLayout)View.inflate(UserPreferencesActivity.this,R.layout.userregisterview, null);
		new AlertDialog.Builder(UserPreferencesActivity.this)
			.setTitle(getString(R.string.CAPTION_USERREGISTER_TITLE))
			.setView(registerView)
			.setPositiveButton(getString(R.string.CAPTION_USERREGISTER_SUBMIT), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					onClick_register_submit(registerView);
					return ;
				}
			})
			.setNegativeButton(getString(R.string.CAPTION_USERREGISTER_CANCEL), null)
			.show();
	}
	
	/**
	 * Same pattern as the registration dialog, with a single id field.
	 */
	void make_lostPasswordView() {
		final LinearLayout lostPasswordView = (LinearLayout)View.inflate(UserPreferencesActivity.this, R.layout.userlostpassword, null);
		new AlertDialog.Builder(UserPreferencesActivity.this)
			.setTitle(getString(R.string.CAPTION_USERLOSTPASSWORD_TITLE))
			.setView(lostPasswordView)
			.setPositiveButton(getString(R.string.CAPTION_USERLOSTPASSWORD_SUBMIT), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onClick_lostPassword_submit(lostPasswordView);
					return ;
				}
			})
			.setNegativeButton(getString(R.string.CAPTION_USERLOSTPASSWORD_CANCEL), null)
			.show();
	}
	
	/**
	 * Stores the typed id and password in fields before sending, because handler_registerCompleted
	 * writes these values into preferences only after the server reports success; parameter names
	 * here are upper case.
	 */
	void onClick_register_submit(LinearLayout registerView) {
		EditText userid = (EditText)registerView.findViewById(R.id.userregister_id);
		EditText password = (EditText)registerView.findViewById(R.id.userregister_password);
		enteredID = userid.getText().toString();
		enteredPassword = password.getText().toString();
		
		String serverAddress = getString(R.string.SERVER_BASE)+getString(R.string.SERVER_REGISTER);
		String UDID = SharedAppState.getUDID(getContentResolver(),(TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
		
		serverAddress += "?NAME="+Uri.encode(enteredID)+"&PASSWORD="+Uri.encode(enteredPassword)+"&UDID="+UDID;
		userRegisterThread = new HTTPDownThread(serverAddress,this.handler_registerCompleted);
		userRegisterThread.start();
	}
	
	/**
	 * Sends only the typed id and the device identifier; handler_lostPasswordCompleted checks the
	 * reply.
	 */
	void onClick_lostPassword_submit(LinearLayout lostPasswordView) {
		EditText userid = (EditText)lostPasswordView.findViewById(R.id.userlostpassword_id);
		enteredLostID = userid.getText().toString();
		
		String serverAddress = getString(R.string.SERVER_BASE)+getString(R.string.SERVER_LOST);
		String UDID = SharedAppState.getUDID(getContentResolver(),(TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));

		serverAddress += "?USERID="+Uri.encode(enteredLostID)+"&UDID="+UDID;
		lostPasswordThread = new HTTPDownThread(serverAddress,this.handler_lostPasswordCompleted);
		lostPasswordThread.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registering here and unregistering in onPause limits summary updates to the time the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * A FLAG_TIMEOUT message only shows a toast; any other message means result holds the response
	 * body, which is trimmed and matched against three known replies.
	 */
	Handler handler_loginTestCompleted = new Handler() {
		public void handleMessage(Message msg) {
			if ( msg.what == HTTPDownThread.FLAG_TIMEOUT ) {
				Toast.makeText(getApplicationContext(), getString(R.string.CAPTION_CONNECTION_TIMEOUT), Toast.LENGTH_LONG).show();
			}
			else {
				Preference prefButton = findPreference(getString(R.string.KEY_PREF_LOGINTEST));
			
				String HTTPresult = loginTestThread.result.trim();
				String userMessage = null;
			
				if ( HTTPresult.equals(getString(R.string.SERVER_LOGIN_RESULT_UNREGISTERED)) ) {
					userMessage = getString(R.string.SERVER_LOGIN_RESULT_UNREGISTERED_USERMESSAGE);
				}
				else if ( HTTPresult.equals(getString(R.string.SERVER_LOGIN_RESULT_SUCCEED)) ) {
					userMessage = getString(R.string.SERVER_LOGIN_RESULT_SUCCEED_USERMESSAGE);
				}
				else if ( HTTPresult.equals(getString(R.string.SERVER_LOGIN_RESULT_INCORRECT)) ) {
					userMessage = getString(R.string.SERVER_LOGIN_RESULT_INCORRECT_USERMESSAGE);
				}
			
				if ( userMessage != null ) {
					Toast.makeText(getApplicationContext(), userMessage, Toast.LENGTH_LONG).show();
				}
			
				// For an unmatched reply, userMessage stays null, so no toast appears and the
				// login-test summary is cleared.
				prefButton.setSummary(userMessage);
			}
		}
	};
	
	/**
	 * Only a success reply changes stored state; the duplicate and unknown replies just show their
	 * message.
	 */
	Handler handler_registerCompleted = new Handler() {
		public void handleMessage(Message msg) {
			if ( msg.what == HTTPDownThread.FLAG_TIMEOUT ) {
				Toast.makeText(getApplicationContext(), getString(R.string.CAPTION_CONNECTION_TIMEOUT), Toast.LENGTH_LONG).show();
			}
			else {
				Preference prefIDButton = findPreference(getString(R.string.KEY_PREF_ID));
				Preference prefPasswordButton = findPreference(getString(R.string.KEY_PREF_PASSWORD));
				CheckBoxPreference prefAutologinButton = (CheckBoxPreference)findPreference(getString(R.string.KEY_PREF_AUTOLOGIN));
				
				String HTTPresult = userRegisterThread.result.trim();
				String userMessage = null;
				
				// On success, the id, password and auto-login set to true are committed, and the
				// three rows are updated to match.
				if ( HTTPresult.equals(getString(R.string.SERVER_REGISTER_RESULT_SUCCEED)) ) {
					userMessage = getString(R.string.SERVER_REGISTER_RESULT_SUCCEED_USERMESSAGE);
					
					// Update User Preferences
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(getString(R.string.KEY_PREF_ID), enteredID);
					editor.putString(getString(R.string.KEY_PREF_PASSWORD), enteredPassword);
					editor.putBoolean(getString(R.string.KEY_PREF_AUTOLOGIN), true);
					// commit writes synchronously and notifies registered listeners, so
					// onSharedPreferenceChanged may set the same id and password summaries again.
					editor.commit();
					
					prefIDButton.setSummary(enteredID);
					prefPasswordButton.setSummary(getString(R.string.CAPTION_PREF_USERPASSWORD_SET));
					prefAutologinButton.setChecked(true);
				}
				else if ( HTTPresult.equals(getString(R.string.SERVER_REGISTER_RESULT_DUPLICATE_UDID)) ) {
					userMessage = getString(R.string.SERVER_REGISTER_RESULT_DUPLICATE_UDID_USERMESSAGE);
				}
				else if ( HTTPresult.equals(getString(R.string.SERVER_REGISTER_RESULT_DUPLICATE_ID)) ) {
					userMessage = getString(R.string.SERVER_REGISTER_RESULT_DUPLICATE_ID_USERMESSAGE);
				}
				else if ( HTTPresult.equals(getString(R.string.SERVER_REGISTER_RESULT_UNKNOWN)) ) {
					userMessage = getString(R.string.SERVER_REGISTER_RESULT_UNKNOWN_USERMESSAGE);
				}
				
				// A reply matching none of the four strings shows nothing.
				if ( userMessage != null ) {
					Toast.makeText(getApplicationContext(), userMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * Only the success reply produces a message; any other reply, including an error text, passes
	 * silently.
	 */
	Handler handler_lostPasswordCompleted = new Handler() {
		public void handleMessage(Message msg) {
			if ( msg.what == HTTPDownThread.FLAG_TIMEOUT ) {
				Toast.makeText(getApplicationContext(), getString(R.string.CAPTION_CONNECTION_TIMEOUT), Toast.LENGTH_LONG).show();
			}
			else {
				String HTTPresult = lostPasswordThread.result.trim();
				String userMessage = null;
				
				if ( HTTPresult.equals(getString(R.string.SERVER_LOST_RESULT_SUCCEED)) ) {
					userMessage = getString(R.string.SERVER_LOST_RESULT_SUCCEED_USERMESSAGE);
				}
				
				if ( userMessage != null ) {
					Toast.makeText(getApplicationContext(), userMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Refreshes a row summary when the id or password key changes, whether the user edited the row
	 * or the registration handler committed it; values are read again from the default
	 * preferences.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		if ( key.equals(getString(R.string.KEY_PREF_ID)) ) {
			Preference prefIDButton = findPreference(getString(R.string.KEY_PREF_ID));
			String userID = prefs.getString(getString(R.string.KEY_PREF_ID), null);
			prefIDButton.setSummary(userID);
		}
		else if ( key.equals(getString(R.string.KEY_PREF_PASSWORD)) ) {
			Preference pref_password = findPreference("userpref_password");
			String password = prefs.getString("userpref_password",null); 
			if ( password != null && password.length() > 0 ) {
				pref_password.setSummary(getString(R.string.CAPTION_PREF_USERPASSWORD_SET));
			}
			else {
				pref_password.setSummary(getString(R.string.CAPTION_PREF_USERPASSWORD_UNSET));
			}
		}
	}
}
