package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

// J1: the application's connectivity checks
public class CallaDexApplicationTest extends AppTestBase {

	private final List<String> messages = new CopyOnWriteArrayList<>();

	@Before
	public void listen() {
		app.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what + (msg.obj != null ? " " + msg.obj : ""));
			}
		});
	}

	@Test
	public void aConnectivityBroadcastProbesTheServerAndReportsSuccessOnlyAfterUnknown() {
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> !messages.isEmpty());
		assertEquals("33", messages.get(0));

		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> !app.callaDexConnectionUnknown && app.callaDexConnectionAvailability);
		advance(500);
		assertEquals(1, messages.size());
	}

	@Test
	public void aFailedProbeReportsCouldNotConnect() {
		WebSessionController.kSOCKETNAME = "unreachable.example";
		connectivityBroadcast(ConnectivityManager.TYPE_WIFI);
		await(() -> !messages.isEmpty());
		assertEquals("32 " + app.getString(R.string.couldNotConnect), messages.get(0));
	}

	@Test
	public void onMobileTheRouteRequestDecides() {
		connectivityBroadcast(ConnectivityManager.TYPE_MOBILE);
		await(() -> !messages.isEmpty());
		assertEquals("32 " + app.getString(R.string.couldNotConnect), messages.get(0));
	}

	@Test
	public void aNoConnectivityBroadcastReportsNoInternetAtOnce() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		advance(0);
		assertEquals("32 " + app.getString(R.string.NoInternetNow), messages.get(0));
	}
}
