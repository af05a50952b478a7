/*
 * Checks that the tags activity hands off to a TV list. A tag link starts TVListViewActivity for a
 * result with request code 5, type TVLIST_TAGS, and the tag and session ID in its URL. The test
 * builds that list from the same intent and plays a channel. It then feeds the list's result code
 * and intent back into the tags activity, which must finish with RESULT_OK and pass on the channel
 * name.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

// Tags
public class TagsViewActivityTest extends AppTestBase {

	@Test
	public void aShowListLinkOpensTheTvListOfThatTagAndPassesItsResultBack() {
		signIn("demo", "demo123");
		Intent intent = new Intent(app, TagsViewActivity.class)
				.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TAGS));
		TagsViewActivity tags = Robolectric.buildActivity(TagsViewActivity.class, intent).setup().get();
		WebView web = tags.findViewById(R.id.GenericWebViewContent);
		// A true result means the tag link was taken over to start the list activity rather than
		// loaded in the tags web view.
		assertTrue(WebPage.loadedIn(web).click(web, "tag=jazz"));

		ShadowActivity.IntentForResult list = shadowOf(tags).getNextStartedActivityForResult();
		assertEquals(5, list.requestCode);
		assertEquals(TVListViewActivity.TVLIST_TAGS, list.intent.getIntExtra("TVLISTVIEW_TYPE", 0));
		assertEquals("http://mtell.streamhost.example/i-filter.php?tag=jazz&sid=" + WebSessionController.sessionID,
				list.intent.getStringExtra("WEBVIEW_URL"));

		// The list is built from the exact intent the tags activity started, so it runs with the
		// tag URL and the tags type.
		TVListViewActivity tvList = Robolectric.buildActivity(TVListViewActivity.class, list.intent).setup().get();
		WebView listWeb = tvList.findViewById(R.id.TvListWebView);
		WebPage jazz = WebPage.loadedIn(listWeb);
		assertEquals("Jazz Corner info KO", jazz.text());
		// Playing the only channel in the jazz list makes the list finish with that channel's
		// result.
		jazz.click(listWeb, "PlayChannelAndroid");
		advance(0);

		// The list's own result code and intent are handed back unchanged, so the tags activity
		// must take the channel name from the list's result.
		shadowOf(tags).receiveResult(list.intent, shadowOf(tvList).getResultCode(), shadowOf(tvList).getResultIntent());
		assertTrue(tags.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());
		assertEquals("Jazz Corner", shadowOf(tags).getResultIntent().getStringExtra("CHANNEL_NAME"));
	}
}
