/*
 * Exercises the playback screen through Robolectric. Tests sign in, open the activity, run its
 * zapping page's script to fill the channel list and wait until the static playing state reaches
 * PLAYING. From there they press buttons and keys, hand back results from the list screens and
 * move the main looper's clock to hit the timers. They then read what the screen shows, what the
 * application's player did and which requests the back end logged. Several of the screen's states
 * are private statics read by reflection. They outlive one activity, and the tests that sign in
 * again in the same process depend on that.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calladex.mplayerdroid.MPlayerController;
import com.calladex.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import server.BackEnd;

// The playback screen with the stand-in player and the stand-in back end
public class PlaybackViewActivityTest extends AppTestBase {

	/**
	 * Kept so tests can drive the lifecycle after setup: configuration changes, and pause, stop
	 * and destroy.
	 */
	private ActivityController<PlaybackViewActivity> controller;
	private PlaybackViewActivity playback;

	private SharedPreferences prefs() {
		return app.getSharedPreferences("callaDexPrefs", 0);
	}

	private void open() {
		controller = Robolectric.buildActivity(PlaybackViewActivity.class).setup();
		playback = controller.get();
	}

	/** Signs in as demo, opens playback, lets its zapping page run and awaits the first channel playing. */
	private void start() {
		signIn("demo", "demo123");
		open();
		// For demo, running the zapping page's script fills the zapping list with channels 1, 4,
		// 2, 3, 5 and 6, and channel 1, the first, is the one awaited to play.
		WebPage.loadedIn(playback.zappingWebView).runScript(playback.zappingWebView);
		awaitState(PlaybackViewActivity.PLAYING);
	}

	private static int state() {
		try {
			// playingState is a private static, so it is read by reflection; a reflection failure
			// becomes an AssertionError, so callers need no checked exception.
			return (Integer) getStatic(PlaybackViewActivity.class, "playingState");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void awaitState(int state) {
		await(() -> state() == state);
	}

	private View view(int id) {
		return playback.findViewById(id);
	}

	private WebView web(int id) {
		return (WebView) view(id);
	}

	private WebView panelWeb(int panelId) {
		return view(panelId).findViewById(R.id.GenericWebViewContent);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int background(int id) {
		// Drawables are compared by the resource id they were created from, which is how the
		// selector icons are told apart.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	/** What the app told channel_action.php, as "action cid". */
	private List<String> actions() {
		// Entries come in the order the back end received them; after start() the first is select
		// 1.
		return backEnd.requests("channel_action.php").stream()
				.map(r -> r.params.get("action") + " " + r.params.get("cid")).collect(Collectors.toList());
	}

	private List<Integer> zappingIds() throws ReflectiveOperationException {
		List<Integer> ids = new ArrayList<>();
		// The static list holds Channel objects, and their ids are read in list order.
		for (Object channel : (List<?>) getStatic(PlaybackViewActivity.class, "zappingChannelsList")) ids.add(((Channel) channel).getID());
		return ids;
	}

	private static Intent result(String stream, int cid, String name) {
		// These are the extras a list screen hands back for a chosen channel, with relative info
		// pages for the cid; CHANNEL_IS_FAV is always false here.
		return new Intent().putExtra("VIDEO_URL", stream).putExtra("SMALL_INFO_URL", "i-channel_small.php?cid=" + cid)
				.putExtra("LARGE_INFO_URL", "i-channel.php?cid=" + cid).putExtra("CHANNEL_NAME", name)
				.putExtra("CHANNEL_IS_FAV", false).putExtra("CHANNEL_ID", cid);
	}

	/** Runs the main looper's clock on, a second at a time, while the player answers. */
	private static void runFor(int seconds) throws InterruptedException {
		// Each second moves the clock 1000 ms, sleeps 30 ms so work off the main thread can post
		// its answer, then runs what was posted with advance(0).
		for (int i = 0; i < seconds; i++) {
			advance(1000);
			Thread.sleep(30);
			advance(0);
		}
	}

	@Test
	public void startPlaysTheFirstChannelOfTheZappingListOnTheApplicationsPlayer() throws Exception {
		// The saved Facebook id must reach the back end's demo user once playback starts.
		prefs().edit().putString("callaDexFacebookID", "fb-42").commit();
		start();

		// The screen uses the application's single player controller, read here from its private
		// field.
		assertSame(app.getMPlayerController(), field(playback, "controller"));
		assertTrue(app.getMPlayerController().isPlaying());
		assertEquals(List.of(1, 4, 2, 3, 5, 6), zappingIds());
		await(() -> !actions().isEmpty());
		assertEquals("select 1", actions().get(0));
		// The last played id and stream are saved for the channel being played; the login screen
		// later sends them as the last crash.
		assertEquals(1, prefs().getInt("callaDexMusicLastPlayedChannelID", 0));
		assertEquals("http://streamhost.example/live/rock1.mp3", prefs().getString("callaDexMusicLastPlayedChannelURL", null));
		assertEquals("http://mtell.streamhost.example/i-channel_small.php?cid=1", shadowOf(web(R.id.InfoWebView)).getLastLoadedUrl());
		assertEquals("Rock Radio One", text(R.id.ChannelNameText));
		await(() -> backEnd.users.get("demo").facebookId.equals("fb-42"));
	}

	@Test
	public void playingIsShownReportedAndTwentySecondsLaterThePlaybackReportIsPosted() {
		// Once the channel plays, the bandwidth animation is gone and channel 1 is saved as last
		// seen.
		start();
		assertEquals(View.GONE, view(R.id.BandwidthAnimationView).getVisibility());
		assertEquals(1, prefs().getInt("callaDexMusicLastSeenChannelID", 0));
		await(() -> actions().contains("play 1"));

		// The playback report is due 20 s after playing: none at 19000 ms, then one after 1000 ms
		// more, with a numeric cpu and cid 1.
		advance(19000);
		assertTrue(backEnd.requests("upload-playback-success.php").isEmpty());
		advance(1000);
		await(() -> backEnd.requests("upload-playback-success.php").size() == 1);
		BackEnd.Request report = backEnd.requests("upload-playback-success.php").get(0);
		assertTrue(report.params.get("cpu").matches("\\d+"));
		assertEquals("1", report.params.get("cid"));
	}

	@Test
	public void aPlaybackReportOverACpuOf130ShowsTheQualityTooHighForFiveSeconds() throws Exception {
		start();
		// The replacement controller reports cpu=150, so the report at 20000 ms shows the quality
		// warning, which hides 5000 ms later.
		setField(playback, "controller", new MPlayerController() {
			@Override
			public String getPlaybackReport() {
				return "seconds=20&cpu=150&rfps=9";
			}
		});
		advance(20000);
		assertEquals(View.VISIBLE, view(R.id.PlayerMessages).getVisibility());
		assertEquals("Channel quality too high for this device", text(R.id.PlayerMessages));
		advance(5000);
		assertEquals(View.GONE, view(R.id.PlayerMessages).getVisibility());
	}

	@Test
	public void aChannelThatDoesNotPlayIsTriedThreeTimesThenNotAvailableAndReported() {
		signIn("demo", "demo123");
		// Channel 6 is given an empty stream, so the player can't open it; no zapping script runs
		// in this test.
		PlaybackViewActivity.setNewChannel("", "http://mtell.streamhost.example/i-channel_small.php?cid=6",
				"http://mtell.streamhost.example/i-channel.php?cid=6", "Folk Roots", false, 6, false);
		open();
		List<String> onTheMainThread = requestsOnTheMainThread();
		// Two failed tries, each followed by a 1000 ms retry, leave the message hidden. The third
		// failure shows it and reports tries=3 with the error no file name.
		for (int i = 0; i < 2; i++) {
			awaitState(PlaybackViewActivity.NOT_PLAYING);
			assertEquals(View.GONE, view(R.id.NotAvailableMessage).getVisibility());
			advance(1000);
		}
		await(() -> view(R.id.NotAvailableMessage).getVisibility() == View.VISIBLE);

		await(() -> backEnd.requests("upload-error.php").size() == 1);
		assertEquals(List.of(), onTheMainThread);
		BackEnd.Request error = backEnd.requests("upload-error.php").get(0);
		assertEquals("no file name", error.params.get("error"));
		assertEquals("3", error.params.get("tries"));
		assertEquals("6", error.params.get("cid"));
	}

	@Test
	public void playerMessagesShowBufferingGreyOnTheRightAndOthersWhiteOnTheLeft() {
		start();
		TextView messages = (TextView) view(R.id.PlayerMessages);
		// A buffering message shows only its percentage, in grey and right-aligned.
		playback.infoMessageFromMPlayer("Buffering 42%");
		advance(0);
		assertEquals(View.VISIBLE, messages.getVisibility());
		assertEquals("42%", messages.getText().toString());
		assertEquals(Color.GRAY, messages.getCurrentTextColor());
		assertEquals(Gravity.RIGHT, messages.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		// Of two messages given before the looper runs, the last one shows, in white and
		// left-aligned, and it hides after 5000 ms.
		playback.infoMessageFromMPlayer("FATAL: could not open");
		playback.infoMessageFromMPlayer("Slow connection to the channel...");
		advance(0);
		assertEquals("Slow connection to the channel...", messages.getText().toString());
		assertEquals(Color.WHITE, messages.getCurrentTextColor());
		assertEquals(Gravity.LEFT, messages.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		advance(5000);
		assertEquals(View.GONE, messages.getVisibility());

		// A Buffering message followed by either Connecting to or Playing leaves the message line
		// hidden.
		playback.infoMessageFromMPlayer("Buffering 10%");
		playback.infoMessageFromMPlayer("Connecting to http://streamhost.example/live/jazz.mp3");
		advance(0);
		assertEquals(View.GONE, messages.getVisibility());
		playback.infoMessageFromMPlayer("Buffering 10%");
		playback.infoMessageFromMPlayer("Playing http://streamhost.example/live/jazz.mp3");
		advance(0);
		assertEquals(View.GONE, messages.getVisibility());
	}

	@Test
	public void nextAndPreviousWrapWithinTheFavouritesThenTheListAndPlayTwoSecondsAfterTheLastPress() throws Exception {
		start();
		// Prev from Rock Radio One gives Jazz Corner, and two Nexts then give Classic FM Live,
		// whose labels show Rock Radio One before it and Jazz Corner after it.
		view(R.id.PrevChannelButton).performClick();
		assertEquals("Jazz Corner", text(R.id.ChannelNameText));
		assertEquals("Classic FM Live", text(R.id.PrevChannelLabel));
		assertEquals("Rock Radio One", text(R.id.NextChannelLabel));
		view(R.id.NextChannelButton).performClick();
		view(R.id.NextChannelButton).performClick();
		assertEquals("Classic FM Live", text(R.id.ChannelNameText));
		assertEquals("Rock Radio One", text(R.id.PrevChannelLabel));
		assertEquals("Jazz Corner", text(R.id.NextChannelLabel));

		// Pressing changes only the labels; the switch happens 2000 ms after the last press, so
		// there is no select 4 at 1900 ms, then stop 1 and select 4 follow.
		advance(1900);
		assertFalse(actions().contains("select 4"));
		advance(100);
		await(() -> actions().containsAll(List.of("stop 1", "select 4")));
		awaitState(PlaybackViewActivity.PLAYING);

		// Two more Nexts from Classic FM Live, through Jazz Corner, reach Pop Hits TV.
		view(R.id.NextChannelButton).performClick();
		view(R.id.NextChannelButton).performClick();
		assertEquals("Pop Hits TV", text(R.id.ChannelNameText));

		// Signed in again in the same process, as admin with one favourite: no ring, and Prev plays what its label says
		playback.finish();
		controller.pause().stop().destroy();
		signIn("admin", "admin123");
		open();
		WebPage.loadedIn(playback.zappingWebView).runScript(playback.zappingWebView);
		advance(0);
		// From the current zapping index down to 0, each Prev press must land on the channel its
		// label named, and the last press reaches Folk Roots.
		for (int i = (Integer) getStatic(PlaybackViewActivity.class, "zappingListIndex"); i >= 0; i--) {
			String label = text(R.id.PrevChannelLabel);
			view(R.id.PrevChannelButton).performClick();
			assertEquals(label, text(R.id.ChannelNameText));
		}
		assertEquals("Folk Roots", text(R.id.ChannelNameText));
	}

	@Test
	public void playPauseTogglesThePlayerAndTheButtonsIconAndLabel() {
		start();
		// The button toggles between pause and play, and its background selector and label follow
		// the state.
		view(R.id.PlayPauseButton).performClick();
		awaitState(PlaybackViewActivity.PAUSED);
		assertEquals(R.drawable.navplayselector, background(R.id.PlayPauseButton));
		assertEquals(app.getString(R.string.play), text(R.id.PlayPauseLabel));

		view(R.id.PlayPauseButton).performClick();
		awaitState(PlaybackViewActivity.PLAYING);
		assertEquals(R.drawable.navpauseselector, background(R.id.PlayPauseButton));
		assertEquals(app.getString(R.string.pause), text(R.id.PlayPauseLabel));
	}

	@Test
	public void addingAndRemovingAFavouriteFlipsTheStarLabelAndHeaderIconAndReloadsTheFavourites() {
		start();
		WebView favourites = panelWeb(R.id.FavoritesView);
		// Opening the favourites panel shows the header's add icon. Pressing the header again adds
		// channel 1, and the icons, the label and exactly one reload of the favourites page
		// follow.
		view(R.id.FavoritesHeaderButton).performClick();
		assertTrue(view(R.id.FavoritesView).isShown());
		assertEquals(R.drawable.favoritesheaderaddselector, background(R.id.FavoritesHeaderButton));

		int reloads = shadowOf(favourites).getReloadInvocations();
		view(R.id.FavoritesHeaderButton).performClick();
		await(() -> background(R.id.FavoritesHeaderButton) == R.drawable.favoritesheaderremoveselector);
		assertTrue(backEnd.users.get("demo").favourites.contains(1));
		assertEquals(R.drawable.navfavremoveselector, background(R.id.AddRemoveFavoriteButton));
		assertEquals(app.getString(R.string.remove), text(R.id.AddRemoveFavoriteLabel));
		assertEquals(reloads + 1, shadowOf(favourites).getReloadInvocations());

		// The navigation button removes the favourite again, restoring the add icon and label.
		view(R.id.AddRemoveFavoriteButton).performClick();
		await(() -> background(R.id.AddRemoveFavoriteButton) == R.drawable.navfavaddselector);
		assertFalse(backEnd.users.get("demo").favourites.contains(1));
		assertEquals(app.getString(R.string.addLabel), text(R.id.AddRemoveFavoriteLabel));
	}

	@Test
	public void theFavouritesPanelShowsTheFavouritesAndPlaysTheOneChosen() {
		start();
		WebView favourites = panelWeb(R.id.FavoritesView);
		// The favourites page is loaded with the session id, and its first entry is Classic FM
		// Live.
		assertTrue(shadowOf(favourites).getLastLoadedUrl().endsWith("i-favs_small.php?sid=" + WebSessionController.sessionID));
		view(R.id.FavoritesHeaderButton).performClick();
		WebPage page = WebPage.loadedIn(favourites);
		assertTrue(page.text().startsWith("Classic FM Live"));

		// A PlayChannelAndroid link closes the panel and selects channel 4.
		page.click(favourites, "PlayChannelAndroid");
		advance(0);
		assertFalse(view(R.id.FavoritesView).isShown());
		await(() -> actions().contains("select 4"));
		assertEquals("Classic FM Live", text(R.id.ChannelNameText));
		awaitState(PlaybackViewActivity.PLAYING);
	}

	@Test
	public void theNavigationMenuTogglesAndBackClosesTheOpenPanel() {
		start();
		View menu = view(R.id.NavigationControlsView);
		assertFalse(menu.isShown());
		// The menu toggles with the MENU key, the header button and a tap on the video view; Back
		// closes it and reports the key as handled.
		playback.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isShown());
		playback.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(menu.isShown());
		view(R.id.callaDexHeaderButton).performClick();
		assertTrue(menu.isShown());
		view(R.id.ChannelPlaybackView).performClick();
		assertFalse(menu.isShown());
		view(R.id.ChannelPlaybackView).performClick();
		assertTrue(menu.isShown());
		assertTrue(playback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(menu.isShown());

		// With the favourites panel open, Back closes it and resets the header icon to the plain
		// selector.
		view(R.id.FavoritesHeaderButton).performClick();
		assertTrue(playback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(view(R.id.FavoritesView).isShown());
		assertEquals(R.drawable.favoritesheaderselector, background(R.id.FavoritesHeaderButton));
	}

	@Test
	public void inLandscapeTheShortMenuShowsAndTheHeaderAndInfoHide() {
		start();
		assertTrue(view(R.id.ChannelInfoButton) != null);
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange keeps the same activity instance and swaps in the landscape layout,
		// which has no channel info button but keeps Prev and the labels.
		controller.configurationChange();
		assertSame(playback, controller.get());
		assertNull(view(R.id.ChannelInfoButton));
		assertTrue(view(R.id.PrevChannelButton) != null);
		assertEquals("Classic FM Live", text(R.id.NextChannelLabel));
		assertEquals(View.GONE, view(R.id.PlaybackHeader).getVisibility());
		assertEquals(View.GONE, view(R.id.InfoWebView).getVisibility());
		assertTrue((playback.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void aListFromPlaybackStopsItAndTheChannelChosenThereComesBackAndPlays() {
		start();
		// Opening the TV list stops the player and waits for the result with request code 1 and
		// the filter page for the session.
		view(R.id.TVListButton).performClick();
		awaitState(PlaybackViewActivity.NOT_PLAYING);
		assertFalse(app.getMPlayerController().isPlaying());
		ShadowActivity.IntentForResult list = shadowOf(playback).getNextStartedActivityForResult();
		assertEquals(TVListViewActivity.class.getName(), list.intent.getComponent().getClassName());
		assertEquals(1, list.requestCode);
		assertEquals("http://mtell.streamhost.example/i-filter.php?sid=" + WebSessionController.sessionID, list.intent.getStringExtra("WEBVIEW_URL"));

		TVListViewActivity tvList = Robolectric.buildActivity(TVListViewActivity.class, list.intent).setup().get();
		WebView listWeb = tvList.findViewById(R.id.TvListWebView);
		// Clicking channel 5's link in the list sets the result, and playback receives it and
		// plays that channel.
		WebPage.loadedIn(listWeb).click(listWeb, "'5'");
		advance(0);
		shadowOf(playback).receiveResult(list.intent, shadowOf(tvList).getResultCode(), shadowOf(tvList).getResultIntent());
		assertEquals("Electro Beats", text(R.id.ChannelNameText));
		await(() -> actions().contains("select 5"));
		awaitState(PlaybackViewActivity.PLAYING);
	}

	@Test
	public void searchTopTvAndTagsOpenForTheirResultAndACancelledListResumesPlayback() {
		start();
		// The SEARCH key opens the list as type 2 with the search page and stops playback; a
		// cancelled result resumes playing.
		playback.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		ShadowActivity.IntentForResult search = shadowOf(playback).getNextStartedActivityForResult();
		assertEquals(2, search.intent.getIntExtra("TVLISTVIEW_TYPE", 0));
		assertTrue(search.intent.getStringExtra("WEBVIEW_URL").contains("i-search.php?sid="));
		awaitState(PlaybackViewActivity.NOT_PLAYING);

		shadowOf(playback).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
		awaitState(PlaybackViewActivity.PLAYING);

		// Top TV uses request code 4 and the premium page, and Tags uses code 5; a Tags result
		// built by result() selects channel 2.
		view(R.id.TOPTVButton).performClick();
		ShadowActivity.IntentForResult top = shadowOf(playback).getNextStartedActivityForResult();
		assertEquals(4, top.requestCode);
		assertTrue(top.intent.getStringExtra("WEBVIEW_URL").contains("i-premium.php?sid="));
		view(R.id.TagsButton).performClick();
		ShadowActivity.IntentForResult tags = shadowOf(playback).getNextStartedActivityForResult();
		assertEquals(TagsViewActivity.class.getName(), tags.intent.getComponent().getClassName());
		assertEquals(5, tags.requestCode);
		shadowOf(playback).receiveResult(tags.intent, Activity.RESULT_OK, result("http://streamhost.example/live/jazz.mp3", 2, "Jazz Corner"));
		await(() -> actions().contains("select 2"));
	}

	@Test
	public void theMenuOpensTheProfileAndTheWebInfoTabs() {
		start();
		view(R.id.ProfileButton).performClick();
		Intent profile = shadowOf(playback).getNextStartedActivity();
		assertEquals(ProfileViewActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("http://mtell.streamhost.example/i-profile.php?sid=" + WebSessionController.sessionID, profile.getStringExtra("WEBVIEW_URL"));

		view(R.id.callaDexButton).performClick();
		Intent tabs = shadowOf(playback).getNextStartedActivity();
		assertEquals(ChannerWebActivity.class.getName(), tabs.getComponent().getClassName());
		// The tabs screen has four tabs whose intents carry their pages; only contact carries the
		// session id. The array holds tag and page pairs, read two at a time.
		TabHost host = Robolectric.buildActivity(ChannerWebActivity.class, tabs).setup().get().getTabHost();
		String[] pages = {"contact", "i-contact.php?sid=" + WebSessionController.sessionID, "news", "i-news.php", "help", "i-tips.php", "share", "i-share.php"};
		for (int i = 0; i < pages.length; i += 2) {
			ShadowTabHost.ShadowTabSpec tab = Shadow.extract(shadowOf(host).getSpecByTag(pages[i]));
			assertEquals("http://mtell.streamhost.example/" + pages[i + 1], tab.getContentAsIntent().getStringExtra("WEBVIEW_URL"));
		}
		ShadowTabHost.ShadowTabSpec share = Shadow.extract(shadowOf(host).getSpecByTag("share"));
		assertEquals(ShareViewActivity.class.getName(), share.getContentAsIntent().getComponent().getClassName());
	}

	@Test
	public void channelInfoOpensFromTheMenuAndFromAShowInfoLinkWithTheLargePage() {
		start();
		// The menu's info button opens the large page for channel 1 with its name as the title,
		// and so does a show_info link in the small info page.
		view(R.id.ChannelInfoButton).performClick();
		Intent info = shadowOf(playback).getNextStartedActivity();
		assertEquals(ChannelInfoViewActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("http://mtell.streamhost.example/i-channel.php?cid=1", info.getStringExtra("WEBVIEW_URL"));
		assertEquals("Rock Radio One", info.getStringExtra("WEBVIEW_TITLE"));

		WebView infoWeb = web(R.id.InfoWebView);
		assertTrue(WebPage.loadedIn(infoWeb).click(infoWeb, "show_info"));
		assertEquals("http://mtell.streamhost.example/i-channel.php?cid=1", shadowOf(playback).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
	}

	@Test
	public void commentsShowInTheirPanelAndPostingOneReloadsTheInfo() {
		start();
		WebView infoWeb = web(R.id.InfoWebView);
		WebPage info = WebPage.loadedIn(infoWeb);
		// A show_url link opens the URL given after url= in the link.
		assertTrue(info.click(infoWeb, "show_url"));
		assertEquals(info.link("show_url").replaceAll(".*url=", ""), shadowOf(playback).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
		// The post_comment link swaps the info page for the comments panel.
		info.click(infoWeb, "i-post_comment");
		assertTrue(view(R.id.WebCommentsView).isShown());
		assertFalse(infoWeb.isShown());

		WebView commentsWeb = panelWeb(R.id.WebCommentsView);
		WebPage comments = WebPage.loadedIn(commentsWeb);
		// The app handles the posted comment form and returns true. The info page comes back and
		// is reloaded once, and the back end stores the comment under demo.
		assertTrue(shadowOf(commentsWeb).getWebViewClient().shouldOverrideUrlLoading(commentsWeb, comments.formUrl("comment", "Great riffs")));
		assertTrue(infoWeb.isShown());
		await(() -> shadowOf(infoWeb).getReloadInvocations() == 1);
		assertEquals("demo", backEnd.channels.get(1).comments.get(0)[0]);

		// A fresh copy of the comments page supplies the contact and profile links.
		comments = WebPage.get(comments.url);
		comments.click(commentsWeb, "contactform.php");
		assertEquals("http://mtell.streamhost.example/i-contact.php?sid=" + WebSessionController.sessionID + "&type=comment&cid=1",
				shadowOf(playback).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
		comments.click(commentsWeb, "client-open-profile.php");
		assertEquals(ProfileViewActivity.class.getName(), shadowOf(playback).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void closingPlaybackStopsThePlayerLogsOutAndMarksTheStopAsControlled() {
		// Closing sets the controlled-stop flag that the next auto sign-in reads, stops the
		// player, logs the session out and posts a final playback report.
		start();
		String sid = WebSessionController.sessionID;
		playback.finish();
		controller.pause().stop().destroy();

		assertEquals(1, prefs().getInt("callaDexLastStopControlled", 0));
		await(() -> !app.getMPlayerController().isPlaying());
		await(() -> backEnd.requests("logout.php").size() == 1);
		assertFalse(backEnd.sessions.containsKey(sid));
		await(() -> backEnd.requests("upload-playback-success.php").size() == 1);
	}

	private static List<Dialog> notes() {
		// Only alerts still showing count; progress dialogs, which are AlertDialogs too, are left
		// out.
		List<Dialog> notes = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) notes.add(dialog);
		return notes;
	}

	private void loseConnection(int times) {
		// Each call sends a connectivity broadcast saying there is no connection, and advance(0)
		// lets the screens handle them.
		for (int i = 0; i < times; i++)
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		advance(0);
	}

	@Test
	public void aLostConnectionShowsOneNoteAlertOnTheScreenInFront() {
		controller = startPlaybackThroughTheApp();
		playback = controller.get();
		// Two losses still give one note, the playback screen's own networkDialog.
		loseConnection(2);
		assertEquals(1, notes().size());
		assertSame(playback.networkDialog, notes().get(0));
		assertEquals("Note", shadowOf((AlertDialog) notes().get(0)).getTitle().toString());
		assertEquals(app.getString(R.string.NoInternetNow), shadowOf((AlertDialog) notes().get(0)).getMessage().toString());

		view(R.id.TVListButton).performClick();
		// With the TV list in front, one more loss adds that screen's note, so two are showing.
		TVListViewActivity tvList = next(controller, TVListViewActivity.class, shadowOf(playback).getNextStartedActivityForResult().intent).get();
		loseConnection(1);
		assertEquals(2, notes().size());
		assertTrue(tvList.networkDialog.isShowing());
	}

	// Robolectric has no EGL (com.google.android.gles_jni.EGLImpl's natives are missing), so EglHelper's
	// display, context, window surface and swap, and with them the frames presented, the redraw sent and the
	// black screen on ending, can't run here; what runs is the surface bookkeeping around them.
	@Test
	public void theVideoSurfaceGivesGlOnlyWithASurfaceAndItsResizeTellsThePlayer() throws Exception {
		start();
		GLSurfaceView surface = (GLSurfaceView) view(R.id.ChannelPlaybackView);
		// Without a surface there is no GL environment: a request and a new frame both give 0.
		assertEquals(0, surface.requestGLEnvironment());
		assertEquals(0, surface.newFrameAvailable());
		assertFalse(surface.hasGLEnvironment());

		// Calling the holder's callbacks by hand creates the surface and sizes it 320 by 240, and
		// that size reaches the player's report.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 320, 240);
		}
		assertEquals(320, surface.getRenderBufferWidth());
		await(() -> app.getMPlayerController().getPlaybackReport().contains("&size=320x240&"));

		// Destroying the surface sets the render width to -1, endGLEnvironment gives 1, and the
		// EGL semaphore is back to one free permit.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(surface.getHolder());
		assertEquals(-1, surface.getRenderBufferWidth());
		assertEquals(0, surface.requestGLEnvironment());
		assertEquals(1, surface.endGLEnvironment());
		assertFalse(surface.hasGLEnvironment());
		assertEquals(1, ((Semaphore) getStatic(GLSurfaceView.class, "sEglSemaphore")).availablePermits());
	}

	@Test
	public void monitModeCyclesTheChannelsReportsEachAndAsksTheMonitorListAfterAFullScan() throws Exception {
		// Admin's monitor mode is started only after the first channel plays.
		signIn("admin", "admin123");
		open();
		WebPage.loadedIn(playback.zappingWebView).runScript(playback.zappingWebView);
		awaitState(PlaybackViewActivity.PLAYING);
		view(R.id.StartMonitButton).performClick();
		// runFor covers 95 seconds, one clock second at a time.
		runFor(15 + 4 * 10 + 40);

		List<String> reports = backEnd.requests("channel_state.php").stream()
				.map(r -> r.params.get("cid") + "=" + r.params.get("state")).collect(Collectors.toList());
		// Each channel is reported once, channels 1 to 5 with state 1 and channel 6 with state 0,
		// and channel 6 is selected at least three times. The scan ends on the monitor list page.
		assertEquals(List.of("1=1", "2=1", "3=1", "4=1", "5=1", "6=0"), reports.stream().sorted().collect(Collectors.toList()));
		assertTrue(actions().stream().filter(a -> a.equals("select 6")).count() >= 3);
		assertEquals("http://mtell.streamhost.example/monitor.php?state=NT&platform=4&active=Y", shadowOf(playback.zappingWebView).getLastLoadedUrl());

		// That page's script narrows the zapping list to channel 6 and marks the list loaded.
		// After two more presses of the monitor button, 20 more seconds add no channel reports.
		WebPage.loadedIn(playback.zappingWebView).runScript(playback.zappingWebView);
		assertEquals(List.of(6), zappingIds());
		assertTrue(playback.zappingListIsLoaded);
		view(R.id.StartMonitButton).performClick();
		view(R.id.StartMonitButton).performClick();
		runFor(20);
		assertEquals(6, backEnd.requests("channel_state.php").size());
	}
}
