/*
 * Shows an ad page in the inherited web view, then moves on to PlaybackViewActivity. Five seconds
 * after a page finishes loading, a message on the main-thread handler starts playback and closes
 * this screen. A market link instead cancels that timer and opens the market app, falling back to
 * playback at once when no app can open it.
 */
package com.calladex.thechannermusictv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MusicAdViewActivity extends GenericWebViewActivity {

	private final int HANDLER_NOTIFICATION_DISMISS_CONTROLLER = 1;

	private Context ctx;

	private class MusicAdWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Take care of market requests
			if (url.contains("market://")) {
				_guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_DISMISS_CONTROLLER);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
					// Finishing here keeps the ad screen from coming back when the user returns
					// from the market.
					finish();
				} catch (ActivityNotFoundException e) {
					// No app opens market links here, so playback opens now
					_guiThreadHandler.sendEmptyMessage(HANDLER_NOTIFICATION_DISMISS_CONTROLLER);
				}
			}

			// Returns true for every URL, so the web view never navigates by itself; links other
			// than market ones do nothing.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			destroyProgressDialog();

			// Each finished load queues its own delayed message; the handler removes the rest once
			// the first fires, so playback starts once.
			Message tmp = _guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_DISMISS_CONTROLLER);
			_guiThreadHandler.sendMessageDelayed(tmp, 5000);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (genericWebViewTitle != null) {
			genericWebViewTitle.setVisibility(View.GONE);
		}

		theWebView.setWebViewClient(new MusicAdWebViewClient());

		String theURLQuery = WebSessionController
				.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_MUSIC_AD);

		// Example: a query Q becomes Q?platform=Android.
		theURLQuery += "?platform=" + "Android";

		theWebView.loadUrl(theURLQuery);

		// Page callbacks that use the handler arrive later on the main thread, after onCreate has
		// returned.
		if (_guiThreadHandler == null) {
			_guiThreadHandler = new GUIHandler();
		}

		// Base context used later to build the playback intent.
		this.ctx = getBaseContext();

	}

	@Override
	protected void onDestroy() {
		// A screen left before its time opens no playback
		_guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_DISMISS_CONTROLLER);
		super.onDestroy();
	}

	private GUIHandler _guiThreadHandler = null;

	private class GUIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case HANDLER_NOTIFICATION_DISMISS_CONTROLLER:

				// Clears any further queued dismiss messages, so only one playback screen is
				// started.
				_guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_DISMISS_CONTROLLER);

				Intent intent = new Intent(ctx, PlaybackViewActivity.class);

				Log.i("MusicAdViewActivity", "Starting video activity");
				MusicAdViewActivity.this.startActivity(intent);

				MusicAdViewActivity.this.finish();

				break;
			}

		}
	}

}
