/*
 * Keeps process-wide state for the app: it lazily builds one shared player controller and audio
 * output, and watches connectivity and phone-state broadcasts. Connectivity checks run on a
 * background thread that probes the server host and reports success or failure to whichever
 * Handler a screen last registered. Incoming calls mute the audio output and the idle state
 * restores it. A network-provider location listener keeps the most accurate recent fix and sends
 * it to the server once, if the user is logged in, when accuracy reaches 100 metres or better.
 */
package com.calladex.thechannermusictv;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calladex.audio.AndroidAudio;
import com.calladex.mplayerdroid.MPlayerController;
import com.calladex.mplayerdroid.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CallaDexApplication extends Application {
	
	static final String VERSION_NUMBER = "2.6";
	static final int APPID = 1;
	static final String PREFS_NAME = "callaDexPrefs";

	/**
	 * Split by Utils.parseParams and passed to callMPlayerMain once, when the controller is first
	 * created.
	 */
	static final String PARAMS = "mplayer -gui android -ao android -vo android -hardframedrop -autosync 30 -lavdopts fast:skiploopfilter=all";

	boolean callaDexConnectionAvailability = false;
	/**
	 * Starts true and is set true again by forceCheckConnectivity, so the success message goes out
	 * only on the first check after that.
	 */
	boolean callaDexConnectionUnknown = true;
	NetworkInfo appNetworkConnectionInfo = null;
	AndroidAudio audioPlayer = null;
	
	MPlayerController controller;
	
	LocationManager locationManager; 
	AppLocationListener locationListener;
	/**
	 * These location fields are static, so they are shared by all code that reads them, not tied
	 * to one instance.
	 */
	static Location userLocation;
	static boolean locationInfoSentAtLoginTime;
	static boolean usingLocation;
	
	@Override
	public void onCreate() {
		super.onCreate();
		controller = null;
		registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(new PhoneChangeReceiver(), new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new AppLocationListener();
		userLocation = null;
		locationInfoSentAtLoginTime = false;
		usingLocation = false;
		// A minimum time and distance of 0 ask for every update the network provider produces,
		// until the listener removes itself.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		destroyPlayer();
		super.onTerminate();
	}

	private void destroyPlayer() {
		if (controller != null)	controller.stopMPlayer();
		controller = null;
	}

	/**
	 * Either getter calls this, so asking for one object creates both, and repeated calls reuse
	 * the existing instances.
	 */
	private void createMPlayerControllerAndAudio() {
		if (audioPlayer == null) audioPlayer = new AndroidAudio ();
		if (controller == null) {
			controller = new MPlayerController();
			controller.callMPlayerMain(Utils.parseParams(PARAMS));
		}
	}

	public MPlayerController getMPlayerController () {
		createMPlayerControllerAndAudio ();
		return controller;
	}

	public AndroidAudio getAudioPlayer () {
		createMPlayerControllerAndAudio ();
		return audioPlayer;
	}

	// Mobile networks ask for a route to the host; other networks probe it with a socket on port 80.
	private boolean selfRequestRouteToHost(ConnectivityManager connManager, int networkType, String hostName) {
		boolean success = false;
		if (networkType == ConnectivityManager.TYPE_MOBILE) {
			// lookupHost returns -1 when the name cannot be resolved, and that value is passed on
			// to requestRouteToHost unchanged.
			success = connManager.requestRouteToHost(networkType, lookupHost(hostName));
		} else {
			Socket tmpSock;
			try {
				// Opening the socket blocks until it connects or fails, which is why this only
				// runs inside checkConnectivity's thread.
				tmpSock = new Socket(hostName, 80);
				if (tmpSock.isConnected()) {
					success = true;
					tmpSock.close();
				} else {
					success = false;
					tmpSock.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}

	// Packs the host's address into an int with the first byte lowest, or -1 if it cannot be resolved.
	private int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24)
		| ((addrBytes[2] & 0xff) << 16)
		| ((addrBytes[1] & 0xff) << 8)
		|  (addrBytes[0] & 0xff);
		return addr;
	}

	private class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the broadcast says there is no connectivity at all, the error is reported at
			// once without starting a probe.
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				if (handler != null) {
					Message msg = handler.obtainMessage(HANDLER_NOTIFICATION_CONNECTION_ERROR);
					msg.obj = getResources().getString (R.string.NoInternetNow);
					handler.sendMessage(msg);
				}
			} else {
				checkConnectivity();
			}
		}

	}

	public void forceCheckConnectivity() {
		callaDexConnectionUnknown = true;
		checkConnectivity();
	}

	/**
	 * The lock covers only creating and starting the thread, so two probes can still run at the
	 * same time.
	 */
	private synchronized void checkConnectivity() {
		Thread tmpThread = new Thread () {
			@Override
			public void run() {
				ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo tmpInfo = connManager.getActiveNetworkInfo();

				if (tmpInfo != null) {
					// A null result leaves the previous value in place, so getInternetStatusString
					// keeps describing the last network seen.
					appNetworkConnectionInfo = tmpInfo;
				}

				boolean sendError = false;
				// If nothing is available, this stays 0, the value of TYPE_MOBILE, so the probe
				// below still takes the route-request path.
				int networkType = 0;
				if (tmpInfo != null) {
					networkType = tmpInfo.getType();
				}
				else if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
						&& connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
					networkType = ConnectivityManager.TYPE_MOBILE;
				}
				else if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
						&& connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable()) {
					networkType = ConnectivityManager.TYPE_WIFI;
				}
				else {
					sendError = true;
				}
				callaDexConnectionAvailability = selfRequestRouteToHost(connManager, networkType, WebSessionController.kSOCKETNAME);
				// Only the first check after the flag was set reports success, and only if the
				// probe succeeded.
				if (callaDexConnectionUnknown) {
					sendConnectionSuccessToHandler ();
				}
				callaDexConnectionUnknown = false;
				// A screen may clear the handler meanwhile, so it is read once
				Handler handler = CallaDexApplication.this.handler;
				// sendError means no network was found ("NoInternetNow"), while a failed probe on
				// a found network gives "couldNotConnect".
				if ((handler != null) && (sendError || !callaDexConnectionAvailability)) {
					int stringID;
					if (sendError) {
						stringID = R.string.NoInternetNow;
					} else {
						stringID = R.string.couldNotConnect;
					}
					Message msg = handler.obtainMessage(HANDLER_NOTIFICATION_CONNECTION_ERROR);
					msg.obj = getResources().getString (stringID);
					handler.sendMessage(msg);
				}
			}
		};
		tmpThread.start();
	}

	/**
	 * Prefers the network subtype name and falls back to the type name when the subtype is null or
	 * empty; returns "" before any network info has been stored.
	 */
	public String getInternetStatusString() {
		if (appNetworkConnectionInfo != null) {
			if (appNetworkConnectionInfo.getSubtypeName() != null &&
					appNetworkConnectionInfo.getSubtypeName().compareToIgnoreCase("") != 0) {
				return appNetworkConnectionInfo.getSubtypeName();
			}
			else {
				return appNetworkConnectionInfo.getTypeName();
			}
		}
		else {
			return "";
		}
	}

	private class PhoneChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (audioPlayer != null) {
				// Ringing sets volume 0 and idle sets 100, while other states leave it unchanged,
				// so the audio stays muted during an answered call.
				if (bundle.getString(TelephonyManager.EXTRA_STATE).compareToIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) == 0) {
					audioPlayer.setVolume(0);
				} else if (bundle.getString(TelephonyManager.EXTRA_STATE).compareToIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE) == 0) {
					audioPlayer.setVolume(100);
				}
			}
		}
	}

	/**
	 * Message codes sent to the registered Handler, with the error message carrying the localized
	 * text in obj.
	 */
	public static final int HANDLER_NOTIFICATION_CONNECTION_ERROR = 32;
	public static final int HANDLER_NOTIFICATION_CONNECTION_SUCCESS = 33;
	/**
	 * Screens set or clear this, and a null value means connectivity results are not reported.
	 */
	volatile Handler handler;

	public void setHandler(Handler newHandler) {
		handler = newHandler;
	}

	/**
	 * Copied to a local so that a concurrent setHandler(null) between the check and the send does
	 * not matter.
	 */
	private void sendConnectionSuccessToHandler () {
		Handler handler = this.handler;
		if ((handler != null) && (callaDexConnectionAvailability)) {
			Message msg = handler.obtainMessage(HANDLER_NOTIFICATION_CONNECTION_SUCCESS);
			handler.sendMessage(msg);
		}
	}
	
	private class AppLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Fixes older than 1000 * 120 ms, i.e. two minutes, are rejected.
			if (System.currentTimeMillis() - location.getTime() > (1000 * 120)) {
				Log.i("Location Services", "Got new location but it is outdated");
			} else if (!location.hasAccuracy()) {
				Log.i("Location Services", "Got new location but it is invalid");
			} else if (userLocation != null && userLocation.getAccuracy() <= location.getAccuracy()) {
				// do nothing we already have more accurate location
			} else {
				userLocation = location;
				Log.i("Location Services", "Found location at lat: " + userLocation.getLatitude() + " and longitude: " + userLocation.getLongitude());
				Log.i("Location Services", "New location accuracy " + userLocation.getAccuracy());
			
				// Once the fix is within 100 metres, updates stop, and usingLocation keeps the
				// send below to a single time.
				if (userLocation.getAccuracy() <= 100) {
					locationManager.removeUpdates(locationListener);
					if (!usingLocation) {
						usingLocation = true;
						// The fix is sent only when a session exists and it was not already sent
						// at login, with the session id as "sid".
						if (WebSessionController.userIsLoggedIn && !locationInfoSentAtLoginTime) {
							HTTPRequest req = HTTPLibrary.getInstance().createRequest();
							req.setUrl(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_UPDATE_LOCATION));
							req.setMethod("GET");
							req.addParam("lat", Double.toString(location.getLatitude()));
							req.addParam("lon", Double.toString(location.getLongitude()));
							req.addParam("sid", WebSessionController.sessionID);
							req.executeAsynchronous(null, 0);
							Log.i("Location Services", "Final location sent to server: lat: " + location.getLatitude() + " and lon:" + location.getLongitude());
						}
					}
				}
			}
		}	
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Out of service stops updates and clears usingLocation, so a later accepted fix could
			// be sent again.
			if(status == LocationProvider.OUT_OF_SERVICE) {
				usingLocation = false;
				locationManager.removeUpdates(locationListener);
			}
		} 
		public void onProviderEnabled(String provider) {} 
		public void onProviderDisabled(String provider) {}
	
	}
}
