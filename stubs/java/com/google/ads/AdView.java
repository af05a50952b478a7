/*
 * Stand-in for the ad SDK's banner view, which can't be had: a plain View, so that layouts inflate
 * it, with only what the app calls. It serves no ad, so its listener is never called.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener is dropped, unlike the SDK, which keeps it for ad events.
	 */
	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}
}
