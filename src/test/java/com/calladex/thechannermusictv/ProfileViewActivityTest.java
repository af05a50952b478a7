/*
 * Drives the profile activity for a signed-in user and checks what it writes to the
 * "callaDexPrefs" shared preferences. The server-side user record and a stale Facebook ID are set
 * before the activity is built. Loading the page must therefore copy the Twitter name from the
 * server and drop the old ID. The page's form is then submitted twice, once with remember and
 * random set and once with them empty, and the preferences are read after each run.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

// The profile
public class ProfileViewActivityTest extends AppTestBase {

	@Test
	public void theProfilePageStoresTheSettingsAndTheSocialAccounts() {
		signIn("demo", "demo123");
		SharedPreferences prefs = app.getSharedPreferences("callaDexPrefs", 0);
		backEnd.users.get("demo").twitterUser = "demotweets";
		backEnd.users.get("demo").twitterPass = "tw-secret";
		// The stale ID is committed before the page loads, so the null read after loading shows
		// that the profile page removes it rather than leaving what was stored.
		prefs.edit().putString("callaDexFacebookID", "fb-old").commit();
		Intent intent = new Intent(app, ProfileViewActivity.class)
				.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_PROFILE));
		ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, intent).setup().get();
		WebView web = profile.findViewById(R.id.GenericWebViewContent);
		WebPage page = WebPage.loadedIn(web).runScript(web);
		assertOtherSitesOpenApart(profile, web);
		assertEquals("demotweets", prefs.getString("callaDexTwitterUsername", null));
		assertNull(prefs.getString("callaDexFacebookID", null));

		// A submission with remember and random set must store the new password and user name and
		// turn on both flags. It must also update the password held in WebSessionController.
		page.submit("password", "new-pass", "remember", "1", "random", "1").runScript(web);
		assertEquals("new-pass", prefs.getString("callaDexUserPassword", null));
		assertEquals("demo", prefs.getString("callaDexUserName", null));
		assertTrue(prefs.getBoolean("callaDex_auto_sign_in", false));
		assertTrue(prefs.getBoolean("callaDexUserRandom", false));
		assertEquals("new-pass", WebSessionController.userPassword);

		// This is a fresh fetch of the same page, submitted with empty values. Empty counts as
		// off: the stored password is removed, and both flags read false even when asked with a
		// default of true.
		WebPage.get(page.url).submit("remember", "", "random", "").runScript(web);
		assertNull(prefs.getString("callaDexUserPassword", null));
		assertFalse(prefs.getBoolean("callaDex_auto_sign_in", true));
		assertFalse(prefs.getBoolean("callaDexUserRandom", true));
	}
}
