/*
 * Stand-in for the ad SDK's interstitial, which can't be had: only what the app calls. It serves
 * no ad, so its listener is never called and the app's own timeout goes on.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	public InterstitialAd(Activity activity, String publisherId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	/**
	 * Empty here; the SDK's show displays a loaded full-screen ad.
	 */
	public void show() {
	}
}
