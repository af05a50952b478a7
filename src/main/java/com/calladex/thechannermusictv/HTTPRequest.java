/*
 * Builds and runs one HTTP call at a time on the shared client, either blocking the caller or on a
 * worker thread that reports back through HTTPRequestListener. Callers set the URL and method and
 * add parameters, then call executeSynchronous or executeAsynchronous. execute turns GET
 * parameters into an encoded query string, and sends POST, PUT and DELETE as a form-encoded POST
 * that names the real verb in an sf_method field. Results land in response, responseStatus and
 * result, which the caller reads afterward or in the callback. Starting a new call, or calling
 * cancelRequest, stops the previous worker thread and drops its listener.
 */
package com.calladex.thechannermusictv;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HTTPRequest {

	// HTTP Method
	protected String method;

	// URL
	protected String url;
	/**
	 * The request last built by execute; the worker thread copies it when created, so later
	 * rebuilds do not affect a call already running.
	 */
	protected HttpRequestBase request;

	// Http client
	protected DefaultHttpClient httpClient;

	// Http response result
	protected HttpResponse response;

	// Response status
	protected int responseStatus;

	// Http parameters
	protected List<NameValuePair> params;

	// Http response
	protected String result;

	// Thread to request data asynchronously
	private HTTPRequestThread requestThread;

	// Delegate used to notify
	private HTTPRequestListener listener;

	// Attribute to allow delegates to differentiate callbacks
	protected int requestId;

	// Constructor
	public HTTPRequest(DefaultHttpClient client) {
		this.httpClient = client;
		// Parameters accumulate across calls to execute; nothing here clears them.
		this.params = new ArrayList<NameValuePair>(2);
		this.requestThread = null;
	}

	// Set URL
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	// Set method to execute this request (GET, POST, PUT, DELETE)
	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return this.method;
	}

	// Add a parameter for the requested URL
	public void addParam(String key, String value) {
		this.params.add(new BasicNameValuePair(key, value));
	}

	// Get result of the request
	public String getResult() {
		return result;
	}

	// Get response status code
	public int getResultStatus() {
		return responseStatus;
	}

	// Synchronous request
	public boolean executeSynchronous() {
		// Blocks the calling thread until the reply is read; returns true only for status 200.
		return this.execute(null, 0, true);
	}

	// Asynchronous request
	public boolean executeAsynchronous(HTTPRequestListener listener, int requestId) {
		// Returns true as soon as the thread starts; the outcome arrives later through the
		// listener, tagged with requestId.
		return this.execute(listener, requestId, false);
	}

	// Execute request (synchronous or asynchronous)
	private boolean execute(HTTPRequestListener listener, int requestId, boolean synchronous) {
		boolean returnValue;
		try {
			// method and url must be set first: a null method throws NullPointerException here,
			// outside the caught exceptions. The comparison ignores case, so "get" works too.
			if (this.method.compareToIgnoreCase("GET") == 0) {
				// If there is a previous get request it must be canceled
				this.cancelRequest(this.requestId);

				// Process http parameters
				StringBuilder builder = new StringBuilder(this.url);
				if (this.params != null) {
					Iterator<NameValuePair> listIterator = this.params.iterator();
					if (listIterator.hasNext()) {
						NameValuePair nvp = listIterator.next();
						builder.append("?" + nvp.getName() + "=" + Uri.encode(nvp.getValue()));
						while (listIterator.hasNext()) {
							nvp = listIterator.next();
							builder.append("&" + nvp.getName() + "="
									+ Uri.encode(nvp.getValue()));
						}
					}
				}
				request = new HttpGet(builder.toString());
				if (!synchronous) {
					// The method is asynchronous so create the thread and save
					// expected delegate and requestCode
					this.createRequestThread(listener, requestId);
					returnValue = true;
				} else {
					// The method is synchronous, execute it and wait for response
					response = this.httpClient.execute(request);
					// Read result
					responseStatus = response.getStatusLine().getStatusCode();
					this.readResult();
					// Any status other than 200, such as 201 or 404, returns false while result
					// still holds the body.
					returnValue = (responseStatus == 200);
				}

			} else if (this.method.compareToIgnoreCase("POST") == 0
					|| this.method.compareToIgnoreCase("PUT") == 0
					|| this.method.compareToIgnoreCase("DELETE") == 0) {

				// If there is a previous request it must be canceled
				this.cancelRequest(this.requestId);

				// The body is always sent as POST, so the real verb travels as an sf_method form
				// field for the server to read.
				this.addParam("sf_method", this.getMethod());

				HttpPost request = new HttpPost(this.getUrl());
				// Encodes params as application/x-www-form-urlencoded in the body; the URL itself
				// gets no query string.
				request.setEntity(new UrlEncodedFormEntity(this.params));
				this.request = request;

				if (!synchronous) {
					// The method is asynchronous so create the thread and save
					// expected delegate and requestCode
					this.createRequestThread(listener, requestId);
					returnValue = true;
				} else {
					// The method is synchronous, execute it and wait for response
					response = this.httpClient.execute(request);
					// Read result
					responseStatus = response.getStatusLine().getStatusCode();
					this.readResult();
					returnValue = (responseStatus == 200);
				}
			} else
				returnValue = false;
		} catch (ClientProtocolException e) {
			// Transport and protocol failures are reported as status 404 with the exception text
			// in result, so by status alone they look the same as a server 404.
			result = e.getMessage();
			responseStatus = 404;
			returnValue = false;
		} catch (IOException e) {
			result = e.getMessage();
			responseStatus = 404;
			returnValue = false;
		}
		return returnValue;
	}

	// This method reads the result of the server
	private void readResult() throws IllegalStateException, IOException {
		// With no entity, result keeps whatever the previous call left in it.
		if (response != null) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = entity.getContent();
				this.result = convertStreamToString(inputStream);
			}
		}
	}

	// Simple String conversion for content; a failed read fails the request
	private static String convertStreamToString(InputStream is) throws IOException {
		// Decodes with the platform default charset; readLine drops each line ending and a "\n" is
		// appended, so a body "a\r\nb" becomes "a\nb\n".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// The content stream is closed on both paths, which also hands the connection back
				// to the pool.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	// Cancel current request
	public void cancelRequest(int requestId) {
		// Cancel the running thread if it was started with the specified
		// requestId
		this.listener = null;
		// The thread is cancelled only when requestId matches the id it was started with, but the
		// listener, thread reference and id are cleared in every case, so with a mismatched id
		// that thread keeps running with nobody to notify.
		if (this.requestThread != null && requestId == this.requestId) {
			this.requestThread.cancelRequest();
		}
		this.requestThread = null;
		this.requestId = 0;
	}

	// Release the listener without canceling thread
	public void endRequestForgettingListener() {
		// The worker keeps running and still writes the result fields, but onThreadEnded finds no
		// listener and calls nobody.
		this.listener = null;
		this.requestId = 0;
	}

	// Returns URL with the query params included
	public String convertHTTPRequestURLToString() {
		// Process http parameters
		Iterator<NameValuePair> listIterator = this.params.iterator();
		// Unlike execute, values are not encoded here, so (q, "a b") yields "?q=a b".
		StringBuilder builder = new StringBuilder(this.url);
		if (listIterator.hasNext()) {
			NameValuePair nvp = listIterator.next();
			builder.append("?" + nvp.getName() + "=" + nvp.getValue());
			while (listIterator.hasNext()) {
				nvp = listIterator.next();
				builder.append("&" + nvp.getName() + "=" + nvp.getValue());
			}
		}
		return builder.toString();
	}

	// Auxiliar method to create the thread for asynchronous calls
	private void createRequestThread(HTTPRequestListener listener, int requestId) {
		// A second asynchronous start cancels the first thread before the new id and listener are
		// stored.
		if (this.requestThread != null)
			this.cancelRequest(this.requestId);
		this.requestId = requestId;
		this.listener = listener;
		// The thread is built after request is set, so its constructor copies the new request.
		this.requestThread = new HTTPRequestThread(this);
		this.requestThread.start();
	}

	// Notify the listener that the request ended
	private void onThreadEnded(boolean success) {
		// Called from the worker thread, so listener callbacks arrive off the main thread.
		if (this.listener != null) {
			if (success)
				this.listener.onHTTPRequestFinished(this.requestId, this);
			else
				this.listener.onHTTPRequestFailed(this.requestId, this);
		}
	}

	// Thread that handles the request
	private class HTTPRequestThread extends Thread {

		// Request to perform
		private HTTPRequest httpRequest;
		private HttpRequestBase request;

		// Set when the request has been cancelled
		public volatile boolean endNotification;

		public HTTPRequestThread(HTTPRequest req) {
			this.httpRequest = req;
			this.request = req.request;
			this.endNotification = false;
		}

		@Override
		public void run() {
			try {
				// Execute request (HTTP 1.1: POST, GET, PUT or DELETE)
				HttpResponse response = httpRequest.httpClient.execute(this.request);

				// If the caller wanted to cancel the operation don't read the
				// result: release the connection and leave the request's fields and
				// listener to the request that follows
				if (this.endNotification) {
					// Consuming the body frees the pooled connection even though nobody reads it.
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
				} else {
					httpRequest.response = response;
					httpRequest.responseStatus = response.getStatusLine().getStatusCode();
					// Process the result from server for further processing
					httpRequest.readResult();
					// As for synchronous requests, only a 200 answer is a success
					this.httpRequest.onThreadEnded(httpRequest.responseStatus == 200);
				}
			} catch (ClientProtocolException e) {
				// A cancelled call stays silent when it fails, too.
				if (!this.endNotification)
					this.httpRequest.onThreadEnded(false);
			} catch (IOException e) {
				if (!this.endNotification)
					this.httpRequest.onThreadEnded(false);
			}
		}

		// Method to notify we want to cancel the request
		public void cancelRequest() {
			this.endNotification = true;
			// The volatile flag is what keeps a late reply from being reported; interrupt only
			// adds the thread's interrupt status.
			this.interrupt();
		}

	}

}
