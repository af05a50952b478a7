/*
 * Runs the sign-in screen. onCreate sets up a JavaScript-enabled web view, a progress dialog and a
 * wake lock, then waits for the application's connectivity result on GUIHandler. A success runs
 * performLogin, which either posts the stored credentials and shows the returned HTML, or loads
 * the server's index page for manual sign-in. The page reports back through the "login" JavaScript
 * bridge, whose loginResponse updates WebSessionController, the preferences and the cookies, then
 * posts handler messages. A good login shows a welcome for three seconds, may show an interstitial
 * ad with a ten-second timeout, and then opens the music ad activity. All UI changes go through
 * guiThreadHandler.
 */
package com.calladex.thechannermusictv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.InterstitialAd;
import com.tapjoy.TapjoyConnect;

import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

/**
 * Hosts the sign-in web view, and also acts as the cancel listener of its progress dialog and the
 * touch listener of its content view.
 */
public class LoginViewActivity extends GenericWebViewActivity implements  OnCancelListener, OnTouchListener {

	/**
	 * Ad unit id read from the manifest meta-data in onCreate; it is set to an empty string when
	 * the package lookup throws.
	 */
	private String ADMOB_INTERSTITIAL_PUBLISHER_ID;
	private InterstitialAd mInterstitialAd;
	/**
	 * Screen wake lock created at the end of onCreate and switched only through keepScreenOn, so
	 * acquire and release always alternate.
	 */
	private PowerManager.WakeLock mWakeLock;

    /**
     * Request code used for both the signup and the forgot-password activities, so
     * onActivityResult handles their results the same way.
     */
    final int LOGIN_RESULT_SIGNUP = 0;

	/**
	 * Set at the end of onCreate. While it is true, a connection success runs performLogin, and
	 * the first connection error shows the closing no-connection dialog and clears it.
	 */
	private boolean loginDelayed = false;
	/**
	 * Depth of pages opened in the web view beyond the index. onPageStarted sets or raises it and
	 * Back lowers it; when Back brings it to 0, the index page is reloaded.
	 */
	private int navigatedDown = 0;
	/**
	 * Stored credentials, loaded by performLogin from the shared preferences.
	 */
	String user = null;
	String pwd = null;
	private boolean autolog = false;
	/**
	 * cid and first_run are read in performLogin and reused by constructIndexRequest, so that
	 * method sends whatever performLogin last loaded.
	 */
	int cid;
	int first_run;
	boolean rnd;
	/**
	 * Device language, set in performLogin and sent with every login or index request.
	 */
	String culture = "";
	String model = "";
	/**
	 * Location sent at login; it stays 0 when the application is not using location.
	 */
	double lat = 0;
	double lon = 0;
	/**
	 * The stored stop flag, read once per performLogin and then removed. When it is 0 and the app
	 * is not on its first run, the requests also report the last played channel.
	 */
	int last_close_controlled = 0;
	/**
	 * Each flag is set while a touch rests inside its hidden button; when both are set, onTouch
	 * opens the debug server dialog.
	 */
	boolean leftButtonDown = false;
	boolean rightButtonDown = false;

	/**
	 * Non-null only while an automatic sign-in POST is pending. onCancel uses it to choose between
	 * cancelling that request and stopping the web view.
	 */
	private HTTPRequest loginRequest = null;

	/**
	 * Created in onCreate on the UI thread, so messages posted from the bridge and the HTTP
	 * callbacks are handled there; getBaseHandler also hands it to the base class.
	 */
	private GUIHandler guiThreadHandler = null;

	// Message types used by the message handler
	private static final int HANDLER_NOTIFICATION_MAKE_VISIBLE = 0;
	/**
	 * These ids come from the application, so its connectivity notifications reach this switch.
	 * They must not equal the local ids 0 and 2 to 7.
	 */
	private static final int HANDLER_NOTIFICATION_CONNECTION_MESSAGE_ERR = CallaDexApplication.HANDLER_NOTIFICATION_CONNECTION_ERROR;
	private static final int HANDLER_NOTIFICATION_CONNECTION_MESSAGE_SUC = CallaDexApplication.HANDLER_NOTIFICATION_CONNECTION_SUCCESS;
	private static final int HANDLER_NOTIFICATION_LOW_BANDWIDTH = 2;
	private static final int HANDLER_NOTIFICATION_DISMISS_MUSIC_AD = 3;
	private static final int HANDLER_NOTIFICATION_LOGGED_IN = 4;
	private static final int HANDLER_NOTIFICATION_ACCESS_APP = 5;

	private static final int HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT = 6;
	private static final int HANDLER_NOTIFICATION_LOGIN_ANSWER = 7;

	/**
	 * Every state change of the screen is a message here, and the delayed ones (low bandwidth,
	 * access app, interstitial timeout) are cancelled with removeMessages.
	 */
	private class GUIHandler extends Handler
	{
		// This method is used to process all the "to UI" calls.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case HANDLER_NOTIFICATION_CONNECTION_MESSAGE_ERR:
					showConnectionLostMessage((String)msg.obj);
					break;
				case HANDLER_NOTIFICATION_CONNECTION_MESSAGE_SUC:
					// Acts only while loginDelayed is set, that is, until a connection error has
					// been reported.
					if (loginDelayed) {
						performLogin();
					}
					break;
				// Posted after a failed login, so the page and its error become visible again
				// without the dialog.
				case HANDLER_NOTIFICATION_MAKE_VISIBLE:
					destroyProgressDialog();
					theWebView.setVisibility(View.VISIBLE);
					break;
				case HANDLER_NOTIFICATION_LOW_BANDWIDTH:
					if (progressDialog != null) {
						progressDialog.setMessage(getResources().getString(R.string.LowBandwidth));
					}
					break;
				case HANDLER_NOTIFICATION_DISMISS_MUSIC_AD:
					Intent playbackIntent = new Intent(LoginViewActivity.this, PlaybackViewActivity.class);
					Log.i("LoginViewActivity", "Starting video activity");
					startActivity(playbackIntent);
					finish();
					break;
				// Shows the welcome text and sets navigatingOut so that onPageFinished leaves the
				// dialog up. ACCESS_APP follows 3000 ms later.
				case HANDLER_NOTIFICATION_LOGGED_IN:
					if (progressDialog != null) {
						progressDialog.setMessage(getResources().getString(R.string.callaDexMusicWelcome));
						if(!progressDialog.isShowing()) {
							progressDialog.show();
						}
					}
					navigatingOut = true;
					Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_ACCESS_APP, null);
					guiThreadHandler.sendMessageDelayed(tmp, 3000);

					break;
				case HANDLER_NOTIFICATION_ACCESS_APP:
					onLoggedInCorrectly();
					break;
				// Posted 10000 ms after the interstitial starts loading. The ad listener removes
				// it, so if no callback arrives in time, the flow still moves on.
				case HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT:
					goToPlaybackView();
					break;
				case HANDLER_NOTIFICATION_LOGIN_ANSWER:
					// The automatic sign-in's answer, or null when it failed
					if (msg.obj != null) {
						// Kept hidden while the returned HTML runs its login script;
						// onPageFinished or a MAKE_VISIBLE message shows it again.
						theWebView.setVisibility(View.INVISIBLE);
						String message = (String)msg.obj;
						// Using kWEBPREFIX as the base URL makes the relative links in the answer
						// resolve against the login server.
						theWebView.loadDataWithBaseURL(WebSessionController.kWEBPREFIX, message, "text/html", "utf-8", "www.google.com");

					} else {
						// A failed request only drops the dialog; the web view keeps what it
						// showed before.
						progressDialog.dismiss();
					}
					// Once an answer or failure has arrived, the pending 15-second low-bandwidth
					// hint is dropped.
					guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_LOW_BANDWIDTH);
					break;

			}
		}
	}

	/**
	 * When true, onPageFinished does not dismiss the progress dialog, so the welcome message stays
	 * up while the screen is being left.
	 */
	public boolean navigatingOut = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// Must be set before super.onCreate, so the base class does not set its own layout before
    	// setContentView below.
    	this.childWillSetLayout = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_view_layout);
        this.initializeWebView();
        initializeProgressDialog();
		navigatingOut = false;

		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getComponentName().getPackageName(), PackageManager.GET_META_DATA);
			// A missing key yields null here.
			ADMOB_INTERSTITIAL_PUBLISHER_ID = (String) ai.metaData.get("ADMOB_INTERSTITIAL_PUBLISHER_ID");
		} catch (NameNotFoundException e) {
			ADMOB_INTERSTITIAL_PUBLISHER_ID = "";
		}
		// The Tapjoy instance obtained here is finalized in onDestroy.
		TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());

    	View backgroundView = this.findViewById(R.id.GenericWebViewRoot);
    	backgroundView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.loginscreenpatched));

		// The custom client sends signup and forgot-password links to their own activities and
		// tracks page depth.
		theWebView.setWebViewClient(new LoginWebViewClient());
		WebSettings properties =theWebView.getSettings();
		properties.setJavaScriptEnabled(true);


		final LoginJavaScriptInterface myJavaScriptInterface = new LoginJavaScriptInterface();
		// The page's scripts reach LoginJavaScriptInterface under the name "login"; this is how
		// login results and channel choices come back.
		theWebView.addJavascriptInterface(myJavaScriptInterface, "login");

		// A transparent web view lets the login background set just above show through.
		theWebView.setBackgroundColor(Color.TRANSPARENT);


		// Hide this just in case
		if (this.genericWebViewTitle != null) {
			this.genericWebViewTitle.setVisibility(View.GONE);
		}

		if (this.guiThreadHandler == null) {
			this.guiThreadHandler = new GUIHandler();
		}

		if (progressDialog != null) {
			progressDialog.setOnCancelListener(this);
		}

		// Touches on the content area reach onTouch, which watches for the hidden two-button
		// gesture.
		findViewById(R.id.GenericWebViewContent).setOnTouchListener(this);

		CallaDexApplication app = (CallaDexApplication)getApplication();
		// Only when callaDexConnectionUnknown is false does this register the handler and force a
		// check; the resulting success or error message drives the next step.
		if (!app.callaDexConnectionUnknown) {
			app.setHandler(guiThreadHandler);
			app.forceCheckConnectivity();
		}
		// Set after the check is requested; a success message arriving later still finds it true
		// and starts performLogin.
		loginDelayed = true;

		if (progressDialog != null) {
			progressDialog.setMessage(getResources().getString(R.string.connecting));
		} else {
			// initializeProgressDialog may leave the dialog null, so one is created here,
			// cancelable, and wired to onCancel.
			progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.connecting), true, true);
			progressDialog.setOnCancelListener(this);
		}

		final PowerManager pm =  (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock brightens the screen, wakes the device when acquired, and with
		// ON_AFTER_RELEASE keeps the screen on briefly after release.
		mWakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "callaDexPM" );
    }

    /**
     * Loads the saved settings and switches to a saved debug server if there is one. It then
     * either posts the stored credentials itself or loads the index page so the user can sign in.
     */
    private void performLogin() {


		CallaDexApplication app = (CallaDexApplication)getApplication();

		SharedPreferences settings = this.getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("callaDex_version_number", CallaDexApplication.VERSION_NUMBER);
	    // Read and removed in one commit, so each launch consumes the stop flag only once.
	    last_close_controlled =  settings.getInt("callaDexLastStopControlled", 0);
	    editor.remove("callaDexLastStopControlled");

	    editor.commit();


	    autolog = settings.getBoolean("callaDex_auto_sign_in", false);
	    user = settings.getString("callaDexUserName", null);
		pwd = settings.getString("callaDexUserPassword", null);
		rnd = settings.getBoolean("callaDexUserRandom", false);
		cid = settings.getInt("callaDexMusicLastSeenChannelID", 0);
		// A missing value counts as a first run; loginResponse writes 0 after the first successful
		// login.
		first_run = settings.getInt("callaDexMusicFirstRun", 1);

		String debugServer = settings.getString("debugServerName", null);

		// Use the server picked in the debug server dialog, if any
		if (debugServer != null) {
			WebSessionController.kSOCKETNAME = debugServer;
			if (debugServer.length() > 0) {
				if (debugServer.substring(debugServer.length() -1).compareTo("/") != 0) {
					debugServer = debugServer + "/";
				}
			}
			WebSessionController.kWEBPREFIX = "http://" + debugServer;

			((TextView)this.findViewById(R.id.loginServerText)).setText(WebSessionController.kWEBPREFIX);

		}

		culture = Locale.getDefault().getLanguage();

		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		lat = CallaDexApplication.usingLocation ? CallaDexApplication.userLocation.getLatitude() : 0.0;
		lon = CallaDexApplication.usingLocation ? CallaDexApplication.userLocation.getLongitude() : 0.0;

    	// If I've reported location, set the flag. If location data is requested later I will send be ready for it.
    	if (CallaDexApplication.usingLocation) {
    		// Marks the location as sent, so onLoggedInCorrectly does not send it a second time.
    		CallaDexApplication.locationInfoSentAtLoginTime = true;
    		Log.i("Location Services", "Location sent at login: lat: " + CallaDexApplication.userLocation.getLatitude() + " and lon:" +  CallaDexApplication.userLocation.getLongitude());
    	}

		// The automatic path runs only when both credentials are stored and auto sign-in is on;
		// otherwise the index page is loaded.
		if(user!=null && pwd!=null && autolog ) {
			WebSessionController.userName = user;
			WebSessionController.userPassword = pwd;
			// With rememberCredentials already true, loginResponse keeps these stored values
			// instead of adopting those the page reports.
			WebSessionController.rememberCredentials = true;
			WebSessionController.randomChannel = rnd;

			loginRequest = HTTPLibrary.getInstance().createRequest();
			loginRequest.setUrl(WebSessionController.kWEBPREFIX+"i-login.php");
			loginRequest.setMethod("POST");
			loginRequest.addParam("username", user);
			loginRequest.addParam("password", pwd);
			loginRequest.addParam("remember","2");
			loginRequest.addParam("random",rnd?"1":"0");
			loginRequest.addParam("cid",Integer.toString(cid));
			loginRequest.addParam("first_run",String.valueOf(first_run));
			loginRequest.addParam("model",Build.MANUFACTURER + " " + Build.MODEL);
			loginRequest.addParam("platform","Android");
			loginRequest.addParam("platform_version",Integer.toString(android.os.Build.VERSION.SDK_INT));
			loginRequest.addParam("network",app.getInternetStatusString());

			String theVersion = "error";
			try {
				PackageManager pm = this.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
				// If the lookup throws, the string "error" is sent as the version.
				theVersion = packageInfo.versionName;
			} catch (NameNotFoundException e) { }
			loginRequest.addParam("version",theVersion);

			loginRequest.addParam("ch_culture",culture);
			loginRequest.addParam("udid",tm.getDeviceId());
			loginRequest.addParam("lon", Double.toString(lon));
			loginRequest.addParam("lat", Double.toString(lat));

			// When the last stop was not flagged as controlled and this is not a first run, the
			// last played channel is sent. Its defaults are -1 and an empty URL.
			if (last_close_controlled == 0 && first_run == 0) {

				int lastPlayedChannelID = settings.getInt("callaDexMusicLastPlayedChannelID", -1);
				String lastPlayedChannelURL = settings.getString("callaDexMusicLastPlayedChannelURL", "");

				loginRequest.addParam("last_crash_cid",String.valueOf(lastPlayedChannelID));
				loginRequest.addParam("last_crash_url",lastPlayedChannelURL);

			}

			loginRequest.addParam("appid",String.valueOf(CallaDexApplication.APPID));


			if (progressDialog != null) {
				progressDialog.setMessage(getResources().getString(R.string.Logging));
			} else {
				progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.Logging), true, true);
				progressDialog.setOnCancelListener(this);
			}

			Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOW_BANDWIDTH,null);
			// The low-bandwidth hint appears after 15 s, unless the answer, a failure or a
			// finished page removes the message first.
			guiThreadHandler.sendMessageDelayed(tmp, 15000);
			// The answer is awaited off the UI thread and shown by the handler
			loginRequest.executeAsynchronous(new HTTPRequestListener() {
				public void onHTTPRequestFinished(int requestId, HTTPRequest request) {
					// The result is the HTML answer; the handler renders it in the web view.
					guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOGIN_ANSWER, request.getResult()).sendToTarget();
				}

				public void onHTTPRequestFailed(int requestId, HTTPRequest request) {
					// A null answer tells the handler to drop the dialog only.
					guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOGIN_ANSWER, null).sendToTarget();
				}
			}, 0);

		}else {

			// This GET carries the same device parameters as the login POST, but no credentials.
			HTTPRequest request = constructIndexRequest();

			String toLoadURL = request.convertHTTPRequestURLToString();
			Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOW_BANDWIDTH,null);
			guiThreadHandler.sendMessageDelayed(tmp, 15000);
			theWebView.loadUrl(toLoadURL);
			theWebView.setVisibility(View.VISIBLE);


		}

    }

	/**
	 * The first error while the initial login is pending shows the dialog that closes this screen.
	 * Errors after that use the base class behaviour.
	 */
	@Override
	protected void showConnectionLostMessage(String msg) {
		if (loginDelayed) {
			loginDelayed = false;
			showNoConnectionMessage();
		} else {
			super.showConnectionLostMessage(msg);
		}
	}

	/**
	 * Chooses "no internet" when the application has no network info, and "could not connect"
	 * otherwise. The OK button finishes this activity.
	 */
	private void showNoConnectionMessage() {
		destroyProgressDialog();
		hideConnectionLostMessage();
		alreadyShowingNetworkError = true;

		String msg = null;
		CallaDexApplication app = (CallaDexApplication)getApplication();
		if (app.appNetworkConnectionInfo == null) {
			msg = getResources().getString(R.string.NoInternetNow);
		} else {
			msg = getResources().getString(R.string.couldNotConnect);
		}
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 builder.setMessage(msg)
   	       .setTitle(getResources().getString(R.string.note))
   	       .setCancelable(true)
   	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
   	           public void onClick(DialogInterface dialog, int id) {
	           		dialog.dismiss();
	        	   	LoginViewActivity.this.finish();
   	           }
   	       });
   		builder.show();
	}

	/**
	 * Lets the base class post its messages to the same handler that this screen uses.
	 */
	@Override
	protected Handler getBaseHandler() {
		return guiThreadHandler;
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		// Only cancelling the progress dialog counts. It aborts the pending POST or stops the page
		// load, then leaves the screen.
		if (dialog == progressDialog) {
			if (loginRequest != null) {
				loginRequest.cancelRequest(0);
				loginRequest = null;
			} else {
				theWebView.stopLoading();
			}
			this.finish();
		}
	}

	private boolean mKeepScreenOn = false;

	void keepScreenOn(boolean keepScreenOn) {

		// Acts only when the requested state changes. Repeated calls with the same value never
		// acquire or release twice.
		if (mKeepScreenOn != keepScreenOn) {
			mKeepScreenOn = keepScreenOn;
			if (keepScreenOn) {
				mWakeLock.acquire();
			} else {
				mWakeLock.release();
			} /* end if keepScreen */
		} /* end if mKeepScreenOn != keepScreenOn */

	} /* end keepScreenOn */

	// Keep the screen on while the progress dialog is showing
    @Override
	protected void onResume() {

		super.onResume();

		// The lock is taken again only while the dialog is visible, because onPause always
		// releases it.
		if ((progressDialog != null) && progressDialog.isShowing()) {
			keepScreenOn(true);
		}
	}

    @Override
	protected void onPause() {

		super.onPause();

		keepScreenOn(false);
	}

	/**
	 * Releases the wake lock before the base class drops the dialog, so the screen is no longer
	 * forced on once the dialog is gone.
	 */
	protected void destroyProgressDialog() {
		keepScreenOn(false);
		super.destroyProgressDialog();
	}

   @Override
protected void onDestroy() {

	destroyProgressDialog();
	if (theWebView != null) {
		// Detaching the client keeps page callbacks from reaching this destroyed activity.
		theWebView.setWebViewClient(null);
	}

	TapjoyConnect.getTapjoyConnectInstance(getApplicationContext()).finalize();

	if (this.mInterstitialAd != null) {
		// The listener is removed and the pending timeout cancelled, so no ad callback or timeout
		// starts the playback flow after destruction.
		this.mInterstitialAd.setAdListener(null);
	}
	guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);

	super.onDestroy();

}

   /**
    * Back is consumed only while navigatedDown is above 0; at depth 0 the default Back handling
    * runs.
    */
   public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean alreadyHandled = false;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if (navigatedDown != 0) {

					// Going from depth 1 to 0 reloads a fresh index request instead of going back
					// in history, with the same 15-second low-bandwidth hint.
					if (--navigatedDown == 0) {

						HTTPRequest request = constructIndexRequest();
						String toLoadURL = request.convertHTTPRequestURLToString();
						Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOW_BANDWIDTH,null);
						guiThreadHandler.sendMessageDelayed(tmp, 15000);
						theWebView.loadUrl(toLoadURL);

					} else {
						// From deeper pages, Back steps the web view back through its history.
						theWebView.goBack();
						navigatedDown--;
					}
					alreadyHandled = true;
				}

			default:
				break;
		}

		return alreadyHandled ? true: super.onKeyDown(keyCode, event);
	}

 /**
  * Builds the index GET from the fields performLogin set: random flag, channel, first run, locale,
  * location, device and version. It adds the crash fields under the same rule as the login POST.
  */
 private HTTPRequest constructIndexRequest() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		CallaDexApplication app = (CallaDexApplication)getApplication();
	    SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);

	    HTTPRequest request = HTTPLibrary.getInstance().createRequest();
		// The index URL is built by WebSessionController, so it follows any debug server chosen.
		request.setUrl(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_INDEX));
		request.setMethod("GET");

		request.addParam("random",rnd?"1":"0");
		request.addParam("cid",Integer.toString(cid));
		request.addParam("first_run",String.valueOf(first_run));
		request.addParam("model",Build.MANUFACTURER + " " + Build.MODEL);
		request.addParam("platform","Android");
		request.addParam("platform_version",Integer.toString(android.os.Build.VERSION.SDK_INT));
		request.addParam("network",app.getInternetStatusString());

		String theVersion = "error";
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
			theVersion = packageInfo.versionName;
		} catch (NameNotFoundException e) { }
		request.addParam("version",theVersion);
		request.addParam("appid",String.valueOf(CallaDexApplication.APPID));

		request.addParam("ch_culture",culture);
		request.addParam("udid",tm.getDeviceId());
		request.addParam("lon", Double.toString(lon));
		request.addParam("lat", Double.toString(lat));

		if (last_close_controlled == 0 && first_run == 0) {

			int lastPlayedChannelID = settings.getInt("callaDexMusicLastPlayedChannelID", -1);
			String lastPlayedChannelURL = settings.getString("callaDexMusicLastPlayedChannelURL", "");

			request.addParam("last_crash_cid",String.valueOf(lastPlayedChannelID));
			request.addParam("last_crash_url",lastPlayedChannelURL);

		}

		return request;
	}






@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	// Cancelled results, or results without an Intent, are ignored.
	if (resultCode != RESULT_CANCELED && data != null) {

		Bundle extras = data.getExtras();
		switch(requestCode)
		{
			case LOGIN_RESULT_SIGNUP:
			{
				if (resultCode == RESULT_OK) {

					// Recover 'urlAddress' value
					if (extras.getString("WEBVIEW_URL") != null) {
						// A URL returned in WEBVIEW_URL replaces the current one; otherwise the
						// last viewURLAddress is reloaded.
						viewURLAddress = extras.getString("WEBVIEW_URL");
					}
					if (viewURLAddress != null) {
						theWebView.loadUrl(viewURLAddress);
					}
				}
				break;
			}

			default:
			{
				break;
			}
		}
	}
}

	/**
	 * Runs 3000 ms after the welcome message. It sends any location not yet reported, then shows
	 * the interstitial or goes straight on.
	 */
	private void onLoggedInCorrectly() {

		destroyProgressDialog();

    	// This covers a location that became available only after the login request was sent.
    	if (CallaDexApplication.usingLocation && !CallaDexApplication.locationInfoSentAtLoginTime) {
    		Location location = CallaDexApplication.userLocation;

    		HTTPRequest req = HTTPLibrary.getInstance().createRequest();
    		req.setUrl(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_UPDATE_LOCATION));
    		req.setMethod("GET");
    		req.addParam("lat", Double.toString(location.getLatitude()));
    		req.addParam("lon", Double.toString(location.getLongitude()));
    		req.addParam("sid", WebSessionController.sessionID);
    		// Sent with no listener, so the result of the location update is not checked.
    		req.executeAsynchronous(null, 0);

    		Log.i("Location Services", "Final location sent to server: lat: " + location.getLatitude() + " and lon:" + location.getLongitude());
    		CallaDexApplication.locationInfoSentAtLoginTime = true;
    	}

		// adsDisplay is the bit mask that loginResponse parsed from the page; only the ADS_LAUNCH
		// bit shows an ad here.
		if ((WebSessionController.adsDisplay & WebSessionController.ADS_LAUNCH) != 0) {
			// Create the interstitial and set the adListener to this activity.
		    mInterstitialAd = new InterstitialAd(this, ADMOB_INTERSTITIAL_PUBLISHER_ID);

		    // Create ad request.
		    AdRequest adRequest = new AdRequest();

		    // Begin loading your interstitial.
		    mInterstitialAd.loadAd(adRequest);
		    mInterstitialAd.setAdListener(new LoginInterstitialAdMobListener());

			Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT,null);
			// If no ad callback arrives within 10000 ms, the handler moves on to the playback flow
			// anyway.
			guiThreadHandler.sendMessageDelayed(tmp, 10000);

		} else {
			goToPlaybackView();
		}


	}

	/**
	 * Reached directly, through the interstitial timeout, or from the ad callbacks. It opens the
	 * music ad screen and finishes this one.
	 */
	protected void goToPlaybackView() {

		Intent musicAdIntent = new Intent(this,MusicAdViewActivity.class);
		startActivity(musicAdIntent);
		this.finish();

	}

    private class LoginWebViewClient extends WebViewClient {
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

    		// Signup and forgot-password links open in their own activities, with the link passed
    		// as WEBVIEW_URL. Server URLs load here and other sites go to showOtherSitePage.
    		// Returning true means the client handles every URL itself.
    		if (view == theWebView && (url.contains("i-forgot_pswd") || url.contains("i-signup.php")))
    		{
    			Intent genericWebIntent = new Intent(LoginViewActivity.this, url.contains("i-signup.php") ? SignupViewActivity.class : ForgotPasswordViewActivity.class);
    			genericWebIntent.putExtra("WEBVIEW_URL", url);

    			LoginViewActivity.this.startActivityForResult(genericWebIntent, LOGIN_RESULT_SIGNUP);
    		} else if (isWebServerUrl(url)) {
    			view.loadUrl(url);
    		} else {
    			showOtherSitePage(url);
    		}
			return true;
    	}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (view == theWebView) {
				// The login endpoint's page stays hidden until it has loaded.
				if (url.contains("i-login.php")) {
					view.setVisibility(View.INVISIBLE);
				}

				else if (url.contains(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_INDEX))) {
					// Reaching the index resets the depth, so the next Back goes to the default
					// handling.
					navigatedDown = 0;
				} else if (url.contains(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_RECOVER_PASSWORD))
					|| ((url.contains(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_SUBMIT_SIGNUP)))
						&& (LoginViewActivity.this.theWebView.getUrl().contains("i-signup.php")
							|| LoginViewActivity.this.theWebView.getUrl().contains(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_SUBMIT_SIGNUP))))) {

					// Password recovery, or a signup submission made from the signup page or an
					// earlier submission, counts as exactly one level deep, whatever the depth
					// was.
					navigatedDown = 1;
				} else if (url.contains(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_SUBMIT_SIGNUP))) {
					navigatedDown ++;
				} else {
					navigatedDown ++;
				}
				// Every page start in the login view shows the loading message, creating a
				// cancelable dialog when there is none.
				if (progressDialog != null) {
					progressDialog.setMessage(getResources().getString(R.string.loadingPleaseWait));
				} else {
					progressDialog = ProgressDialog.show(LoginViewActivity.this, "", getResources().getString(R.string.loadingPleaseWait), true, true);
					progressDialog.setOnCancelListener(LoginViewActivity.this);
				}
				System.out.println("empezando a cargar: " + url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Any finished page cancels the pending low-bandwidth hint and makes the view visible.
			LoginViewActivity.this.guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_LOW_BANDWIDTH);

			view.setVisibility(View.VISIBLE);

			if (!LoginViewActivity.this.navigatingOut) {
				LoginViewActivity.this.destroyProgressDialog();
			}

		}
    }

    /**
     * The page's scripts call these methods under the name "login". Because they run outside the
     * UI thread, UI changes are posted to guiThreadHandler instead of being made directly.
     */
    final class LoginJavaScriptInterface {
	    LoginJavaScriptInterface() {
	    }

	    //Catch login success or failure and do the neccesary
	    public void loginResponse(String status, String timeStamp, String sessionID, String userName, String email, String remember, String userID, String password, String adsDisplay) {

			// The status is compared case-insensitively; anything other than "OK" is treated as a
			// failed login.
			if (status.equalsIgnoreCase("OK")) {
				//Do setup for success

				// Set the time stamp and session, and login
				WebSessionController.sessionTimeStamp = timeStamp;
				WebSessionController.sessionID = sessionID;
				WebSessionController.userID = userID;
				WebSessionController.email = email;


				// After an automatic sign-in the stored credentials are kept. Otherwise the page's
				// values are adopted, and remember equal to 1 decides whether they are saved.
				if (!WebSessionController.rememberCredentials) {
					WebSessionController.userName = userName;
					WebSessionController.userPassword = password;
					WebSessionController.rememberCredentials = Integer.parseInt(remember) == 1;
					WebSessionController.randomChannel = false;
				}

				WebSessionController.userIsLoggedIn = true;
				// A non-numeric adsDisplay or remember value makes Integer.parseInt throw
				// NumberFormatException.
				WebSessionController.adsDisplay = Integer.parseInt(adsDisplay);

				// Mark the first run as done and store or clear the credentials
				SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Marks the first run as done, so later requests may report the crash fields.
				editor.putInt("callaDexMusicFirstRun", 0);
				if(WebSessionController.rememberCredentials){
					editor.putString("callaDexUserName", WebSessionController.userName);
					editor.putString("callaDexUserPassword", WebSessionController.userPassword);
					editor.putBoolean("callaDex_auto_sign_in", true);
			    } else {
					editor.remove("callaDexUserName");
					editor.remove("callaDexUserPassword");
					editor.putBoolean("callaDex_auto_sign_in", false);
			    }
				editor.commit();


				// Copy java cookies over to our web view
				if (autolog) {
					// An automatic sign-in went through HTTPLibrary, so its cookies are copied
					// into the web view's cookie store.
					List<Cookie> cookiesList = HTTPLibrary.getInstance().cookieStore.getCookies();
					for(int i=0;i<cookiesList.size();i++) {
						Cookie cookie = cookiesList.get(i);
						CookieManager.getInstance().setCookie(WebSessionController.kWEBPREFIX, cookie.getName()+"="+cookie.getValue());
					}
				} else {
					String cookieFromServer = CookieManager.getInstance().getCookie(WebSessionController.kWEBPREFIX);
					if (cookieFromServer != null) {
						// A manual sign-in happened in the web view, so its cookies go the other
						// way. For example, "sid=abc; lang=en" becomes ("sid","abc") and
						// ("lang","en"); the first "=" splits each entry, so values that contain
						// "=" stay whole.
						String [] cookiesFromServer = cookieFromServer.split("; ");
						for(int i=0;i<cookiesFromServer.length;i++) {

							String cookieName = cookiesFromServer[i].substring(0, cookiesFromServer[i].indexOf("="));
							String cookieValue = cookiesFromServer[i].substring(cookiesFromServer[i].indexOf("=")+1, cookiesFromServer[i].length());

							HTTPLibrary.getInstance().setNewCookie(cookieName,cookieValue);
						}
					}
				}

				Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOGGED_IN,null);
				// Posted rather than called, because the welcome dialog and the delayed access
				// step must run on the UI thread.
				guiThreadHandler.sendMessage(tmp);

	    	} else {

	    		//Clean the credentials
				SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    // A failed login clears the stored credentials and turns auto sign-in off, so the
			    // next launch shows the sign-in form.
			    editor.remove("callaDexUserName");
			    editor.remove("callaDexUserPassword");
			    editor.putBoolean("callaDex_auto_sign_in", false);
			    editor.commit();

				LoginViewActivity.this.autolog = false;
				WebSessionController.userName = null;
				WebSessionController.userPassword = null;
				WebSessionController.rememberCredentials = false;
				WebSessionController.randomChannel = false;

				Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_MAKE_VISIBLE,null);
				guiThreadHandler.sendMessage(tmp);

	    	}

	    }

	    /**
	     * A non-numeric channel id returns without doing anything. The info URLs are prefixed with
	     * kWEBPREFIX, and the channel counts as a favourite only when the whole flag string is
	     * "1".
	     */
	    public void playChannel(String play_chan_url_stream, String play_chan_url_small_info, String play_chan_url_info, String play_chan_favs, String play_chan_name, String play_chan_cid) {
	    	int cid;
	    	try {
	    		cid = Integer.parseInt(play_chan_cid);
	    	} catch (NumberFormatException ex) {
	    		return;
	    	}
			PlaybackViewActivity.setNewChannel(play_chan_url_stream, WebSessionController.kWEBPREFIX+play_chan_url_small_info, WebSessionController.kWEBPREFIX+play_chan_url_info, play_chan_name, play_chan_favs.matches("1"), cid, false);

	    }

	    public void AndroidGetElementById(String elementName, String content)
	    {
	    	System.out.println("From Javascript: elementName:" + elementName);
	    	// Only "login_response" is handled, compared case-insensitively.
	    	if(elementName.compareToIgnoreCase("login_response") == 0)
	    	{
	    		// "[|]" matches a literal pipe. For example, "OK|t|s|u|e|1|42|p|3" yields nine
	    		// fields. Trailing empty fields are dropped by split, so an empty last field
	    		// leaves eight and the response is ignored.
	    		String [] params = content.split("[|]");
				if (params.length >= 9) {
					loginResponse(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8]);
				}
	    	}
	    }
    }


    /**
     * Each callback that ends the ad also cancels the interstitial timeout before moving on, so
     * the timeout does not open the next screen a second time.
     */
    private class LoginInterstitialAdMobListener implements AdListener {

		@Override
		public void onReceiveAd(Ad ad) {
			// Only the ad this activity loaded is shown; any other ad makes it move straight on.
			if (ad == mInterstitialAd) {
				guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);
				mInterstitialAd.show();
			} else {
				goToPlaybackView();
			}


		}

		@Override
		public void onDismissScreen(Ad ad) {

			guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);
			goToPlaybackView();
		}

		@Override
		public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {

			guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);
			goToPlaybackView();
		}

		@Override
		public void onLeaveApplication(Ad ad) {
			// Cancels the timeout, so the screen does not move on while the user is in another
			// application.
			guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);

		}

		@Override
		public void onPresentScreen(Ad ad) {
			System.out.println("onPresentScreen");

		}
    }

	/**
	 * On a down or second-finger down, the most recently added pointer (index pointerCount-1) is
	 * checked against both hidden buttons' hit rectangles. The matching up events clear the flags.
	 */
	public boolean onTouch(View v, MotionEvent event) {


		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {

			float touchX = event.getX(event.getPointerCount()-1);
			float touchY = event.getY(event.getPointerCount()-1);

			Rect hitRect = new Rect();
			findViewById(R.id.leftLoginHiddenButton).getHitRect(hitRect);
			if (hitRect != null && hitRect.contains((int)touchX, (int)touchY)) {
				leftButtonDown = true;
			}
			findViewById(R.id.rightLoginHiddenButton).getHitRect(hitRect);
			if (hitRect != null && hitRect.contains((int)touchX, (int)touchY)) {
				rightButtonDown = true;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
			float touchX = event.getX(event.getPointerCount()-1);
			float touchY = event.getY(event.getPointerCount()-1);

			Rect hitRect = new Rect();
			findViewById(R.id.leftLoginHiddenButton).getHitRect(hitRect);
			if (hitRect != null && hitRect.contains((int)touchX, (int)touchY)) {
				leftButtonDown = false;
			}
			findViewById(R.id.rightLoginHiddenButton).getHitRect(hitRect);
			if (hitRect != null && hitRect.contains((int)touchX, (int)touchY)) {
				rightButtonDown = false;
			}
		}

		// Both hidden buttons held at once open the debug server dialog
		if (leftButtonDown && rightButtonDown) {
			leftButtonDown = false;
			rightButtonDown = false;
			// The flags are reset first, so holding both buttons opens only one dialog.
			createInputDialog();
		}

		return super.onTouchEvent(event);
	}

	private void createInputDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Debug server");
		alert.setMessage("Insert debug server address, or cancel for default");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  if (value.toLowerCase().indexOf("http://") == 0) {
			  value = value.substring(7);
		  }
		  WebSessionController.kWEBPREFIX = "http://" + value;
		  WebSessionController.kSOCKETNAME = value;
		  ((TextView)LoginViewActivity.this.findViewById(R.id.loginServerText)).setText(WebSessionController.kWEBPREFIX);

		  SharedPreferences settings = LoginViewActivity.this.getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
		  SharedPreferences.Editor editor = settings.edit();
		  editor.putString("debugServerName", value);
		  editor.commit();
		  performLogin();
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  // Cancel restores the default server, clears the saved debug server and logs in again.
		  WebSessionController.kWEBPREFIX = "http://api.musicstream.example/";
		  WebSessionController.kSOCKETNAME = "api.musicstream.example";
		  ((TextView)LoginViewActivity.this.findViewById(R.id.loginServerText)).setText("");
		  SharedPreferences settings = LoginViewActivity.this.getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
		  SharedPreferences.Editor editor = settings.edit();
		  editor.remove("debugServerName");
		  editor.commit();
		  performLogin();
		  }
		});

		alert.show();
}
}
