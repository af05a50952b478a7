/*
 * Tests CallaDexApplication's reactions to system events: connectivity broadcasts, phone state
 * changes and location fixes. A handler on the main looper records every message the app sends, as
 * its what code followed by its object, so tests compare those strings after running the looper
 * with await or advance. Location tests feed fixes through the shadow LocationManager and check
 * listener registration and what reaches the back end.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.PlayerBase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.calladex.audio.AndroidAudio;

import java.lang.reflect.Field;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

// The application's connectivity checks, phone-state and location listeners
public class CallaDexApplicationTest extends AppTestBase {

	private final List<String> messages = new CopyOnWriteArrayList<>();

	@Before
	public void listen() {
		// Messages reach this handler only when the main looper runs, which is why each test
		// advances or awaits before reading.
		app.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what + (msg.obj != null ? " " + msg.obj : ""));
			}
		});
	}

	@Test
	public void aConnectivityBroadcastProbesTheServerAndReportsSuccessOnlyAfterUnknown() {
		// The first broadcast probes the server while the state is unknown and posts code 33 on
		// success.
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> !messages.isEmpty());
		assertEquals("33", messages.get(0));

		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		// A second broadcast, once the connection is known and available, posts nothing more; half
		// a second later the list still holds one message.
		await(() -> !app.callaDexConnectionUnknown && app.callaDexConnectionAvailability);
		advance(500);
		assertEquals(1, messages.size());
	}

	@Test
	public void aFailedProbeReportsCouldNotConnect() {
		// Pointing the socket at an unreachable host makes the probe fail with code 32 and the
		// could-not-connect text.
		WebSessionController.kSOCKETNAME = "unreachable.example";
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> !messages.isEmpty());
		assertEquals("32 " + app.getString(R.string.couldNotConnect), messages.get(0));
	}

	@Test
	public void onMobileTheRouteRequestDecides() {
		// On mobile the result depends on the route request, which fails here and gives the same
		// code 32 as a failed probe.
		connectivityBroadcast(ConnectivityManager.TYPE_MOBILE);
		await(() -> !messages.isEmpty());
		assertEquals("32 " + app.getString(R.string.couldNotConnect), messages.get(0));
	}

	private float trackVolume() throws Exception {
		// The track's left volume is a private field of PlayerBase, which AudioTrack extends, so
		// it is read by reflection on the app player's mainTrack.
		Field volume = PlayerBase.class.getDeclaredField("mLeftVolume");
		volume.setAccessible(true);
		return volume.getFloat(field(app.audioPlayer, "mainTrack"));
	}

	private void phoneState(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		// The broadcast receiver runs only when the main looper does, so advance(0) runs it at
		// once.
		advance(0);
	}

	@Test
	public void aRingingPhoneMutesTheAudioAndIdleRestoresIt() throws Exception {
		AndroidAudio audio = app.getAudioPlayer();
		// The track is created on the playback thread, so the test waits for mainTrack before
		// changing the phone state.
		audio.requestAudioEnvironment(44100, 2, 2, 4096);
		await(() -> {
			try {
				return field(audio, "mainTrack") != null;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(0f, trackVolume(), 0);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// Going off hook after ringing keeps the volume at zero; only idle restores it to 1.
		assertEquals(0f, trackVolume(), 0);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(1f, trackVolume(), 0);
		audio.endAudioEnvironment();
	}

	/**
	 * Builds a network fix with the given accuracy in metres, timed age milliseconds before now.
	 */
	private static Location fix(double accuracy, long age) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(51.5);
		location.setLongitude(-0.12);
		location.setAccuracy((float) accuracy);
		location.setTime(System.currentTimeMillis() - age);
		return location;
	}

	private ShadowLocationManager locations() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void aFreshFixWithin100mStopsUpdatesAndOnceSignedInIsSentOnce() {
		// Signing in first gives the app a session ID to send with the fix.
		signIn("demo", "demo123");
		locations().simulateLocation(fix(500, 0));
		advance(0);
		// A 500 m fix is not accurate enough, so the listener stays registered.
		assertEquals(1, locations().getLocationUpdateListeners().size());
		locations().simulateLocation(fix(50, 0));
		advance(0);
		// A fresh 50 m fix is within 100 m, so updates stop and the fix is posted to
		// set-location.php exactly once with the session ID.
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
		await(() -> backEnd.requests("set-location.php").size() == 1);
		assertEquals("51.5", backEnd.requests("set-location.php").get(0).params.get("lat"));
		assertEquals(WebSessionController.sessionID, backEnd.requests("set-location.php").get(0).params.get("sid"));
	}

	@Test
	public void beforeSignInTheFixGoesWithTheLoginRequest() {
		// Before sign-in a 30 m fix sets usingLocation, and the coordinates are appended to the
		// login page URL instead of being posted separately.
		locations().simulateLocation(fix(30, 0));
		advance(0);
		assertTrue(CallaDexApplication.usingLocation);
		LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		WebView web = login.findViewById(R.id.GenericWebViewContent);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&lon=-0.12&lat=51.5"));
		assertTrue(CallaDexApplication.locationInfoSentAtLoginTime);
		assertTrue(backEnd.requests("set-location.php").isEmpty());
	}

	@Test
	public void staleOrLessAccurateFixesAreIgnoredAndOutOfServiceStopsUpdates() {
		// A fix three minutes old is ignored, so no location is kept.
		locations().simulateLocation(fix(50, 3 * 60 * 1000));
		advance(0);
		assertEquals(null, CallaDexApplication.userLocation);
		locations().simulateLocation(fix(300, 0));
		locations().simulateLocation(fix(400, 0));
		advance(0);
		// Of two fresh fixes the 300 m one is kept over the later 400 m one; neither is within 100
		// m, so usingLocation stays false.
		assertEquals(300f, CallaDexApplication.userLocation.getAccuracy(), 0);
		assertFalse(CallaDexApplication.usingLocation);

		// An out-of-service status from the provider removes the listener.
		locations().getLocationUpdateListeners().get(0).onStatusChanged(LocationManager.NETWORK_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aNoConnectivityBroadcastReportsNoInternetAtOnce() {
		// A broadcast flagged as no connectivity reports no internet at once without probing the
		// server.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		advance(0);
		assertEquals("32 " + app.getString(R.string.NoInternetNow), messages.get(0));
	}
}
