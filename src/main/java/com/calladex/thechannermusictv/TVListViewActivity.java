/*
 * Shows a channel list page in a WebView, and the page calls back into the activity through a
 * JavaScript bridge to play a channel or open its info screen. The intent extras give the start
 * URL, the title and the list type. Only the plain list type shows the row of bottom buttons, and
 * each button reloads the view with a different query. Search pages are fetched through an HTTP
 * request instead, kept in a static field and given to the WebView from the handler. One progress
 * dialog is shown for each load and closed when the page whose URL equals lastLoadedUrl finishes.
 * Choosing a channel returns its details as the activity result and closes the screen.
 */
package com.calladex.thechannermusictv;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class TVListViewActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener, HTTPRequestListener, View.OnTouchListener
{
	/** Start of a set of constants to identify the type of list being displayed. Only one type of list is possible */
	static final int TVLIST_LIST = 1;
	static final int TVLIST_SEARCH = 2;
	static final int TVLIST_FAVS = 3;
	static final int TVLIST_TOPTV = 4;
	static final int TVLIST_TAGS = 5;
	/** End of a set of constants to identify the type of list being displayed. */

	static final String JAVASCRIPT_INTERFACE_NAME = "player";
	
	/**
	 * Request code for the channel info screen; onActivityResult passes that screen's result on
	 * unchanged.
	 */
	static final int LARGE_INFO = 10;
	
	/**
	 * Handler message code sent when a search response arrives, so that the WebView is loaded from
	 * the handler and not from the HTTP callback.
	 */
	static final int LOAD_HTTP_REQUEST_FROM_TV_LIST = 100;
	
	static final int PLAY_CHANNEL_FROM_TV_LIST = 101;
	
	/**
	 * Handler message code sent once the page confirms debug access; it relabels three buttons.
	 */
	static final int SUCCESFULLY_GONE_TO_DEBUG = 102;
	
	/**
	 * Static, so it is shared by every instance: the URL most recently asked for. onPageFinished
	 * closes the dialog only for this URL, and cached search HTML uses it as its base URL.
	 */
	static String lastLoadedUrl;
	
	private WebView tvListWebView;
		
	private TextView listTitle;
	
	protected ProgressDialog progressDialog = null;
	
	/**
	 * Decides in the web client whether link clicks go through an HTTP request (search) or load
	 * straight into the WebView.
	 */
	int currentActivityType;
	
	/**
	 * The single outstanding request, cancelled before a new one starts and in onDestroy.
	 */
	private HTTPRequest theRequest;
	
	static AdView adMobTVListAd = null;
	
	/**
	 * HTML of the last search result, static so that a new search screen can show it without
	 * fetching it again; set to null after a failed request.
	 */
	static String searchListContent = null;
	
	/**
	 * Created with the no-argument constructor during construction, so it is bound to the Looper
	 * of the thread that creates the activity.
	 */
	private Handler mHandler = new TVListHandler();
	
	/**
	 * Set while each button is held down; both being true at once starts debug mode.
	 */
	boolean azButtonDown = false;
	boolean catButtonDown = false;
	
	/**
	 * Static, so once set it lasts across instances and swaps the queries of three buttons.
	 */
	private static boolean debugMode = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Either extra may be missing; with no URL and no cached search, nothing is loaded.
		final String loadingURL = getIntent().getStringExtra("WEBVIEW_URL");
		
		final String loadingTitle = getIntent().getStringExtra("WEBVIEW_TITLE");
		
		/** Get the type of the list about to be shown. 1 (tv list) is default*/
		final int listType = getIntent().getIntExtra("TVLISTVIEW_TYPE", TVLIST_LIST);
		
		this.setContentView(R.layout.tvlist_view_layout);
		
		listTitle = (TextView)findViewById(R.id.TVListNameText);
		listTitle.setText(loadingTitle);
		
		tvListWebView = (WebView)findViewById(R.id.TvListWebView);
		tvListWebView.setVerticalScrollbarOverlay(true);		
		
		// The page reaches this bridge as window.player, which the debug script in onPageFinished
		// calls.
		tvListWebView.addJavascriptInterface(new TVListJavaScriptInterface(), JAVASCRIPT_INTERFACE_NAME);

		final WebSettings webSettings = tvListWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		tvListWebView.setBackgroundColor(Color.BLACK);
		
		tvListWebView.setWebViewClient(new TVListWebViewClient());
		
		// Addmob Banner if allowed
		if((WebSessionController.adsDisplay & WebSessionController.ADS_TVLISTS) != 0){
			adMobTVListAd = (AdView)findViewById(R.id.adMobTVListAd);
			adMobTVListAd.setAdListener(new TVListAdMobListener());
			adMobTVListAd.loadAd(new AdRequest());
		}
		
		this.currentActivityType = listType;
		
		// A search screen with cached HTML renders it directly, using lastLoadedUrl as base so
		// relative links resolve against the last search URL.
		if(listType == TVLIST_SEARCH && searchListContent != null){
			tvListWebView.loadDataWithBaseURL(lastLoadedUrl, searchListContent, "text/html", "", "");
		}
		else if (loadingURL != null){
			tvListWebView.loadUrl(loadingURL);
			lastLoadedUrl = loadingURL;
			if(progressDialog != null){
				progressDialog.setMessage("Loading. Please wait...");
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
			}
			else{
				progressDialog = ProgressDialog.show(this, 
						"", "Loading. Please wait...", true, true);
				progressDialog.setOnDismissListener(this);
			}
		}
		
		/** Get the HorizontalScrollView, hide it or show it depending on list type */
		HorizontalScrollView buttonsScrollView = (HorizontalScrollView)findViewById(R.id.HorizontalScrollView01);
		// Search, favourites, top TV and tag lists hide the buttons; only TVLIST_LIST keeps them.
		if(listType != TVLIST_LIST){
			buttonsScrollView.setVisibility(View.GONE);
		}
		else{
			// get the 6 bottom buttons and register for clicks (defaults to Languages)
			Button azButton = (Button)findViewById(R.id.TVList_AzButton);
			azButton.setOnClickListener(this);
			// Only the A–Z and category buttons get the touch listener, because they are the two
			// buttons of the debug gesture.
			azButton.setOnTouchListener(this);
			
			Button topTvButton = (Button)findViewById(R.id.TVList_TopTVButton);
			topTvButton.setOnClickListener(this);
			
			Button countryButton = (Button)findViewById(R.id.TVList_CountryButton);
			countryButton.setOnClickListener(this);
			
			Button languageButton = (Button)findViewById(R.id.TVList_LanguageButton);
			languageButton.setOnClickListener(this);
			
			Button favButton = (Button)findViewById(R.id.TVList_FavButton);
			favButton.setOnClickListener(this);
			
			Button categoryButton = (Button)findViewById(R.id.TVList_CategoryButton);
			categoryButton.setOnClickListener(this);			
			categoryButton.setOnTouchListener(this);
			
			buttonsScrollView.setVisibility(View.VISIBLE);
			buttonsScrollView.setFillViewport(true);
			
			// Language is marked selected at start whatever URL was loaded.
			setAllButtonsDeselected();
			Button selectedLanguageButton = (Button)findViewById(R.id.TVList_LanguageButton);
			selectedLanguageButton.setSelected(true);
		}
    }
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The request was started with this activity as its listener, so it is cancelled here.
		if(theRequest != null){
			theRequest.cancelRequest(theRequest.requestId);
		}
		// The static ad view would keep this screen alive
		adMobTVListAd = null;
	}
    
	private void loadUrlToWebView(String url, int requestID){
		if(theRequest != null){
			theRequest.cancelRequest(theRequest.requestId);
		}
		theRequest = HTTPLibrary.getInstance().createRequest();
		theRequest.setUrl(url);
		theRequest.setMethod("GET");
		// The requestID comes back in the callbacks; only TVLIST_SEARCH is acted on.
		theRequest.executeAsynchronous(this, requestID);
		
		// Recorded at once so that onPageFinished and the handler match and load against this URL.
		lastLoadedUrl = url;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// We'll consider all results as if they were "OK"
		if(resultCode == RESULT_CANCELED || data == null) return;
		
		switch (requestCode){
		case LARGE_INFO:
			// just pass on the data, no changes needed
			setResult(RESULT_OK, data);
			finish();
			break;
		}
		return;
	}
	
	/**
	 * Packs the channel into the result bundle; these keys must match the ones the calling screen
	 * reads.
	 */
	private void playChannel(final Channel chan){
		Bundle data = new Bundle();
		data.putString("SMALL_INFO_URL", chan.getSmallInfoUrl());
		data.putString("LARGE_INFO_URL", chan.getLargeInfoUrl());
		data.putString("VIDEO_URL", chan.getVideoUrl());
		data.putBoolean("CHANNEL_IS_FAV", chan.isFav());
		data.putString("CHANNEL_NAME", chan.getName());
		data.putInt("CHANNEL_ID", chan.getID());
		
		Intent mIntent = new Intent();
		mIntent.putExtras(data);
		setResult(RESULT_OK,mIntent);
		
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.WebViewParent);
		rl.removeView(tvListWebView);
		
		finish();
	}

	private void setAllButtonsDeselected(){
		Button azButton = (Button)findViewById(R.id.TVList_AzButton);
		azButton.setSelected(false);
		
		Button topTvButton = (Button)findViewById(R.id.TVList_TopTVButton);
		topTvButton.setSelected(false);
		
		Button countryButton = (Button)findViewById(R.id.TVList_CountryButton);
		countryButton.setSelected(false);
		
		Button languageButton = (Button)findViewById(R.id.TVList_LanguageButton);
		languageButton.setSelected(false);
		
		Button favButton = (Button)findViewById(R.id.TVList_FavButton);
		favButton.setSelected(false);
		
		Button categoryButton = (Button)findViewById(R.id.TVList_CategoryButton);
		categoryButton.setSelected(false);
	}
	
	@Override
	public void onClick(View v) {
		// All six buttons share the same handling: the current load is stopped and the dialog is
		// reused or created before the new query starts.
		switch(v.getId()){
		case R.id.TVList_AzButton:
		case R.id.TVList_TopTVButton:
		case R.id.TVList_CountryButton:
		case R.id.TVList_LanguageButton:
		case R.id.TVList_FavButton:
		case R.id.TVList_CategoryButton:
		{
			// stop the web view loading and show the progress dialog for new loading
			tvListWebView.stopLoading();
			if(progressDialog != null){
				progressDialog.setMessage("Loading. Please wait...");
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
			}
			else{
				progressDialog = ProgressDialog.show(this, 
						"", "Loading. Please wait...", true, true);
				progressDialog.setOnDismissListener(this);
			}	
		}	break;
		}
		// Only buttons register this listener, so the cast holds; the pressed button becomes the
		// only selected one.
		Button button = (Button)v;
		setAllButtonsDeselected();
		button.setSelected(true);
		switch(v.getId()){
		case R.id.TVList_AzButton:
			// Load all channels
			if(!debugMode){
				lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_AZ);
			}
			else{
				lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_NEW);
			}
			tvListWebView.loadUrl(lastLoadedUrl);
			break;
		case R.id.TVList_TopTVButton:
			// Load top TV channels
			if(!debugMode){
				lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_TOPTV);
			}
			else{
				lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_ERROR);
			}
			tvListWebView.loadUrl(lastLoadedUrl);
			break;
		case R.id.TVList_CountryButton:
			// List by country
			if(!debugMode){
				lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_COUNTRY);
			}
			else{
				lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_INACTIVE);
			}
			tvListWebView.loadUrl(lastLoadedUrl);
			break;
		case R.id.TVList_LanguageButton:
			// List by language
			lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_LANGUAGE);
			tvListWebView.loadUrl(lastLoadedUrl);
			break;
		case R.id.TVList_FavButton:
			// Load fav TV channels
			lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_FAVS);
			tvListWebView.loadUrl(lastLoadedUrl);
			break;
		case R.id.TVList_CategoryButton:
			// List by category
			lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_CATEGORY);
			tvListWebView.loadUrl(lastLoadedUrl);
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		  super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The dialog is cancelable (last argument true), so the user can close it; clearing the
		// field makes the next load create a new one.
		progressDialog = null;
	}
	
	@Override
	public void onHTTPRequestFinished(int requestId, HTTPRequest req) {
		// Only search requests are handled; responses with any other ID are ignored.
		if(requestId == TVLIST_SEARCH){
			// The generated HTML is loaded into the web view by the handler
			searchListContent = req.getResult();

			// Removes any pending load message so only one stays queued; the handler reads the
			// static field when it runs, so it shows the newest result.
			mHandler.removeMessages(LOAD_HTTP_REQUEST_FROM_TV_LIST);
			Message tmp = mHandler.obtainMessage(LOAD_HTTP_REQUEST_FROM_TV_LIST);
			mHandler.sendMessage(tmp);
		}				
	}
	
	@Override
	public void onHTTPRequestFailed(int requestId, HTTPRequest req) {
		// The dialog stays open and shows the error message, because no page finish will close it.
		if(requestId == TVLIST_SEARCH){
			searchListContent = null;
			if(progressDialog != null){
				progressDialog.setMessage("Could not retrieve list from the internet");
			}
		}		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Logs only down and up events; move events pass through silently.
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN || 
				event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_1_UP ){
			System.out.println("Received action " + event.getAction() + " on id " + v.getId());
		}
		
		// Detect the scenario to go into debug mode;
		if(v.getId() == R.id.TVList_AzButton){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				azButtonDown = true;
			} else if(event.getAction() == MotionEvent.ACTION_UP){
				azButtonDown = false;
			}
		}
		else if(v.getId() == R.id.TVList_CategoryButton){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				catButtonDown = true;
			} else if(event.getAction() == MotionEvent.ACTION_UP){
				catButtonDown = false;
			}
		}
		if(azButtonDown && catButtonDown){
			// REALLY GO TO DEBUG MODE
			gotoDebugMode();
			// Both flags are reset so the gesture must be repeated to trigger again.
			catButtonDown = false;
			azButtonDown = false;
		}
	    return super.onTouchEvent(event);
	}
	
	private void gotoDebugMode()
	{
		// The flag is set before the server confirms; the page check triggered in onPageFinished
		// clears it again if access is refused.
		debugMode = true;
		lastLoadedUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_NEW);
		tvListWebView.loadUrl(lastLoadedUrl);
	}
	
	private class TVListWebViewClient extends WebViewClient implements DialogInterface.OnDismissListener{
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// A URL that isWebServerUrl rejects goes to showOtherSitePage and is never loaded in
	    	// this WebView.
	    	if(!isWebServerUrl(url)){
	    		showOtherSitePage(url);
	    		return true;
	    	}
	    	if(progressDialog != null){
	    		progressDialog.setMessage("Loading. Please wait...");
	    		if(!progressDialog.isShowing()){
	    			progressDialog.show();
	    		}
	    	}
	    	else{
	    		progressDialog = ProgressDialog.show(TVListViewActivity.this, 
	    				"", "Loading. Please wait...", true, true);
	    		progressDialog.setOnDismissListener(this);
	    	}	    	
	    	// Search pages are fetched by HTTP request so their HTML can be cached in
	    	// searchListContent; other lists load directly.
	    	if (currentActivityType == TVLIST_SEARCH) {
	    		loadUrlToWebView(url, TVLIST_SEARCH);
	    	} else {
	    		view.loadUrl(url);
	    	}

	    	lastLoadedUrl = url;
	        return true;
	    }
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	// The page title replaces the title from the intent when there is one.
	    	String title = view.getTitle();
	    	if(title != null){
		    	listTitle.setText(title);
	    	}
	    	// Example: loading A, then clicking B before A finishes, sets lastLoadedUrl to B, so
	    	// A's finish leaves the dialog open until B finishes.
	    	if(progressDialog != null && lastLoadedUrl != null && url.compareTo(lastLoadedUrl) == 0){
				progressDialog.dismiss();
				progressDialog = null;
	    	}
	    	// In debug mode every finished page runs a script that reads the element's innerHTML
	    	// and passes it to the bridge's AndroidGetElementById.
	    	if(debugMode){
				final String element = "role_permission";
				view.loadUrl("javascript:(function() { window.player." + "AndroidGetElementById"  + "('" + element + "',document.getElementById('" + element + "').innerHTML);})()");
		    }
	    }
		@Override
		public void onDismiss(DialogInterface dialog) {
			progressDialog = null;
		}		
	}
	
    final class TVListJavaScriptInterface {
        /**
         * JavaScript bridge calls arrive off the main thread, so the work is posted to the
         * handler. channelID must parse as an int, and the channel counts as a favourite only when
         * channelIsFav is exactly "1", since matches tests the whole string.
         */
        public void PlayChannelAndroid(final String videoURL, final String channelID, final String smallInfoURL, final String largeInfoURL, final String cName, final String channelIsFav){
        	mHandler.post(new Runnable(){
        		public void run() {
        			playChannel(new Channel(videoURL, Integer.parseInt(channelID), smallInfoURL, largeInfoURL, cName, channelIsFav.matches("1")));
    	        }	
        	});        
        }
        
        /**
         * The info screen's result comes back through onActivityResult under LARGE_INFO.
         */
        public void ShowChannelInfo(final String infoURL){
        	Intent mIntent = new Intent(TVListViewActivity.this, ChannelInfoViewActivity.class);
			mIntent.putExtra("WEBVIEW_URL", infoURL);
			startActivityForResult(mIntent,LARGE_INFO);
        }
        
        // Result from HTML
        public void AndroidGetElementById(String elementName, String content){
        	System.out.println("From Javascript: elementName:" + elementName + " content:" + content);
        	// Access is confirmed only when the content contains OK; anything else turns debug
        	// mode off again. Success posts a message so the buttons are relabelled on the handler
        	// thread.
        	if(elementName.compareToIgnoreCase("role_permission") == 0){
        		if(!content.contains("OK")){
        			System.out.println("Error going to debug mode");
        			debugMode = false;
        		}
        		else{
        			mHandler.removeMessages(SUCCESFULLY_GONE_TO_DEBUG);
					Message tmp = mHandler.obtainMessage(SUCCESFULLY_GONE_TO_DEBUG);
					mHandler.sendMessage(tmp);
        		}
        	}
        }
    }
	
	/**
	 * Runs on the thread that created the activity and does the UI work that the HTTP and bridge
	 * callbacks only ask for.
	 */
	class TVListHandler extends Handler {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LOAD_HTTP_REQUEST_FROM_TV_LIST:{
	        	tvListWebView.loadDataWithBaseURL(lastLoadedUrl, searchListContent, "text/html", "", "");
			}	break;
			case SUCCESFULLY_GONE_TO_DEBUG: {
				Button azButton = (Button)findViewById(R.id.TVList_AzButton);
				azButton.setText("NEW");
				Button topTvButton = (Button)findViewById(R.id.TVList_TopTVButton);
				topTvButton.setText("ERROR");
				Button countryButton = (Button)findViewById(R.id.TVList_CountryButton);
				countryButton.setText("INACTIVE");
			}	break;
			}
		}
	}
	
	/**
	 * Only logs ad events; no ad outcome changes the screen.
	 */
	private class TVListAdMobListener implements AdListener{
		@Override
		public void onFailedToReceiveAd(Ad adView, AdRequest.ErrorCode errorCode) {
			Log.i("AdMobSDK", "Failed to receive tv list ad");
		}
		@Override
		public void onReceiveAd(Ad adView) {
			Log.i("AdMobSDK", "Received tv list ad");
		}
		@Override
		public void onDismissScreen(Ad ad) {
			Log.i("AdMobSDK", "Ad dismissed");
		}
		@Override
		public void onLeaveApplication(Ad ad) {
			Log.i("AdMobSDK", "App left");
		}
		@Override
		public void onPresentScreen(Ad ad) {
			Log.i("AdMobSDK", "Ad presented");
		}
	}
}
