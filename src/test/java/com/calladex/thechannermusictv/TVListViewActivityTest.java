/*
 * Exercises the TV list activity: its web view of filtered channel lists, the row of filter
 * buttons that takes several fingers at once, the hidden admin lists, channel choice returned as a
 * result, and kept search results. open builds the activity from a query URL and list type and
 * stores it and its web view in fields that every helper and assertion reads, so each test calls
 * it first. touch builds one multi-pointer MotionEvent aimed at the centres of the given buttons
 * and dispatches it to their parent layout. Tests string these into pointer down, move and up
 * sequences. advance is called between touches before pressed state or loaded URLs are read.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

// The TV list and its multi-touch filter buttons
public class TVListViewActivityTest extends AppTestBase {

	/**
	 * Set by open and replaced on each call; a second open in one test points every later lookup
	 * at the new activity.
	 */
	private TVListViewActivity tvList;
	private WebView web;

	private void open(WebSessionController.Http_Query_Types query, int type) {
		Intent intent = new Intent(app, TVListViewActivity.class)
				.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(query))
				.putExtra("WEBVIEW_TITLE", "TV list").putExtra("TVLISTVIEW_TYPE", type);
		tvList = Robolectric.buildActivity(TVListViewActivity.class, intent).setup().get();
		web = tvList.findViewById(R.id.TvListWebView);
	}

	/** Dispatches to the filter buttons' layout an event of a finger on each button given, their ids counting from firstId. */
	private void touch(int action, int firstId, int... buttons) {
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[buttons.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			View button = tvList.findViewById(buttons[i]);
			pointers[i] = new MotionEvent.PointerProperties();
			// Pointer ids run on from firstId. After the finger at index 0 lifts, callers pass 1
			// so the remaining fingers keep the ids they had.
			pointers[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			// x is the button centre in the layout's coordinates, using getLeft. y uses only the
			// height, which places every button at the layout's top edge.
			coords[i].x = button.getLeft() + button.getWidth() / 2f;
			coords[i].y = button.getHeight() / 2f;
		}
		// The event goes to the parent layout, not a button, so the layout's own logic must route
		// each pointer to the button under it. Down and event times are 0; meta state, button
		// state, device, edge flags, source and flags are 0; both precisions are 1.
		tvList.findViewById(R.id.HeaderOrderButtonsView).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, buttons.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * A-Z is held first, then category is added as a second finger; the admin tests show this pair
	 * switches on debug mode.
	 */
	private void holdAzAndCategory() {
		touch(MotionEvent.ACTION_DOWN, 0, R.id.TVList_AzButton);
		// ACTION_POINTER_2_DOWN marks the pointer at index 1 as the one going down, while index 0
		// stays held.
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 0, R.id.TVList_AzButton, R.id.TVList_CategoryButton);
	}

	@Test
	public void aSecondFingerGoesToAnotherButtonSoTwoAreHeldAtOnce() {
		open(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST, TVListViewActivity.TVLIST_LIST);
		View az = tvList.findViewById(R.id.TVList_AzButton);
		View country = tvList.findViewById(R.id.TVList_CountryButton);
		touch(MotionEvent.ACTION_DOWN, 0, R.id.TVList_AzButton);
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 0, R.id.TVList_AzButton, R.id.TVList_CountryButton);
		advance(500);
		assertTrue(az.isPressed() && country.isPressed());

		// Lifting only the second finger releases country and loads its filter; A-Z stays pressed
		// until its own finger lifts.
		touch(MotionEvent.ACTION_POINTER_2_UP, 0, R.id.TVList_AzButton, R.id.TVList_CountryButton);
		advance(0);
		assertTrue(az.isPressed());
		assertFalse(country.isPressed());
		assertEquals("http://mtell.streamhost.example/i-filter.php?country=1", shadowOf(web).getLastLoadedUrl());
		touch(MotionEvent.ACTION_UP, 0, R.id.TVList_AzButton);
		advance(0);
		assertFalse(az.isPressed());
		assertEquals("http://mtell.streamhost.example/i-filter.php?az=1", shadowOf(web).getLastLoadedUrl());

		// A third finger, then the first and second lifted in turn: the second's button moves once and is released
		List<MotionEvent> moves = new ArrayList<>();
		// The listener records each move it receives. add returns true, so the negation makes the
		// listener return false and the button's own handling still runs.
		country.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE && !moves.add(event));
		touch(MotionEvent.ACTION_DOWN, 0, R.id.TVList_AzButton);
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 0, R.id.TVList_AzButton, R.id.TVList_CountryButton);
		touch(MotionEvent.ACTION_POINTER_3_DOWN, 0, R.id.TVList_AzButton, R.id.TVList_CountryButton, R.id.TVList_FavButton);
		advance(500);
		assertTrue(country.isPressed());
		// Index 0 lifts, leaving fingers with ids 1 and 2, which is why the next two events pass
		// firstId 1 and the last passes 2.
		touch(MotionEvent.ACTION_POINTER_1_UP, 0, R.id.TVList_AzButton, R.id.TVList_CountryButton, R.id.TVList_FavButton);
		touch(MotionEvent.ACTION_MOVE, 1, R.id.TVList_CountryButton, R.id.TVList_FavButton);
		touch(MotionEvent.ACTION_POINTER_1_UP, 1, R.id.TVList_CountryButton, R.id.TVList_FavButton);
		touch(MotionEvent.ACTION_UP, 2, R.id.TVList_FavButton);
		advance(500);
		assertFalse(country.isPressed());
		// Exactly one move reached country, sent after the first finger lifted; the routing must
		// not repeat it or lose it.
		assertEquals(1, moves.size());

		// Any two buttons, in either order, held together and released in either order
		int[] buttons = {R.id.TVList_AzButton, R.id.TVList_TopTVButton, R.id.TVList_CountryButton,
				R.id.TVList_LanguageButton, R.id.TVList_FavButton, R.id.TVList_CategoryButton};
		// Six buttons give 30 ordered pairs of distinct buttons, each released in both orders: 60
		// runs. Each run checks that exactly the two held buttons are pressed and that none is
		// pressed at the end.
		for (int first : buttons)
			for (int second : buttons)
				for (boolean firstUpFirst : new boolean[] {false, true}) {
					if (first == second) continue;
					touch(MotionEvent.ACTION_DOWN, 0, first);
					touch(MotionEvent.ACTION_POINTER_2_DOWN, 0, first, second);
					advance(500);
					for (int b : buttons) assertEquals(b == first || b == second, tvList.findViewById(b).isPressed());
					touch(firstUpFirst ? MotionEvent.ACTION_POINTER_1_UP : MotionEvent.ACTION_POINTER_2_UP, 0, first, second);
					advance(0);
					assertFalse(tvList.findViewById(firstUpFirst ? first : second).isPressed());
					// The finger still down has id 1 if the first finger lifted first, otherwise
					// id 0.
					touch(MotionEvent.ACTION_UP, firstUpFirst ? 1 : 0, firstUpFirst ? second : first);
					advance(0);
					for (int b : buttons) assertFalse(tvList.findViewById(b).isPressed());
				}
	}

	@Test
	public void theListLoadsWithProgressTheFiltersLoadAndShowWhichIsSelectedAndAChosenChannelReturns() {
		signIn("demo", "demo123");
		open(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST, TVListViewActivity.TVLIST_LIST);
		String url = "http://mtell.streamhost.example/i-filter.php?sid=" + WebSessionController.sessionID;
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The progress dialog shows while the list loads, and onPageFinished must dismiss it and
		// set the field to null.
		assertTrue(tvList.progressDialog.isShowing());
		assertTrue(tvList.findViewById(R.id.TVList_LanguageButton).isSelected());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertNull(tvList.progressDialog);
		assertOtherSitesOpenApart(tvList, web);

		int[] buttons = {R.id.TVList_AzButton, R.id.TVList_TopTVButton, R.id.TVList_CountryButton,
				R.id.TVList_LanguageButton, R.id.TVList_FavButton, R.id.TVList_CategoryButton};
		String[] filters = {"az", "toptv", "country", "language", "favs", "category"};
		// Each click must load that button's filter URL and leave only that button selected; the
		// arrays are paired by index.
		for (int i = 0; i < buttons.length; i++) {
			tvList.findViewById(buttons[i]).performClick();
			assertEquals("http://mtell.streamhost.example/i-filter.php?" + filters[i] + "=1", shadowOf(web).getLastLoadedUrl());
			for (int other : buttons) assertEquals(other == buttons[i], tvList.findViewById(other).isSelected());
		}
		tvList.findViewById(R.id.TVList_FavButton).performClick();
		WebPage favourites = WebPage.loadedIn(web);
		assertEquals("Classic FM Live info Jazz Corner info KO", favourites.text());

		// Choosing a channel ends the activity with RESULT_OK and returns the channel id, stream
		// URL, small info link and favourite flag; advance(0) runs before the finish is checked.
		favourites.click(web, "jazz.mp3");
		advance(0);
		assertTrue(tvList.isFinishing());
		Intent result = shadowOf(tvList).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(tvList).getResultCode());
		assertEquals(2, result.getIntExtra("CHANNEL_ID", 0));
		assertEquals("http://streamhost.example/live/jazz.mp3", result.getStringExtra("VIDEO_URL"));
		assertEquals("i-channel_small.php?cid=2", result.getStringExtra("SMALL_INFO_URL"));
		assertTrue(result.getBooleanExtra("CHANNEL_IS_FAV", false));
	}

	@Test
	public void channelInfoOpensForAResultAndPassesTheChosenChannelBack() {
		open(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST_BY_AZ, TVListViewActivity.TVLIST_LIST);
		// The channel info link must start ChannelInfoViewActivity for a result with request code
		// LARGE_INFO and the channel's info URL.
		WebPage.loadedIn(web).click(web, "ShowChannelInfo");
		ShadowActivity.IntentForResult info = shadowOf(tvList).getNextStartedActivityForResult();
		assertEquals(ChannelInfoViewActivity.class.getName(), info.intent.getComponent().getClassName());
		assertEquals(TVListViewActivity.LARGE_INFO, info.requestCode);
		assertEquals("http://mtell.streamhost.example/i-channel.php?cid=4", info.intent.getStringExtra("WEBVIEW_URL"));

		Intent chosen = new Intent().putExtra("CHANNEL_ID", 4);
		// A RESULT_OK reply carrying a channel id makes the list finish and pass that id on as its
		// own result.
		shadowOf(tvList).receiveResult(info.intent, Activity.RESULT_OK, chosen);
		assertTrue(tvList.isFinishing());
		assertEquals(4, shadowOf(tvList).getResultIntent().getIntExtra("CHANNEL_ID", 0));
	}

	@Test
	public void holdingAzAndCategoryEntersDebugModeWithTheAdminLists() throws Exception {
		signIn("admin", "admin123");
		open(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST, TVListViewActivity.TVLIST_LIST);
		holdAzAndCategory();
		// Holding A-Z and category as an admin loads the admin_new filter instead of a normal
		// list.
		String url = "http://mtell.streamhost.example/i-filter.php?admin_new=1";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		WebPage page = WebPage.loadedIn(web);
		assertTrue(page.text().startsWith("Classic FM Live"));

		// When the admin page finishes, the view runs a javascript: URL. The test then plays the
		// page's reply by calling the player bridge with the page's role_permission value.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
		WebPage.run(web, "player.AndroidGetElementById('role_permission','" + page.element("role_permission") + "')");
		advance(0);
		// With the admin role, the first three buttons are renamed for admin lists, and country
		// now loads the inactive list.
		assertEquals("NEW", ((Button) tvList.findViewById(R.id.TVList_AzButton)).getText().toString());
		assertEquals("ERROR", ((Button) tvList.findViewById(R.id.TVList_TopTVButton)).getText().toString());
		assertEquals("INACTIVE", ((Button) tvList.findViewById(R.id.TVList_CountryButton)).getText().toString());
		tvList.findViewById(R.id.TVList_CountryButton).performClick();
		assertEquals("http://mtell.streamhost.example/i-filter.php?admin_inactive=1", shadowOf(web).getLastLoadedUrl());
		assertEquals("Folk Roots info OK", WebPage.loadedIn(web).text());
	}

	@Test
	public void withoutTheAdminRoleDebugModeEndsAndTheButtonsKeepTheirNames() throws Exception {
		signIn("demo", "demo123");
		open(WebSessionController.Http_Query_Types.HTTP_QUERY_TVLIST, TVListViewActivity.TVLIST_LIST);
		holdAzAndCategory();
		WebPage page = WebPage.loadedIn(web);
		// A KO role value turns debug mode off again, so A-Z keeps its normal name and normal
		// filter.
		assertEquals("KO", page.element("role_permission"));
		WebPage.run(web, "player.AndroidGetElementById('role_permission','" + page.element("role_permission") + "')");
		advance(0);
		assertFalse((Boolean) getStatic(TVListViewActivity.class, "debugMode"));
		assertEquals(app.getString(R.string.TVList_AZ), ((Button) tvList.findViewById(R.id.TVList_AzButton)).getText().toString());
		tvList.findViewById(R.id.TVList_AzButton).performClick();
		assertEquals("http://mtell.streamhost.example/i-filter.php?az=1", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void searchResultsAreKeptAndShownAgainWhenSearchReopens() {
		signIn("demo", "demo123");
		open(WebSessionController.Http_Query_Types.HTTP_QUERY_SEARCH, TVListViewActivity.TVLIST_SEARCH);
		// Search lists hide the scroll view that holds the filter buttons.
		assertEquals(View.GONE, tvList.findViewById(R.id.HorizontalScrollView01).getVisibility());
		String query = WebPage.loadedIn(web).formUrl("q", "classic");
		// The search submission is taken over by the app, and its results are loaded as data with
		// the query URL as the base URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, query));
		await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertEquals(query, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		String results = WebPage.dataIn(web).text();
		assertTrue(results, results.contains("Classic FM Live info Rock Radio One info"));

		// Reopening search loads no URL yet shows the same results. The back end saw only one
		// request with q, so they were not fetched again.
		open(WebSessionController.Http_Query_Types.HTTP_QUERY_SEARCH, TVListViewActivity.TVLIST_SEARCH);
		assertNull(shadowOf(web).getLastLoadedUrl());
		assertEquals(results, WebPage.dataIn(web).text());
		assertEquals(1, backEnd.requests("i-search.php").stream().filter(r -> r.params.containsKey("q")).count());
	}
}
