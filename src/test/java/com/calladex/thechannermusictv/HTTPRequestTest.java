/*
 * Tests HTTPRequest through the HTTPLibrary singleton against the test back end. Requests are
 * built from the shared web prefix and run either synchronously, returning success, or
 * asynchronously, reporting to the listener with the caller's request ID. The tests cover
 * parameter encoding, method tunnelling, failure status, cancellation and the shared cookie store
 * that carries a session across requests.
 */
package com.calladex.thechannermusictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import server.BackEnd;

// The HTTP layer against the stand-in back end
public class HTTPRequestTest extends AppTestBase {

	/**
	 * Listener calls arrive on background threads, hence the copy-on-write list.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final HTTPRequestListener listener = new HTTPRequestListener() {
		public void onHTTPRequestFinished(int requestId, HTTPRequest request) {
			calls.add("finished " + requestId + " " + request.getResultStatus() + " " + request.getResult().trim());
		}

		public void onHTTPRequestFailed(int requestId, HTTPRequest request) {
			calls.add("failed " + requestId + " " + request.getResultStatus());
		}
	};

	/**
	 * Parameters come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last name.
	 */
	private static HTTPRequest request(String method, String page, String... params) {
		HTTPRequest request = HTTPLibrary.getInstance().createRequest();
		request.setUrl(WebSessionController.kWEBPREFIX + page);
		request.setMethod(method);
		for (int i = 0; i < params.length; i += 2) request.addParam(params[i], params[i + 1]);
		return request;
	}

	@Test
	public void getAndPostReachTheServerSynchronouslyAndAsynchronously() {
		// The ampersand and space must arrive decoded on the server, and the page echoes the query
		// back HTML-escaped as &amp;.
		HTTPRequest get = request("GET", "i-search.php", "q", "jazz & blues", "sid", "");
		assertTrue(get.executeSynchronous());
		assertEquals(200, get.getResultStatus());
		assertEquals("jazz & blues", backEnd.requests("i-search.php").get(0).params.get("q"));
		assertTrue(get.getResult().contains("Search: jazz &amp; blues"));

		// The listener receives the ID given here, 7, with status 200 and the trimmed body.
		request("GET", "setting-favs.php", "action", "add", "cid", "3").executeAsynchronous(listener, 7);
		await(() -> !calls.isEmpty());
		assertEquals("finished 7 200 KO", calls.get(0));

		// PUT and DELETE are sent like POST, with the real method named in the sf_method
		// parameter.
		for (String method : new String[] {"POST", "PUT", "DELETE"}) {
			assertTrue(request(method, "channel_action.php", "action", "play", "cid", "2").executeSynchronous());
			BackEnd.Request posted = backEnd.requests("channel_action.php").get(backEnd.requests("channel_action.php").size() - 1);
			assertEquals(method, posted.params.get("sf_method"));
			assertEquals("2", posted.params.get("cid"));
		}
	}

	@Test
	public void failuresReport404AndTheMessage() {
		HTTPRequest missing = request("GET", "no-such-page.php");
		assertFalse(missing.executeSynchronous());
		// A missing page fails with 404 and the server's text.
		assertEquals(404, missing.getResultStatus());
		assertEquals("Not found", missing.getResult().trim());

		HTTPRequest unreachable = HTTPLibrary.getInstance().createRequest();
		unreachable.setUrl("http://unreachable.example/i-index.php");
		unreachable.setMethod("POST");
		assertFalse(unreachable.executeSynchronous());
		// An unreachable host is also reported as 404, with a result text naming the host.
		assertEquals(404, unreachable.getResultStatus());
		assertTrue(unreachable.getResult(), unreachable.getResult().contains("unreachable.example"));

		request("GET", "no-such-page.php").executeAsynchronous(listener, 3);
		HTTPRequest unreachableLater = HTTPLibrary.getInstance().createRequest();
		unreachableLater.setUrl("http://unreachable.example/i-index.php");
		unreachableLater.setMethod("GET");
		unreachableLater.executeAsynchronous(listener, 4);
		// Both asynchronous failures must reach onHTTPRequestFailed with their own IDs.
		await(() -> calls.size() == 2);
		assertTrue(calls.contains("failed 3 404"));
		assertTrue(calls.stream().anyMatch(call -> call.startsWith("failed 4")));
	}

	@Test
	public void aCancelledRequestCallsNoListener() throws Exception {
		HTTPRequest cancelled = request("GET", "i-news.php");
		cancelled.executeAsynchronous(listener, 5);
		// Cancelling right after starting means no callback for ID 5; the 200 ms sleep below gives
		// a late callback time to appear.
		cancelled.cancelRequest(5);
		request("GET", "i-tips.php").executeAsynchronous(listener, 6);
		await(() -> !calls.isEmpty());
		Thread.sleep(200);
		assertEquals(1, calls.size());
		assertTrue(calls.get(0).startsWith("finished 6 200"));

		// A new GET on the same request cancels the one running, so the listener hears only the new one
		HTTPRequest again = request("GET", "i-news.php");
		again.executeAsynchronous(listener, 8);
		again.executeAsynchronous(listener, 9);
		// Cancelled requests give their connections back, more of them than the pool keeps for one host
		for (int id = 10; id < 13; id++) {
			HTTPRequest more = request("GET", "i-news.php");
			more.executeAsynchronous(listener, id);
			more.cancelRequest(id);
		}
		request("GET", "i-tips.php").executeAsynchronous(listener, 13);
		// Three calls are expected: 6 from before, 9, and 13; 9 and 13 may finish in either order,
		// so 13 is looked for in both places.
		await(() -> calls.size() == 3);
		Thread.sleep(200);
		assertEquals(1, calls.stream().filter(call -> call.startsWith("finished 9 200")).count());
		assertTrue(calls.get(1).startsWith("finished 13 200") || calls.get(2).startsWith("finished 13 200"));
	}

	@Test
	public void oneCookieStoreCarriesTheSessionToLaterRequests() {
		// The login response sets a PHPSESSID cookie in the shared store, and the next request
		// sends it, so the server links fb-7 to user demo.
		assertTrue(request("POST", "i-login.php", "username", "demo", "password", "demo123").executeSynchronous());
		assertEquals("PHPSESSID", HTTPLibrary.getInstance().cookieStore.getCookies().get(0).getName());
		HTTPRequest social = request("POST", "internal-data.php?social=1", "fb_id", "fb-7");
		assertTrue(social.executeSynchronous());
		assertEquals("OK", social.getResult().trim());
		assertEquals("fb-7", backEnd.users.get("demo").facebookId);
	}
}
