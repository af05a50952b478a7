/*
 * Receives asynchronous HTTPRequest outcomes, tagged with the caller's requestId.
 */
package com.calladex.thechannermusictv;

public interface HTTPRequestListener {
	void onHTTPRequestFinished(int requestId, HTTPRequest request);
	void onHTTPRequestFailed(int requestId, HTTPRequest request);
}
