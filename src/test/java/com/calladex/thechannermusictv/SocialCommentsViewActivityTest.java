/*
 * Checks the social comments activity opened on channel 2. A comment posted through the page's
 * form must reach the back end without any request on the main thread, and the view must reload
 * once. The contact link must start another activity with a comment-typed contact URL for the same
 * channel. JavaScript alerts must appear as native dialogs titled "Note" and carrying the alert
 * text.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

// Social comments
public class SocialCommentsViewActivityTest extends AppTestBase {

	@Test
	public void aCommentIsPostedAndTheCommentsReloadContactOpensAndAlertsShow() {
		signIn("demo", "demo123");
		Intent intent = new Intent(app, SocialCommentsViewActivity.class).putExtra("WEBVIEW_URL",
				"http://mtell.streamhost.example/i-post_comment.php?sid=" + WebSessionController.sessionID + "&large=1&cid=2");
		SocialCommentsViewActivity social = Robolectric.buildActivity(SocialCommentsViewActivity.class, intent).setup().get();
		WebView web = social.findViewById(R.id.GenericWebViewContent);
		WebPage page = WebPage.loadedIn(web);

		// From here on, requests made on the main thread are recorded. The list must stay empty,
		// so posting the comment has to happen in the background.
		List<String> onTheMainThread = requestsOnTheMainThread();
		// The form URL is fed to the client directly; true means the app takes the submission over
		// instead of letting the web view load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.formUrl("comment", "Smooth as ever")));
		// Posting is asynchronous, so the test waits for exactly one reload before checking that
		// the back end stored the comment as the second field of its first entry.
		await(() -> shadowOf(web).getReloadInvocations() == 1);
		assertEquals("Smooth as ever", backEnd.channels.get(2).comments.get(0)[1]);
		assertEquals(List.of(), onTheMainThread);
		assertTrue(WebPage.get(page.url).text().contains("demo : Smooth as ever"));

		page.click(web, "contactform.php");
		// The contact URL keeps the session ID and channel id and adds type=comment.
		assertEquals("http://mtell.streamhost.example/i-contact.php?sid=" + WebSessionController.sessionID + "&type=comment&cid=2",
				shadowOf(social).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));

		// A true result means the chrome client handles the alert itself by showing the dialog
		// checked next.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, page.url, "Comment too long", null));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Note", shadowOf(alert).getTitle().toString());
		assertEquals("Comment too long", shadowOf(alert).getMessage().toString());
	}
}
