/*
 * Shows a tag page in the base class's WebView and opens a tag-type TV list screen for each list
 * link, passing that screen's choice back to its own caller.
 */
package com.calladex.thechannermusictv;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagsViewActivity extends GenericWebViewActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        theWebView.setWebViewClient(new TagsWebViewClient());
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// We'll consider all results as if they were "OK"
		if(resultCode == RESULT_CANCELED || data == null) return;
		
		switch(requestCode){
			// A channel chosen in the opened list is passed on and this screen closes.
			case TVListViewActivity.TVLIST_TAGS:{
				setResult(RESULT_OK, data);
        		finish();
        	}	break;
		}
		return;
	}
	
    private class TagsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Only links in theWebView that contain show_list open a list screen; all others load
        	// in place.
        	if( view == theWebView && url.contains("show_list")){
        		Pattern pt = Pattern.compile("[\\?&]url=([^&#]*)");
        		Matcher matcher = pt.matcher(url);
        		Intent tvListWebIntent = new Intent(TagsViewActivity.this, TVListViewActivity.class);
        		
        		if(matcher.find()) {
        			// The match includes the leading ? or & plus url=, five characters that are
        			// skipped: for "x?show_list&url=abc" the match is "&url=abc" and "abc" is
        			// kept.
        			String toShowURL = WebSessionController.kWEBPREFIX + url.substring(matcher.start()+5, matcher.end()) + "&sid=" + WebSessionController.sessionID;
        			tvListWebIntent.putExtra("WEBVIEW_URL", toShowURL);
        		}
        		// With no url parameter the list screen starts with no URL and loads nothing.
        		tvListWebIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_TAGS);
        		startActivityForResult(tvListWebIntent,TVListViewActivity.TVLIST_TAGS);
        	}
        	else{
        		view.loadUrl(url);
        	}
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            destroyProgressDialog();
        }
    }
}
