/*
 * Opens the share activity for a signed-in user and checks how its web view routes each invitation
 * link. The sms and mail links must start other activities carrying an invitation that names the
 * user. The network page link is not handed off that way. The back key must then take the web view
 * back to the share page and clear ShareViewActivity.hasNavigatedDown.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

// Share
public class ShareViewActivityTest extends AppTestBase {

	@Test
	public void smsAndMailHandOnAnInvitationAndBackReturnsFromTheNetworkPages() {
		signIn("demo", "demo123");
		Intent intent = new Intent(app, ShareViewActivity.class)
				.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_SHARE));
		ShareViewActivity share = Robolectric.buildActivity(ShareViewActivity.class, intent).setup().get();
		WebView web = share.findViewById(R.id.GenericWebViewContent);
		WebPage page = WebPage.loadedIn(web);

		assertTrue(page.click(web, "i-sms.php"));
		// The sms link starts a view intent with the sms/mms type, and its body begins with an
		// invitation naming the signed-in user.
		Intent sms = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith("Your friend demo has invited you"));

		assertTrue(page.click(web, "i-mail.php"));
		// The started intent wraps the send intent in its EXTRA_INTENT extra, so the subject and
		// text are read from the inner intent.
		Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.sharemailsubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("invited by demo"));

		// Unlike the sms and mail links, this click yields false, so no activity is expected. The
		// linked page is fetched separately to check its content.
		assertFalse(page.click(web, "i-share_fb.php"));
		assertTrue(WebPage.get(page.link("i-share_fb.php")).text().contains("Tell your friends"));
		// Back must be consumed (onKeyDown returns true) and reload the share page's URL in the
		// web view instead of leaving the activity.
		assertTrue(share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(page.url, shadowOf(web).getLastLoadedUrl());
		assertFalse(ShareViewActivity.hasNavigatedDown);
	}
}
