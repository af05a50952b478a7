/*
 * Base web screen. It loads the WEBVIEW_URL extra into a JavaScript-enabled web view, shows a
 * title from WEBVIEW_TITLE that the page's own title later replaces, and keeps a modal progress
 * dialog up until a page finishes. Subclasses swap in their own web view client after onCreate, or
 * set childWillSetLayout to build the layout themselves. The init methods assume the layout is set
 * and run in order: web view, title, then progress dialog.
 */
package com.calladex.thechannermusictv;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class GenericWebViewActivity extends BaseActivity
{
	protected WebView theWebView;
	protected TextView genericWebViewTitle;
	protected String viewURLAddress;
	protected ProgressDialog progressDialog = null;
	/**
	 * When true, onCreate skips the layout and all three init steps, so the subclass must run them
	 * itself.
	 */
	protected boolean childWillSetLayout = false;
	
	/**
	 * Needs theWebView initialized; a null address only clears the stored value.
	 */
	public void setViewURLAddress (String newURL)
	{
		viewURLAddress = newURL;
		
		if (viewURLAddress != null)
			theWebView.loadUrl(viewURLAddress);
	}
	
	public String getViewURLAddress()
	{
		return viewURLAddress;
	}
	
	/**
	 * Safe to call repeatedly; after the first dismissal it does nothing.
	 */
	protected void destroyProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		if (!childWillSetLayout)
		{
			setContentView(R.layout.generic_web_layout);
        
			// Load the webview and start loading the page
			initializeWebView ();
        
			// Add the title to the view
			initializeTitle ();
        
			// Add the progress dialog to the view
			initializeProgressDialog ();
		}
	}
	
	protected void initializeWebView ()
	{
		theWebView = (WebView)findViewById(R.id.GenericWebViewContent);
		// Scripts must run for the pages and for the JavaScript interfaces that subclasses add.
		theWebView.getSettings().setJavaScriptEnabled(true);
		theWebView.setWebViewClient(new GenericWebViewClient());
		theWebView.setBackgroundColor(Color.BLACK);
        
		viewURLAddress = getIntent().getStringExtra("WEBVIEW_URL");
        
		if (viewURLAddress != null)
			theWebView.loadUrl(viewURLAddress);
	}
	
	protected void initializeTitle ()
	{
		genericWebViewTitle = (TextView)findViewById(R.id.GenericWebViewTitle);
		
		// The title shows unless the extra is explicitly false.
		boolean showTitle = getIntent().getBooleanExtra("WEBVIEW_SHOWTITLE", true);
		if (showTitle == false)
			genericWebViewTitle.setVisibility(View.GONE);
		else
		{
			String title = getIntent().getStringExtra("WEBVIEW_TITLE");
			if (title != null)
				genericWebViewTitle.setText(title);
			else
				genericWebViewTitle.setText("");
		}
	}

	protected void initializeProgressDialog ()
	{
		// An existing dialog only gets its message refreshed; otherwise a new indeterminate,
		// cancelable dialog is shown.
		if (progressDialog != null)
		{
			progressDialog.setMessage(getResources().getString(R.string.loadingPleaseWait));
		} else
		{ 
			progressDialog = ProgressDialog.show(
					this, "", getResources().getString(R.string.loadingPleaseWait), true, true);
		}
	}

	// Called when the device configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    
    
	private class GenericWebViewClient extends WebViewClient
	{
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
			// Keeps every link inside this web view instead of handing it to another app.
			view.loadUrl(url);
			return true;
        }
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{	
			String title = view.getTitle();
			// The page title replaces the text even when the title view is hidden.
			if (title != null)
				genericWebViewTitle.setText(title);
			GenericWebViewActivity.this.destroyProgressDialog();
		}
	}
}
