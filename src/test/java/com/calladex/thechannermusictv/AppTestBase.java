/*
 * Base for the app's screen tests. Before every test it starts a fresh back end and sets the app's
 * static fields back, since statics survive from one test to the next. Helpers then drive the app
 * as a user and the system would: signing in through the login page, sending connectivity
 * broadcasts, and moving from screen to screen in Android's pause, setup, stop order. Main-looper
 * helpers run posted work while background HTTP threads answer.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.BackEnd;

/** Starts the stand-in back end and puts the app's static state back as it is when the app loads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackEnd backEnd;
	/**
	 * The Robolectric application object, cast so tests can reach its fields and methods.
	 */
	protected CallaDexApplication app;

	@Before
	public void resetApp() throws Exception {
		// Started anew for each test so recorded requests and users begin empty.
		backEnd = BackEnd.start();
		app = (CallaDexApplication) RuntimeEnvironment.getApplication();
		WebSessionController.kWEBPREFIX = WebSessionController.kDefaultWEBPREFIX;
		WebSessionController.kSOCKETNAME = WebSessionController.kDefaultSOCKETNAME;
		WebSessionController.userName = null;
		WebSessionController.sessionTimeStamp = null;
		WebSessionController.email = null;
		WebSessionController.userID = null;
		WebSessionController.userPassword = null;
		WebSessionController.sessionID = null;
		WebSessionController.rememberCredentials = false;
		WebSessionController.randomChannel = false;
		WebSessionController.userIsLoggedIn = false;
		WebSessionController.adsDisplay = WebSessionController.ADS_NONE;
		// The cookie store belongs to the HTTPLibrary singleton, so a session cookie from an
		// earlier test would otherwise carry over.
		HTTPLibrary.getInstance().cookieStore.clear();
		// These statics are set through reflection so no accessor is needed on the activity.
		setStatic(PlaybackViewActivity.class, "zappingChannelsList", null);
		setStatic(PlaybackViewActivity.class, "zappingListIndex", 0);
		setStatic(PlaybackViewActivity.class, "zappingPositionInList", 0);
		setStatic(PlaybackViewActivity.class, "nFavs", 0);
		setStatic(PlaybackViewActivity.class, "currentChannel", null);
		setStatic(PlaybackViewActivity.class, "playingChannelID", 0);
		setStatic(PlaybackViewActivity.class, "playingState", PlaybackViewActivity.INITIAL_STATE);
		setStatic(PlaybackViewActivity.class, "toPlayChannel", null);
		setStatic(PlaybackViewActivity.class, "_instance_index", 0);
		// Set on every reset so each test starts with this flag on.
		PlaybackViewActivity.skipNotPlayingState = true;
		TVListViewActivity.lastLoadedUrl = null;
		TVListViewActivity.adMobTVListAd = null;
		TVListViewActivity.searchListContent = null;
		setStatic(TVListViewActivity.class, "debugMode", false);
		ShareViewActivity.hasNavigatedDown = false;
	}

	/** Signs in through the login screen's page, as a user does. */
	void signIn(String user, String password) {
		// Builds and sets up a login screen, then submits the credentials to the index page and
		// runs the resulting script in that screen's web view.
		LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
		WebView web = login.findViewById(R.id.GenericWebViewContent);
		WebPage.get(WebSessionController.kWEBPREFIX + "i-index.php").submit("username", user, "password", password).runScript(web);
	}

	/** Signs in on the login page and goes on as the app does, through the music ad screen to playback. */
	ActivityController<PlaybackViewActivity> startPlaybackThroughTheApp() {
		ActivityController<LoginViewActivity> login = Robolectric.buildActivity(LoginViewActivity.class).setup();
		WebView web = login.get().findViewById(R.id.GenericWebViewContent);
		// The login page loads only once connectivity is reported, so the broadcast comes before
		// waiting for the first URL.
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		WebPage.loadedIn(web).submit("username", "demo", "password", "demo123").runScript(web);
		// Lets the delayed steps after login run before the started music ad screen is opened.
		advance(3000);
		ActivityController<MusicAdViewActivity> ad = next(login, MusicAdViewActivity.class, shadowOf(login.get()).getNextStartedActivity());
		WebView adWeb = ad.get().findViewById(R.id.GenericWebViewContent);
		// The shadow web view does not load pages, so the page-finished callback is invoked here
		// to start the ad screen's timer.
		shadowOf(adWeb).getWebViewClient().onPageFinished(adWeb, shadowOf(adWeb).getLastLoadedUrl());
		// Five seconds on the looper clock lets the ad screen start playback.
		advance(5000);
		return next(ad, PlaybackViewActivity.class, shadowOf(ad.get()).getNextStartedActivity());
	}

	/** Opens the screen started as Android does: the one in front pauses, the new one resumes, then the old one stops. */
	static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> screen, Intent intent) {
		from.pause();
		// setup runs create, start and resume on the new screen while the old one is paused, as
		// Android does.
		ActivityController<T> to = Robolectric.buildActivity(screen, intent).setup();
		from.stop();
		// Only a screen that called finish is destroyed; others stay stopped on the back stack.
		if (from.get().isFinishing()) from.destroy();
		return to;
	}

	/**
	 * getDeclaredField looks only at the object's runtime class, so a field declared in a
	 * superclass throws NoSuchFieldException.
	 */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	/**
	 * Passing null as the owner works only for static fields.
	 */
	static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object getStatic(Class<?> owner, String name) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** The host's part: the system's connectivity broadcast, here on Wi-Fi. */
	void connectivityBroadcast(int networkType) {
		// The active network is set before broadcasting so the app's receiver reads the given type
		// as connected.
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				networkType, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Runs the main looper until the condition holds, while other threads work. */
	static void await(BooleanSupplier condition) {
		// Idles the main looper every 20 ms for up to ten seconds, running due tasks so callbacks
		// posted from background threads are delivered.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is turned into a test failure because the condition can no longer
				// be waited for.
				throw new AssertionError(e);
			}
		}
	}

	/** A link to another site opens in a generic web view; the screen's web view, with its JavaScript interface, stays. */
	static void assertOtherSitesOpenApart(Activity screen, WebView web) {
		String shown = shadowOf(web).getLastLoadedUrl();
		// The client must claim the link by returning true, and the web view must stay on the page
		// it showed.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.org/"));
		assertEquals(shown, shadowOf(web).getLastLoadedUrl());
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(GenericWebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://www.example.org/", started.getStringExtra("WEBVIEW_URL"));
	}

	/** From now on, records the app's requests that the main thread waits for. */
	static List<String> requestsOnTheMainThread() {
		List<String> made = new CopyOnWriteArrayList<>();
		// Each call adds one more interceptor to the singleton client, and it stays on that client
		// for the rest of the run; requests made off the main thread are not recorded.
		HTTPLibrary.getInstance().httpClient.addRequestInterceptor((request, context) -> {
			if (Looper.getMainLooper().isCurrentThread()) made.add(request.getRequestLine().getUri());
		});
		return made;
	}

	/** Lets the main looper's clock run on. */
	static void advance(long millis) {
		// idleFor moves the looper clock forward and runs every task that becomes due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
