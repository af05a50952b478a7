/*
 * Starts the app's launcher activity the way the system would, from the package manager's launch
 * intent. It then answers the connectivity check with a Wi-Fi broadcast and prints the progress
 * message, the URL the login web view loads and the text of that page.
 */
package com.calladex.thechannermusictv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * README's start: runs the manifest's launcher activity in Robolectric against the stand-in back
 * end, does the host's part (the connectivity broadcast on Wi-Fi, the main looper) and prints what
 * the login screen shows. Surefire's default pattern leaves it out of the tests.
 */
public class LoginScreenLauncher extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Resolving the class from the launch intent ties this to whatever the manifest declares;
		// the cast below fails if that class is not LoginViewActivity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		LoginViewActivity login = (LoginViewActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Progress: " + shadowOf(login.progressDialog).getMessage());

		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		WebView web = login.findViewById(R.id.GenericWebViewContent);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		System.out.println("Web view loads: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("Page: " + WebPage.loadedIn(web).text());
	}
}
