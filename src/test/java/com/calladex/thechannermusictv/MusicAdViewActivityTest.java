/*
 * Checks the music ad screen. It loads the ad page for the platform and moves on to playback five
 * seconds after the page finishes. A market link goes to the market app or, when no app takes it,
 * to playback.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

// The music ad screen
public class MusicAdViewActivityTest extends AppTestBase {

	@Test
	public void fiveSecondsAfterThePageTheMusicAdGoesOnToPlaybackAndAMarketLinkLeavesForTheMarket() {
		MusicAdViewActivity ad = Robolectric.buildActivity(MusicAdViewActivity.class).setup().get();
		WebView web = ad.findViewById(R.id.GenericWebViewContent);
		assertEquals("http://mtell.streamhost.example/i-music_ad.php?platform=Android", shadowOf(web).getLastLoadedUrl());
		WebPage page = WebPage.loadedIn(web);
		assertTrue(page.text().contains("Music TV for Android"));

		// The five-second timer starts from onPageFinished: nothing has started at 4900 ms, and
		// playback starts at 5000 ms.
		shadowOf(web).getWebViewClient().onPageFinished(web, page.url);
		advance(4900);
		assertNull(shadowOf(ad).getNextStartedActivity());
		advance(100);
		assertEquals(PlaybackViewActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ad.isFinishing());

		MusicAdViewActivity market = Robolectric.buildActivity(MusicAdViewActivity.class).setup().get();
		web = market.findViewById(R.id.GenericWebViewContent);
		shadowOf(web).getWebViewClient().onPageFinished(web, page.url);
		// A market link leaves at once with ACTION_VIEW and finishes the screen; the later 5000 ms
		// must start nothing more.
		assertTrue(page.click(web, "market://"));
		Intent started = shadowOf(market).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.calladex.thechannermusictv", started.getDataString());
		assertTrue(market.isFinishing());
		advance(5000);
		assertNull(shadowOf(market).getNextStartedActivity());

		// With no app for market links, playback opens
		shadowOf(app).checkActivities(true);
		// checkActivities(true) makes the shadow application refuse intents that no activity
		// resolves, so the market intent fails and playback opens instead.
		MusicAdViewActivity noMarket = Robolectric.buildActivity(MusicAdViewActivity.class).setup().get();
		web = noMarket.findViewById(R.id.GenericWebViewContent);
		assertTrue(page.click(web, "market://"));
		advance(0);
		assertEquals(PlaybackViewActivity.class.getName(), shadowOf(noMarket).getNextStartedActivity().getComponent().getClassName());
		assertTrue(noMarket.isFinishing());
	}
}
