/*
 * Hosts the signup pages in the inherited web view and opens legal pages in a separate web view
 * activity. Once navigation reaches an index page, it hands that URL back to the calling activity
 * as its result and closes.
 */
package com.calladex.thechannermusictv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SignupViewActivity extends GenericWebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//set the signup webview client
		theWebView.setWebViewClient(new SignupWebViewClient());
		theWebView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	private class SignupWebViewClient extends WebViewClient {
		
	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (view == theWebView)
			{
				if (url.contains("i-legal.php"))
				{
		        	Intent mIntent = new Intent(SignupViewActivity.this, GenericWebViewActivity.class);
					mIntent.putExtra("WEBVIEW_URL", url);
					startActivity(mIntent);
					return true;
				}
				else if (url.contains("i-index"))
				{
					//return the reached url to the caller
					Bundle mBundle = new Bundle();
					mBundle.putString("WEBVIEW_URL", url);
					Intent mIntent = new Intent();
					mIntent.putExtras(mBundle);
					// The caller reads the reached URL from the WEBVIEW_URL extra, and the
					// progress dialog is removed before finish so it is not left showing.
					setResult(Activity.RESULT_OK, mIntent);
					destroyProgressDialog();
					finish();
					return true;
				}
			}
		
			view.loadUrl(url);
			
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{		
			final String title = view.getTitle();
			if (title != null)
			{
				// A page without a title keeps the previous text.
				genericWebViewTitle.setText(title);
			}
			destroyProgressDialog();
		}
	}
	
}
