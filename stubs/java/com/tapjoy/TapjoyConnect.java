/* Stand-in for the offer SDK's connection, which can't be had: only what the app calls. It connects nowhere. */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	private static TapjoyConnect instance;

	public static TapjoyConnect getTapjoyConnectInstance(Context context) {
		if (instance == null) instance = new TapjoyConnect();
		return instance;
	}

	@Override
	public void finalize() {
	}
}
