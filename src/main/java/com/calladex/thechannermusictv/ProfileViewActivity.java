/*
 * Shows profile pages in the inherited web view and lets their JavaScript save account settings
 * back into the app. Links to the app's web server load in place, and any other link goes to
 * showOtherSitePage. Pages call the object registered as "profile", whose methods copy the values
 * into WebSessionController fields and the app's private preferences file, committing each change
 * before returning.
 */
package com.calladex.thechannermusictv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ProfileViewActivity extends GenericWebViewActivity {
	
	private class ProfileWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (isWebServerUrl(url))
				view.loadUrl(url);
			else
				showOtherSitePage(url);
			
			// Returning true keeps the web view from loading the URL itself; both branches have
			// already decided where it goes.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			destroyProgressDialog();
			
		}
	}

	final class ProfileJavaScriptInterface {

		public void profileResponse(String type, String username, String email, String remember, String random, String password) {
			SharedPreferences theServicePrefs = ProfileViewActivity.this.getSharedPreferences(
					CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
			
			SharedPreferences.Editor editor = theServicePrefs.edit();

			WebSessionController.userName = username;
			WebSessionController.email = email;
			// matches("1") is true only for the exact string "1", so "true" or "yes" count as
			// false and a null argument throws NullPointerException.
			WebSessionController.rememberCredentials = remember.matches("1");
			WebSessionController.randomChannel = random.matches("1");
			WebSessionController.userPassword = password;
			
			editor.putBoolean("callaDexUserRandom", random.matches("1"));
			
			// Remembering keeps username and password and turns on automatic sign-in; otherwise
			// both are removed and automatic sign-in is turned off, while the random-channel
			// choice is saved either way.
			if (WebSessionController.rememberCredentials) {
				editor.putString("callaDexUserName", username);
				editor.putString("callaDexUserPassword", password);
				editor.putBoolean("callaDex_auto_sign_in", true);
			}
			else {
				editor.remove("callaDexUserName");
				editor.remove("callaDexUserPassword");
				editor.putBoolean("callaDex_auto_sign_in", false);
			}
						
			// commit writes synchronously and returns only after the preferences file is updated.
			editor.commit();
			
		}
		
		public void twitterStatus(String userName, String password) {
			
			SharedPreferences theServicePrefs = ProfileViewActivity.this.getSharedPreferences(
					CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
			
			SharedPreferences.Editor editor = theServicePrefs.edit();
			
			// A null or empty value in either argument clears both stored Twitter fields.
			if (userName == null || password == null || userName.length() == 0 || password.length() == 0) {
				
				editor.remove("callaDexTwitterUsername");
				editor.remove("callaDexTwitterPassword");
				
			}
			else {
				
				editor.putString("callaDexTwitterUsername", userName);
				editor.putString("callaDexTwitterPassword", password);
				
			}
			
			editor.commit();
			
		}
		
		public void fbStatus(String userID) {
			
			SharedPreferences theServicePrefs = ProfileViewActivity.this.getSharedPreferences(
					CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
			
			SharedPreferences.Editor editor = theServicePrefs.edit();
			
			// A null or empty id removes the stored Facebook id.
			if (userID == null || userID.length() == 0) {
				
				editor.remove("callaDexFacebookID");
				
			}
			else {
				
				editor.putString("callaDexFacebookID", userID);
				
			}
			
			editor.commit();
			
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		theWebView.setWebViewClient(new ProfileWebViewClient());
		
		// JavaScript must be enabled for page scripts to call the interface added below.
		theWebView.getSettings().setJavaScriptEnabled(true);
		theWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  
		// Page scripts reach it under the name "profile", for example profile.fbStatus(id).
		theWebView.addJavascriptInterface(new ProfileJavaScriptInterface(), "profile");
		
	}
}
