/*
 * Runs a password-reset page flow. When the page navigates to a URL containing i-index, that URL
 * is returned as the activity result and the screen closes. Other links load in place.
 */
package com.calladex.thechannermusictv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ForgotPasswordViewActivity extends GenericWebViewActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		theWebView.setWebViewClient(new ForgotPasswordWebViewClient());
		// Runs after the base onCreate, so it replaces the black background set there.
		theWebView.setBackgroundColor(Color.TRANSPARENT);
	}

	private class ForgotPasswordWebViewClient extends WebViewClient
	{
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
			// Only navigation in this screen's own web view ends the flow; the progress dialog is
			// closed before finishing.
			if (view == theWebView && url.contains("i-index"))
			{
				Bundle data = new Bundle(); 
	    
				data.putString("WEBVIEW_URL", url);
			
				Intent mIntent = new Intent();
				mIntent.putExtras(data);
				ForgotPasswordViewActivity.this.setResult(RESULT_OK, mIntent);
				ForgotPasswordViewActivity.this.destroyProgressDialog();
				ForgotPasswordViewActivity.this.finish();
			} else
			{
				view.loadUrl(url);
			}
			return true;
        }

		@Override
		public void onPageFinished(WebView view, String url) 
		{	
			ForgotPasswordViewActivity.this.destroyProgressDialog();
		}
	}

}
