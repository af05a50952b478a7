/*
 * Holds one lazily built HttpClient that every HTTPRequest shares, together with the cookie store
 * that client reads and writes. getInstance creates the client on first use, and createRequest
 * hands that same client to each new request. Cookies set by a response or by setNewCookie
 * therefore go out with every later request to a matching host. The connection manager is the
 * thread-safe pooled one, so asynchronous requests on their own threads can use the client at the
 * same time.
 */
package com.calladex.thechannermusictv;

import android.net.Uri;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

//  Singleton wrapper around a shared HttpClient and its cookie store.
public class HTTPLibrary {
	/**
	 * Null until the first getInstance call; after that it is the one shared object.
	 */
	private static HTTPLibrary instance = null;

	/**
	 * Upper bound on open pooled connections, summed over all hosts.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 10;
	/**
	 * Both timeouts are in milliseconds: 10000 gives ten seconds to open a connection and ten
	 * seconds of read silence before the call fails with an IOException.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 10000;

	private final int HTTP_PORT = 80;
	private final int HTTPS_PORT = 443;

	protected DefaultHttpClient httpClient;

	public CookieStore cookieStore;

	private HTTPLibrary() {

		// Configure HTTP parameters
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		// Sends request bodies at once instead of first waiting for a 100 Continue reply.
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		ConnManagerParams.setMaxTotalConnections(httpParams, MAX_TOTAL_CONNECTIONS);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		// Checks a pooled connection before reuse, so one the server has closed is not written to.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);

		// Register HTTP and HTTPS schemes
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), HTTPS_PORT));

		// Instantiate single HttpClient
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams,
				schReg), httpParams);

		// Set the cookie store
		cookieStore = new BasicCookieStore();

		// Tell the client to use the cookie store
		httpClient.setCookieStore(cookieStore);
	}

	// Singleton pattern
	public static HTTPLibrary getInstance() {
		if (instance == null)
			instance = new HTTPLibrary();
		return instance;
	}

	// Request class factory
	public HTTPRequest createRequest() {
		return new HTTPRequest(httpClient);
	}

	/**
	 * Adds a cookie for the host of WebSessionController.kWEBPREFIX on path "/", so it is sent
	 * with every path on that host; the store replaces an earlier cookie with the same name,
	 * domain and path.
	 */
	public void setNewCookie(String cookieName, String cookieValue) {
		BasicClientCookie theCookie = new BasicClientCookie(cookieName, cookieValue);
		theCookie.setDomain(Uri.parse(WebSessionController.kWEBPREFIX).getHost());
		theCookie.setPath("/");
		this.httpClient.getCookieStore().addCookie(theCookie);
	}
}
