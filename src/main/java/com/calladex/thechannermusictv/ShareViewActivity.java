/*
 * Shows the share page in the inherited web view and turns some of its links into native actions:
 * an SMS link opens a messaging app and a mail link opens an email chooser, both with invitation
 * text naming the current user. The i-share_fb and i-share_tw links load in place and set a static
 * flag. The back key reads that flag to reload the base address instead of leaving, and loading
 * i-share.php clears it.
 */
package com.calladex.thechannermusictv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ShareViewActivity extends GenericWebViewActivity {

	/**
	 * Static, so every instance shares it and it outlives the activity; true means the web view
	 * has moved off the base share page.
	 */
	static boolean hasNavigatedDown = false;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//set the share webview client
		theWebView.setWebViewClient(new ShareWebViewClient());
		theWebView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	private class ShareWebViewClient extends WebViewClient {
		
	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Only this activity's own web view is matched. Any other view or unmatched URL goes
			// to loadUrl, and true is returned so the web view does not also load it.
			if (view == theWebView)
			{
				if (url.contains("i-sms.php"))
				{
		        	String smsBody = "Your friend "+WebSessionController.userName+" has invited you to callaDex!Discover, participate and build the TV for the future. TV goes social! http://tvsocial.example";
		    		Intent sharer = new Intent(Intent.ACTION_VIEW);       
		    		sharer.putExtra("sms_body", smsBody); 
		    		sharer.setType("vnd.android-dir/mms-sms");
		    	    startActivity(sharer);
				
					return true;
				}
				else if (url.contains("i-mail.php"))
				{
		        	String bodyText = "Hi,<br/>You have been invited by "+WebSessionController.userName+" to callaDex. Discover, participate and build the TV for the future. TV goes social!<br/>Visit http://tvsocial.example<br/>callaDex is available for iPad, iPhone, Android and Windows Phone";
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to apps that send email, and
					// Html.fromHtml turns the br tags into line breaks.
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.sharemailsubject));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(bodyText));
			        startActivity(Intent.createChooser(emailIntent, "Share callaDex!"));
				
					return true;
				}
				else if (url.contains("i-share_fb.php") ||
						url.contains("i-share_tw.php"))
				{
					hasNavigatedDown = true;
					return false;
				}
				else if (url.contains("i-share.php")) //entering the screen
				{
					hasNavigatedDown = false;
					return false;
				}
			}
		
			view.loadUrl(url);
			
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{		
			destroyProgressDialog();
		}
}
	//override the back key down so it will navigate back down from a link redirect
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean retValue = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				//only process backkey if you have navigated away from the base url
				if (hasNavigatedDown)
				{
					//reload the base website
					theWebView.loadUrl(viewURLAddress);
					hasNavigatedDown = false;
					retValue = true;
				}
				else
				{
					retValue = super.onKeyDown(keyCode, msg);
				}
			break;
			
			default:
				retValue = super.onKeyDown(keyCode, msg);
		}
		
		return retValue;
	}

}
