/*
 * Drives the login screen through Robolectric. Each test builds the activity, answers its
 * connectivity check with a Wi-Fi broadcast and waits for the web view to load. It then plays the
 * page's forms, links and scripts against the back end. The assertions pin down the URLs and
 * parameters sent, what signing in writes to the preferences, cookies and statics, and which
 * screen starts next and after how long. Most helpers read the login and web fields, so open() or
 * openAtIndex() must run first.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackEnd;

// The login screen against the stand-in back end
public class LoginViewActivityTest extends AppTestBase {

	/**
	 * Set by open(), or directly in the second-start test; every helper below reads them.
	 */
	private LoginViewActivity login;
	private WebView web;

	private SharedPreferences prefs() {
		// Opens the same preferences file the app writes, with mode 0 (private), so tests can seed
		// values before the screen opens and check what it stored.
		return app.getSharedPreferences("callaDexPrefs", 0);
	}

	private void open() {
		// setup() runs the activity through create, start and resume, so the connecting dialog is
		// already up before any broadcast arrives.
		login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
		web = login.findViewById(R.id.GenericWebViewContent);
	}

	/** Opens the login screen and lets the connectivity check succeed; gives back the page loaded. */
	private WebPage openAtIndex() {
		open();
		// On a first start nothing loads until this broadcast arrives; the wait then covers the
		// check's answer.
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		return WebPage.loadedIn(web);
	}

	private static AlertDialog latestAlert() {
		// A ProgressDialog is an AlertDialog subclass and may be the latest dialog shown, so it is
		// filtered out; callers get null until a real alert appears.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert instanceof ProgressDialog ? null : alert;
	}

	@Test
	public void opensConnectingThenLoadsTheIndexPageWithTheDeviceParameters() {
		// Before any broadcast only the connecting message shows. On a fresh install the index URL
		// carries random=0, cid=0 and first_run=1 ahead of the device model.
		open();
		assertEquals(app.getString(R.string.connecting), shadowOf(login.progressDialog).getMessage().toString());
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);

		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://mtell.streamhost.example/i-index.php?random=0&cid=0&first_run=1&model="));
		assertTrue(url, url.contains("&platform=Android&") && url.contains("&version=2.6&appid=1&"));
		assertTrue(WebPage.loadedIn(web).text().contains("Remember me"));
	}

	@Test
	public void aFailedConnectionShowsTheAlertWhoseOkClosesTheScreen() {
		// An unreachable socket host makes the connection check fail, so the alert appears and the
		// web view never loads anything.
		WebSessionController.kSOCKETNAME = "unreachable.example";
		open();
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> latestAlert() != null);

		assertEquals(app.getString(R.string.couldNotConnect), shadowOf(latestAlert()).getMessage().toString());
		assertNull(shadowOf(web).getLastLoadedUrl());
		// advance(0) runs what the click queued on the main looper before isFinishing is checked.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		advance(0);
		assertTrue(login.isFinishing());
	}

	@Test
	public void aSecondStartInTheSameProcessLoadsTheIndexPage() {
		// Reaching playback through the app and then backing out leaves the process with a known
		// connection, and the created-only screen below relies on that.
		ActivityController<PlaybackViewActivity> playback = startPlaybackThroughTheApp();
		playback.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		playback.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(playback.get().isFinishing());
		playback.pause().stop().destroy();

		// Only created: the probe of the loopback answers before the screen resumes
		login = Robolectric.buildActivity(LoginViewActivity.class).create().get();
		web = login.findViewById(R.id.GenericWebViewContent);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://mtell.streamhost.example/i-index.php?"));
	}

	@Test
	public void signingInStoresTheSessionAndGoesOnToTheMusicAdScreen() {
		// remember=1 is what later makes the auto sign-in flag true.
		WebPage answer = openAtIndex().submit("username", "demo", "password", "demo123", "remember", "1");
		Location location = new Location("network");
		location.setLatitude(40.4);
		location.setLongitude(-3.7);
		// The location is set before the answer's script runs, because signing in is what posts it
		// to set-location.php with lat 40.4.
		CallaDexApplication.userLocation = location;
		CallaDexApplication.usingLocation = true;
		answer.runScript(web);

		// A successful sign-in sets the static session, sets first-run to 0, stores the password
		// and the auto sign-in flag, and puts the session id into the HTTP library's cookie store.
		assertTrue(WebSessionController.userIsLoggedIn);
		assertEquals("demo", backEnd.sessions.get(WebSessionController.sessionID).name);
		assertEquals(0, prefs().getInt("callaDexMusicFirstRun", 1));
		assertEquals("demo123", prefs().getString("callaDexUserPassword", null));
		assertTrue(prefs().getBoolean("callaDex_auto_sign_in", false));
		assertEquals(WebSessionController.sessionID, HTTPLibrary.getInstance().cookieStore.getCookies().get(0).getValue());

		// The welcome message appears once the main looper runs. MusicAdViewActivity starts 3000
		// ms later and the login screen finishes; the location report goes out off the main
		// thread, so it is awaited.
		advance(0);
		assertEquals(app.getString(R.string.callaDexMusicWelcome), shadowOf(login.progressDialog).getMessage().toString());
		advance(3000);
		assertEquals(MusicAdViewActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		await(() -> backEnd.requests("set-location.php").size() == 1);
		assertEquals("40.4", backEnd.requests("set-location.php").get(0).params.get("lat"));
	}

	@Test
	public void withTheAdsBitTheInterstitialIsAwaitedBeforeTheMusicAdScreen() {
		// There is no remember field, so auto sign-in stays false. The ads user gets nothing at
		// 3000 ms and reaches the music ad screen only by 13000 ms.
		openAtIndex().submit("username", "adsfan", "password", "ads123").runScript(web);
		assertFalse(prefs().getBoolean("callaDex_auto_sign_in", true));
		advance(3000);
		assertNull(shadowOf(login).getNextStartedActivity());
		advance(10000);
		assertEquals(MusicAdViewActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRefusedSignInClearsTheSavedCredentialsAndShowsThePage() {
		prefs().edit().putString("callaDexUserName", "demo").putString("callaDexUserPassword", "old").commit();
		WebPage answer = openAtIndex().submit("username", "demo", "password", "wrong");
		// The web view is hidden first, so the assertion below proves that the refused answer
		// makes it visible again.
		web.setVisibility(View.INVISIBLE);
		answer.runScript(web);
		advance(0);

		assertFalse(WebSessionController.userIsLoggedIn);
		assertNull(prefs().getString("callaDexUserName", null));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(answer.text().contains("Wrong user name or password"));
	}

	@Test
	public void autoSignInPostsTheDeviceParametersAndTheLastCrashAndShowsTheAnswer() {
		// Auto sign-in with a last played channel and no controlled-stop flag, so the login
		// request reports channel 3 and its stream as the last crash.
		prefs().edit().putString("callaDexUserName", "demo").putString("callaDexUserPassword", "demo123")
				.putBoolean("callaDex_auto_sign_in", true).putInt("callaDexMusicFirstRun", 0)
				.putInt("callaDexMusicLastPlayedChannelID", 3)
				.putString("callaDexMusicLastPlayedChannelURL", "http://streamhost.example/live/pophits.mp4").commit();
		open();
		// This list is taken before the broadcast and must stay empty, so none of the auto
		// sign-in's requests are made on the main thread.
		List<String> onTheMainThread = requestsOnTheMainThread();
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		// The auto sign-in answer is shown with loadDataWithBaseURL rather than loadUrl, so that
		// is what is awaited.
		await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertEquals(List.of(), onTheMainThread);

		BackEnd.Request request = backEnd.requests("i-login.php").get(0);
		assertEquals("demo", request.params.get("username"));
		// remember is 2 for the automatic sign-in, unlike the 1 that the form sends.
		assertEquals("2", request.params.get("remember"));
		assertEquals("Android", request.params.get("platform"));
		assertEquals("3", request.params.get("last_crash_cid"));
		assertEquals("http://streamhost.example/live/pophits.mp4", request.params.get("last_crash_url"));

		// Running the shown answer's script signs in and copies the session id into the WebView
		// cookie jar as PHPSESSID for kWEBPREFIX.
		WebPage.dataIn(web).runScript(web);
		assertTrue(WebSessionController.userIsLoggedIn);
		assertTrue(CookieManager.getInstance().getCookie(WebSessionController.kWEBPREFIX).contains("PHPSESSID=" + WebSessionController.sessionID));
	}

	@Test
	public void autoSignInAfterAControlledStopReportsNoCrash() {
		prefs().edit().putString("callaDexUserName", "demo").putString("callaDexUserPassword", "demo123")
				.putBoolean("callaDex_auto_sign_in", true).putInt("callaDexMusicFirstRun", 0)
				.putInt("callaDexLastStopControlled", 1).commit();
		open();
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> backEnd.requests("i-login.php").size() == 1);
		// The controlled-stop flag suppresses the crash fields and is removed once read, so it
		// counts for one start only.
		assertFalse(backEnd.requests("i-login.php").get(0).params.containsKey("last_crash_cid"));
		assertFalse(prefs().contains("callaDexLastStopControlled"));
	}

	private void touchBothHiddenButtons() {
		// Builds a two-finger touch on the web view. Pointer 0 sits at (5, 5) near the left edge,
		// and pointer 1 sits five pixels inside the right edge of the right hidden button, also 5
		// px from the top.
		View right = login.findViewById(R.id.rightLoginHiddenButton);
		MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pointers[0].id = 0;
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 5;
		coords[0].y = 5;
		coords[1].x = right.getRight() - 5;
		coords[1].y = 5;
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// The second event is a pointer-down for the second finger with a pointer count of 2. Both
		// fingers down together is what opens the debug-server dialog in the tests below.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_2_DOWN, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void theDebugServerDialogPointsTheAppAtTheAddressTypedAlsoOnTheNextStart() {
		openAtIndex();
		touchBothHiddenButtons();
		AlertDialog dialog = latestAlert();
		assertEquals("Debug server", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText("localhost");
		// The dialog's view is the text field for the server name. Accepting stores the name,
		// shows the server under the form and reloads the index from that host.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		advance(0);

		assertEquals("localhost", prefs().getString("debugServerName", null));
		assertEquals("http://localhost/", ((TextView) login.findViewById(R.id.loginServerText)).getText().toString());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://localhost/i-index.php?"));
		assertTrue(WebPage.loadedIn(web).text().contains("Remember me"));

		// The next start, in a new process
		WebSessionController.kWEBPREFIX = WebSessionController.kDefaultWEBPREFIX;
		// Resetting the statics to their defaults and marking the connection unknown imitates a
		// new process; the saved server name must still win.
		WebSessionController.kSOCKETNAME = WebSessionController.kDefaultSOCKETNAME;
		app.callaDexConnectionUnknown = true;
		openAtIndex();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://localhost/i-index.php?"));
		assertEquals("localhost", WebSessionController.kSOCKETNAME);
	}

	@Test
	public void cancellingTheDebugServerDialogRestoresTheDefaultServer() {
		// Cancelling removes a saved debug server, empties the label and loads the index from the
		// default host.
		prefs().edit().putString("debugServerName", "localhost").commit();
		openAtIndex();
		touchBothHiddenButtons();
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		advance(0);

		assertFalse(prefs().contains("debugServerName"));
		assertEquals("", ((TextView) login.findViewById(R.id.loginServerText)).getText().toString());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://api.musicstream.example/i-index.php?"));
	}

	@Test
	public void backStepsBackInsideTheLoginPagesAndReloadsTheIndexAtTheTop() {
		WebPage index = openAtIndex();
		assertOtherSitesOpenApart(login, web);
		// The legal link's target is read from the index page before the click, so the load can be
		// compared exactly.
		String legal = index.link("i-legal.php");
		assertTrue(index.click(web, "i-legal.php"));
		assertEquals(legal, shadowOf(web).getLastLoadedUrl());
		// These page-started calls build the history the screen tracks: the legal page, then its
		// second page.
		shadowOf(web).getWebViewClient().onPageStarted(web, legal, null);
		shadowOf(web).getWebViewClient().onPageStarted(web, legal + "?page=2", null);
		shadowOf(web).setCanGoBack(true);

		// While the web view can go back, Back steps back once. Back at the first page after the
		// index, Back reloads the index URL instead.
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).getWebViewClient().onPageStarted(web, legal, null);
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(index.url, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void signUpOpensForItsResultAndTheIndexPageReachedIsLoaded() {
		WebPage index = openAtIndex();
		assertTrue(index.click(web, "i-signup.php"));
		// Sign-up is started for a result, so its return comes in through receiveResult below.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(SignupViewActivity.class.getName(), started.intent.getComponent().getClassName());

		SignupViewActivity signup = Robolectric.buildActivity(SignupViewActivity.class, started.intent).setup().get();
		WebView signupWeb = signup.findViewById(R.id.GenericWebViewContent);
		WebPage form = WebPage.loadedIn(signupWeb);
		assertTrue(form.click(signupWeb, "i-legal.php"));
		assertEquals(GenericWebViewActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
		// The sign-up's own legal link opens a plain web screen. Submitting the form creates the
		// user with password pw1, and clicking through to the index ends with RESULT_OK.
		assertTrue(form.submit("username", "newbie", "email", "newbie@example.org", "password", "pw1").click(signupWeb, "i-index.php"));

		assertEquals("pw1", backEnd.users.get("newbie").password);
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		// Given the sign-up's result, the login screen loads the index with user=newbie.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(signup).getResultIntent());
		assertEquals("http://mtell.streamhost.example/i-index.php?user=newbie", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void forgotPasswordOpensForItsResultAndTheIndexPageReachedIsLoaded() {
		openAtIndex().click(web, "i-forgot_pswd");
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(ForgotPasswordViewActivity.class.getName(), started.intent.getComponent().getClassName());

		ForgotPasswordViewActivity forgot = Robolectric.buildActivity(ForgotPasswordViewActivity.class, started.intent).setup().get();
		WebView forgotWeb = forgot.findViewById(R.id.GenericWebViewContent);
		WebPage reset = WebPage.loadedIn(forgotWeb).submit("email", "demo@example.org");
		// The reset page shows, as new_password, the password the back end now holds for demo.
		assertEquals(backEnd.users.get("demo").password, reset.element("new_password"));
		assertTrue(reset.click(forgotWeb, "i-index.php"));

		// Whatever code and intent the forgot-password screen set are passed back, and the index
		// then loads with user=demo.
		shadowOf(login).receiveResult(started.intent, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
		assertEquals("http://mtell.streamhost.example/i-index.php?user=demo", shadowOf(web).getLastLoadedUrl());
	}
}
