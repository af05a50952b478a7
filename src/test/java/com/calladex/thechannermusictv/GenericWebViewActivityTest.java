/*
 * Tests GenericWebViewActivity as opened by intents with a URL, a title and a show-title flag. It
 * checks the first load, that links stay inside the same web view, that the progress dialog is
 * shown while loading and released when a page finishes, and how the title view reacts to missing
 * or hidden titles.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The generic web view
@RunWith(RobolectricTestRunner.class)
public class GenericWebViewActivityTest {

	private GenericWebViewActivity open(Intent intent) {
		// The intent's component is set here so callers only add extras.
		intent.setClass(RuntimeEnvironment.getApplication(), GenericWebViewActivity.class);
		return Robolectric.buildActivity(GenericWebViewActivity.class, intent).setup().get();
	}

	@Test
	public void loadsTheUrlWithItsTitleKeepsLinksInsideAndClosesTheProgress() {
		GenericWebViewActivity activity = open(new Intent()
				.putExtra("WEBVIEW_URL", "http://mtell.streamhost.example/i-news.php")
				.putExtra("WEBVIEW_TITLE", "News"));
		WebView web = activity.findViewById(R.id.GenericWebViewContent);
		TextView title = activity.findViewById(R.id.GenericWebViewTitle);
		assertEquals("http://mtell.streamhost.example/i-news.php", shadowOf(web).getLastLoadedUrl());
		assertEquals("News", title.getText().toString());
		// The progress dialog is shown while the first page loads.
		assertTrue(activity.progressDialog.isShowing());

		// Links are claimed by returning true and loaded into the same web view, not handed to
		// another screen.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://mtell.streamhost.example/i-tips.php"));
		assertEquals("http://mtell.streamhost.example/i-tips.php", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getWebViewClient().onPageFinished(web, "http://mtell.streamhost.example/i-tips.php");
		// Finishing a page dismisses the dialog and clears the field to null.
		assertEquals(null, activity.progressDialog);
	}

	@Test
	public void hidesTheTitleWhenAskedAndShowsNoneWithoutOne() {
		// WEBVIEW_SHOWTITLE false hides the title entirely.
		TextView hidden = open(new Intent().putExtra("WEBVIEW_SHOWTITLE", false)).findViewById(R.id.GenericWebViewTitle);
		assertEquals(View.GONE, hidden.getVisibility());
		// With no extras at all the title is empty but still visible.
		TextView empty = open(new Intent()).findViewById(R.id.GenericWebViewTitle);
		assertEquals("", empty.getText().toString());
		assertFalse(empty.getVisibility() == View.GONE);
	}
}
