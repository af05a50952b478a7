/*
 * Tests the channel info screen opened on a channel page after sign-in. Links in the page are
 * clicked through WebPage, and each kind is checked for where it goes: a comments screen, a
 * generic web view, the same web view, or a result sent back to the caller. JavaScript alerts are
 * shown as native dialogs whose button answers the page.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

// The channel info screen
public class ChannelInfoViewActivityTest extends AppTestBase {

	@Test
	public void theInfoPagePlaysReturnsTheChannelAndItsLinksOpenTheirScreens() {
		// Signing in sets the session ID that the contact link is expected to carry.
		signIn("demo", "demo123");
		Intent intent = new Intent(app, ChannelInfoViewActivity.class)
				.putExtra("WEBVIEW_URL", "http://mtell.streamhost.example/i-channel.php?cid=2").putExtra("WEBVIEW_TITLE", "Jazz Corner");
		ChannelInfoViewActivity info = Robolectric.buildActivity(ChannelInfoViewActivity.class, intent).setup().get();
		WebView web = info.findViewById(R.id.GenericWebViewContent);
		WebPage page = WebPage.loadedIn(web);
		// The page text starts with the title, genre, country and language, then the Play link.
		assertTrue(page.text().startsWith("Jazz Corner Jazz · United States · English Play"));

		page.click(web, "i-post_comment");
		Intent comments = shadowOf(info).getNextStartedActivity();
		assertEquals(SocialCommentsViewActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(page.link("i-post_comment"), comments.getStringExtra("WEBVIEW_URL"));
		page.click(web, "show_url");
		assertEquals("http://mtell.streamhost.example/i-legal.php", shadowOf(info).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
		// The contact link is opened as the contact page with the session ID, channel=1 and the
		// page's cid=2 appended.
		page.click(web, "contactform.php");
		assertEquals("http://mtell.streamhost.example/i-contact.php?sid=" + WebSessionController.sessionID + "&channel=1&cid=2",
				shadowOf(info).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
		// A link to another channel page loads in the same web view rather than opening a screen.
		page.click(web, "i-channel.php?cid=3");
		assertEquals("http://mtell.streamhost.example/i-channel.php?cid=3", shadowOf(web).getLastLoadedUrl());
		page.click(web, "www.example.org");
		Intent outside = shadowOf(info).getNextStartedActivity();
		assertEquals(GenericWebViewActivity.class.getName(), outside.getComponent().getClassName());
		assertEquals("http://www.example.org/", outside.getStringExtra("WEBVIEW_URL"));

		boolean[] confirmed = {false};
		// The alert's JsResult records whether the page was confirmed; pressing the dialog's
		// positive button must confirm it.
		shadowOf(web).getWebChromeClient().onJsAlert(web, page.url, "Thanks for your vote", new JsResult(r -> confirmed[0] = r.getResult()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Note", shadowOf(alert).getTitle().toString());
		assertEquals("Thanks for your vote", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		advance(0);
		assertTrue(confirmed[0]);

		// Playing finishes the screen with RESULT_OK, the channel ID 2 and the page's relative URL
		// as results for the caller.
		page.click(web, "PlayChannelAndroid");
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals(2, shadowOf(info).getResultIntent().getIntExtra("CHANNEL_ID", 0));
		assertEquals("i-channel.php?cid=2", shadowOf(info).getResultIntent().getStringExtra("LARGE_INFO_URL"));
	}
}
