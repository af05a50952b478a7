/*
 * This screen shows the contact, news, help and share pages as four tabs. Each tab runs its own
 * web view activity, started with a server URL built by WebSessionController and with the in-page
 * title hidden. The first three tabs use GenericWebViewActivity and the share tab uses
 * ShareViewActivity. The tab indicators carry each tab's label and icon, and the contact tab opens
 * first.
 */
package com.calladex.thechannermusictv;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

// This activity shows the contact, news, help and share web pages in tabs
public class ChannerWebActivity extends TabActivity 
{
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.channer_web_layout);
        TabHost tabHost = getTabHost();
        
        // Tab for Contact
        Intent intent = new Intent().setClass(this, GenericWebViewActivity.class);
        // False makes initializeTitle hide the title bar, since the tab indicator already names
        // the page.
        intent.putExtra("WEBVIEW_SHOWTITLE", false);
        intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_CONTACT));
        // The tag names the tab in the host; the indicator pairs a label string with an icon.
        TabSpec spec = tabHost.newTabSpec("contact").setIndicator(getText(R.string.contact),
                          getResources().getDrawable(R.drawable.buttoncontactus))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Tab for News
        intent = new Intent().setClass(this, GenericWebViewActivity.class);
        intent.putExtra("WEBVIEW_SHOWTITLE", false);
        intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_NEWS));
        spec = tabHost.newTabSpec("news").setIndicator(getText(R.string.news),
                      getResources().getDrawable(R.drawable.buttonnews))
                  .setContent(intent);
        tabHost.addTab(spec);

        // Tab for Help
        intent = new Intent().setClass(this, GenericWebViewActivity.class);
        intent.putExtra("WEBVIEW_SHOWTITLE", false);
        intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_HELP));
        spec = tabHost.newTabSpec("help").setIndicator(getText(R.string.help),
                      getResources().getDrawable(R.drawable.buttonhelp))
                  .setContent(intent);
        tabHost.addTab(spec);

        // Tab for Share
        intent = new Intent().setClass(this, ShareViewActivity.class);
        intent.putExtra("WEBVIEW_SHOWTITLE", false);
        // The share tab gets the same extras as the other tabs, including the hidden title.
        intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_SHARE));
        spec = tabHost.newTabSpec("share").setIndicator(getText(R.string.share),
                          getResources().getDrawable(R.drawable.buttonshare))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Index 0 is the first tab added, Contact.
        tabHost.setCurrentTab(0);
	}
	
	
	// Called when the device configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        // Adds nothing to the base class's handling.
        super.onConfigurationChanged (newConfig);
        
    }
}
