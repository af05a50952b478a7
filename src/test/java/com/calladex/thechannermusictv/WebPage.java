/*
 * Pages come from loadedIn, dataIn or get, which read what the Robolectric shadow of the web view
 * recorded or fetch over HTTP. Each instance keeps one address and its raw HTML, and is read with
 * regular expressions rather than parsed. request is the one network path, used by get and submit.
 * It sends the CookieManager's cookies for the address and stores every Set-Cookie it gets back,
 * so a session begun on one page carries on to the next. run turns script text into reflective
 * calls on the view's registered JavaScript interfaces, and click and runScript both go through
 * it. Every failure ends as an AssertionError that names the address.
 */
package com.calladex.thechannermusictv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowWebView;

/**
 * Does a web view's part, which Robolectric leaves out: fetches a page with the web view's cookies
 * and keeps the ones it sets, runs the JavaScript-interface calls of its script, follows its links
 * and submits its form.
 */
final class WebPage {
	/**
	 * Matches obj.method('a','b') only when every argument is a single-quoted string, with
	 * backslash escapes allowed; group 3 is the raw argument list, so a call with any other
	 * argument is never matched.
	 */
	private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\(((?:\\s*'(?:[^'\\\\]|\\\\.)*'\\s*,?)*)\\)");
	private static final Pattern ARG = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'");
	private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]*)\"");
	/**
	 * Without the (?s) flag, . stops at a line break, so the form from its opening tag to </form>
	 * must sit on one line, with action before method exactly as written here.
	 */
	private static final Pattern FORM = Pattern.compile("<form action=\"([^\"]*)\" method=\"(\\w+)\">(.*?)</form>");
	/**
	 * Attributes must come as type, name, value; group 4 is set when the tag goes on with "
	 * checked", as in checked="checked".
	 */
	private static final Pattern INPUT = Pattern.compile("<input type=\"(\\w+)\" name=\"(\\w+)\" value=\"([^\"]*)\"( checked)?");

	final String url;
	final String html;

	WebPage(String url, String html) {
		this.url = url;
		this.html = html;
	}

	/** The page that the web view was last told to load. */
	static WebPage loadedIn(WebView view) {
		// Robolectric renders nothing, so the last loaded address is fetched again over HTTP.
		return get(shadowOf(view).getLastLoadedUrl());
	}

	/** The data that the web view was last given, at its base URL. */
	static WebPage dataIn(WebView view) {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
		return new WebPage(data.baseUrl, data.data);
	}

	static WebPage get(String url) {
		return request(url, null);
	}

	private static WebPage request(String url, String form) {
		try {
			// The cookie lookup and the stored cookies use the unescaped address, and only the
			// connection gets the escaped one.
			HttpURLConnection connection = (HttpURLConnection) new URL(escape(url)).openConnection();
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) connection.setRequestProperty("Cookie", cookie);
			if (form != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes(UTF_8));
				}
			}
			// getHeaderFields makes the request, sending any form body written above. The status
			// line comes with a null key, which equalsIgnoreCase rejects.
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
				if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
					for (String set : header.getValue()) CookieManager.getInstance().setCookie(url, set);
			// Any status other than 200 is read from the error stream, so a 404 body still becomes
			// a page.
			try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
				return new WebPage(url, new String(in.readAllBytes(), UTF_8));
			}
		} catch (Exception e) {
			throw new AssertionError("Could not fetch " + url, e);
		}
	}

	/** The text that the page shows. */
	String text() {
		// Script and title contents go first, then each tag becomes a space so that words do not
		// join. Entities are decoded last so that &lt; is never taken for a tag: "<p>A</p><p>B
		// &amp; C</p>" gives "A B & C".
		return unescape(html.replaceAll("(?s)<script>.*?</script>|<title>.*?</title>", "").replaceAll("<[^>]+>", " "))
				.replaceAll("\\s+", " ").trim();
	}

	/** The content of the element with that id. */
	String element(String id) {
		// The id goes into the pattern as regex text, and the match ends at the next '<':
		// id="new_password">abc</b> gives "abc".
		Matcher m = Pattern.compile("id=\"" + id + "\">(.*?)<").matcher(html);
		if (!m.find()) throw new AssertionError("No element " + id + " in " + url);
		return m.group(1);
	}

	/** The first link whose address contains the text, resolved against the page. */
	String link(String containing) {
		Matcher m = LINK.matcher(html);
		while (m.find()) {
			// Attribute values arrive entity-escaped (&amp; between parameters), so they are
			// decoded before the containment test.
			String href = unescape(m.group(1));
			if (href.contains(containing)) return resolve(href);
		}
		throw new AssertionError("No link with " + containing + " in " + url + ": " + html);
	}

	/** Follows a link as the web view does: a javascript: link runs, others go to the view's client. */
	boolean click(WebView view, String containing) {
		String href = link(containing);
		// A javascript: address never reaches the client.
		if (href.startsWith("javascript:")) {
			run(view, href.substring("javascript:".length()));
			return true;
		}
		// Whatever the client's shouldOverrideUrlLoading answers is returned as it stands.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, href);
	}

	/** Runs the page's script: each call of a JavaScript interface that the view has. */
	WebPage runScript(WebView view) {
		Matcher m = Pattern.compile("(?s)<script>(.*?)</script>").matcher(html);
		while (m.find()) run(view, m.group(1));
		return this;
	}

	/** The address that the page's GET form goes to, its fields filled with the names and values given. */
	String formUrl(String... namesAndValues) {
		return form(namesAndValues)[0] + "?" + form(namesAndValues)[1];
	}

	/** Posts the page's form, its fields filled with the names and values given. */
	WebPage submit(String... namesAndValues) {
		String[] form = form(namesAndValues);
		// setDoOutput makes HttpURLConnection post, whatever the form's method attribute says.
		return request(form[0], form[1]);
	}

	private String[] form(String... namesAndValues) {
		Matcher form = FORM.matcher(html);
		if (!form.find()) throw new AssertionError("No form in " + url);
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher input = INPUT.matcher(form.group(3));
		// As in a browser, a checkbox counts only when it is checked; text, password and hidden
		// inputs always count.
		while (input.find())
			if (!input.group(1).equals("checkbox") || input.group(4) != null) fields.put(input.group(2), unescape(input.group(3)));
		// Arguments must come in name, value pairs, and a lone trailing name throws
		// ArrayIndexOutOfBoundsException. Given names replace page values in place, and new names
		// are added at the end.
		for (int i = 0; i < namesAndValues.length; i += 2) fields.put(namesAndValues[i], namesAndValues[i + 1]);
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> field : fields.entrySet())
			pairs.add(field.getKey() + "=" + URLEncoder.encode(field.getValue(), UTF_8));
		return new String[] {resolve(unescape(form.group(1))), String.join("&", pairs)};
	}

	/** Runs a script's calls of the view's JavaScript interfaces, as the web view does with a javascript: address. */
	static void run(WebView view, String script) {
		Matcher call = CALL.matcher(script);
		while (call.find()) {
			// A call on an object the view has not registered, such as window.alert, is skipped.
			Object target = shadowOf(view).getJavascriptInterface(call.group(1));
			if (target == null) continue;
			List<String> args = new ArrayList<>();
			Matcher arg = ARG.matcher(call.group(3));
			while (arg.find()) args.add(arg.group(1).replaceAll("\\\\(.)", "$1"));
			try {
				// Every declared method with that name and argument count is called with String
				// arguments; inherited methods are not looked at. setAccessible lets a non-public
				// interface class be called.
				for (Method method : target.getClass().getDeclaredMethods())
					if (method.getName().equals(call.group(2)) && method.getParameterCount() == args.size()) {
						method.setAccessible(true);
						method.invoke(target, args.toArray());
					}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(call.group(), e);
			}
		}
	}

	private String resolve(String href) {
		return href.matches("^[a-z]+:.*") ? href : URI.create(escape(url)).resolve(escape(href)).toString();
	}

	// Escapes what a browser escapes in an address before it asks for it
	private static String escape(String url) {
		StringBuilder out = new StringBuilder();
		// Java bytes are signed, so every UTF-8 byte of a non-ASCII character is at or below ' '
		// and gets percent-encoded: é gives %C3%A9. '%' is kept, so an address that is already
		// escaped passes unchanged.
		for (byte b : url.getBytes(UTF_8))
			out.append(b <= ' ' || b == '"' || b == '<' || b == '>' || b == '|' ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
		return out.toString();
	}

	private static String unescape(String html) {
		// &amp; goes last so that "&amp;lt;" gives "&lt;" and not "<".
		return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
