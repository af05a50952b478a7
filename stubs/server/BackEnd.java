/*
 * Stand-in for the app's web back end, which can't be had. It answers only the pages that the app
 * calls or reacts to, over a small data file of users and channels (backend-data.txt), and keeps
 * sessions, favourites, comments, settings and what the app reports in memory.
 * Run alone with `java stubs/server/BackEnd.java`; the tests start it in-process. It listens on the
 * loopback address, port 80, as the app's prefix names no port.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class BackEnd {
	static final String DATA = System.getProperty("backend.data", "stubs/server/backend-data.txt");

	public static class User {
		public int id;
		public String name, password, email, role;
		public int ads;
		public boolean remember, random;
		public String facebookId = "", twitterUser = "", twitterPass = "";
		public final Set<Integer> favourites = new LinkedHashSet<>();
	}

	public static class Channel {
		public int id, rank;
		public String name, url, country, language, category;
		public List<String> tags;
		public String state = ""; // as last checked: G good, NT not transmitting; empty when never checked
		public final List<String[]> comments = new ArrayList<>(); // author, text
	}

	/** A request as the back end received it: its page and its parameters. */
	public static class Request {
		public final String page;
		public final Map<String, String> params;

		Request(String page, Map<String, String> params) {
			this.page = page;
			this.params = params;
		}
	}

	private static BackEnd running;
	private final SecureRandom random = new SecureRandom();
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<Integer, Channel> channels = new TreeMap<>();
	public final Map<String, User> sessions = new HashMap<>();
	public final List<Request> requests = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Back end listening on port 80 of " + InetAddress.getLoopbackAddress().getHostName());
	}

	/** Starts the back end once and gives it back with its data reloaded and no sessions. */
	public static synchronized BackEnd start() throws IOException {
		if (running == null) {
			BackEnd backEnd = new BackEnd();
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.createContext("/", backEnd::handle);
			server.start();
			running = backEnd;
		}
		running.load();
		return running;
	}

	synchronized void load() throws IOException {
		users.clear();
		channels.clear();
		sessions.clear();
		requests.clear();
		for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("user")) {
				User u = new User();
				u.id = Integer.parseInt(f[1]);
				u.name = f[2];
				u.password = f[3];
				u.email = f[4];
				u.ads = Integer.parseInt(f[5]);
				u.role = f[6];
				for (String cid : f[7].split(","))
					if (!cid.isEmpty()) u.favourites.add(Integer.parseInt(cid));
				users.put(u.name, u);
			} else if (f[0].equals("channel")) {
				Channel c = new Channel();
				c.id = Integer.parseInt(f[1]);
				c.name = f[2];
				c.url = f[3];
				c.country = f[4];
				c.language = f[5];
				c.category = f[6];
				c.tags = List.of(f[7].split(","));
				c.rank = Integer.parseInt(f[8]);
				channels.put(c.id, c);
			}
		}
	}

	/** The requests received for a page, oldest first. */
	public synchronized List<Request> requests(String page) {
		return requests.stream().filter(r -> r.page.equals(page)).collect(Collectors.toList());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> p = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), p);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		String body;
		synchronized (this) {
			requests.add(new Request(page, p));
			User user = sessions.get(p.getOrDefault("sid", ""));
			if (user == null && cookies != null)
				for (String c : cookies.split(";\\s*"))
					if (c.startsWith("PHPSESSID=")) user = sessions.get(c.substring(10));
			body = answer(page, p, user, base, exchange);
		}
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private String answer(String page, Map<String, String> p, User user, String base, HttpExchange exchange) {
		String sid = sidOf(user);
		switch (page) {
			case "i-index.php":
				return html("Sign in", "<h1>Music TV</h1><form action=\"i-login.php\" method=\"post\">"
						+ input("text", "username", p.getOrDefault("user", "")) + input("password", "password", "")
						+ "<label>" + input("checkbox", "remember", "1") + "Remember me</label>"
						+ "<input type=\"submit\" value=\"Sign in\"></form>"
						+ link("i-signup.php", "Sign up") + link("i-forgot_pswd.php", "Forgot your password?")
						+ link("i-legal.php", "Terms of use"));
			case "i-login.php": {
				User u = users.get(p.getOrDefault("username", ""));
				String time = Long.toString(System.currentTimeMillis() / 1000);
				if (u == null || !u.password.equals(p.get("password")))
					return html("Sign in", "<p>Wrong user name or password.</p>"
							+ script(call("login", "AndroidGetElementById", "login_response",
									String.join("|", "KO", time, "", p.getOrDefault("username", ""), "", "0", "", "", "0")))
							+ link("i-index.php", "Try again"));
				String newSid = token();
				sessions.put(newSid, u);
				exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + newSid + "; path=/");
				String remember = p.getOrDefault("remember", "0").matches("[12]") ? "1" : "0";
				return html("Welcome", "<p>Welcome, " + esc(u.name) + "!</p>"
						+ script(call("login", "AndroidGetElementById", "login_response", String.join("|", "OK", time,
								newSid, u.name, u.email, remember, Integer.toString(u.id), u.password, Integer.toString(u.ads)))));
			}
			case "i-signup.php":
				return signupForm("");
			case "i-submitsignup.php": {
				String name = p.getOrDefault("username", "").trim();
				if (name.isEmpty() || p.getOrDefault("password", "").isEmpty())
					return signupForm("A user name and a password are needed.");
				if (users.containsKey(name))
					return signupForm("That user name is taken.");
				User u = new User();
				u.id = users.values().stream().mapToInt(x -> x.id).max().orElse(0) + 1;
				u.name = name;
				u.password = p.get("password");
				u.email = p.getOrDefault("email", "");
				u.role = "user";
				users.put(name, u);
				return html("Account created", "<p>Your account is ready.</p>"
						+ link("i-index.php?user=" + enc(name), "Sign in"));
			}
			case "i-forgot_pswd.php":
				return forgotForm("");
			case "request_reset_password.php": {
				String who = p.getOrDefault("email", "");
				User u = users.values().stream().filter(x -> x.email.equalsIgnoreCase(who) || x.name.equals(who))
						.findFirst().orElse(null);
				if (u == null) return forgotForm("No user has that e-mail address.");
				u.password = token().substring(0, 8);
				return html("Password reset", "<p>Your new password is <b id=\"new_password\">" + u.password + "</b>.</p>"
						+ link("i-index.php?user=" + enc(u.name), "Sign in"));
			}
			case "i-legal.php":
				return html("Terms of use", "<p>The channels belong to their owners. Be kind in your comments.</p>");
			case "internal-data.php":
				if (p.containsKey("social")) {
					if (user == null) return "KO";
					user.facebookId = p.getOrDefault("fb_id", "");
					user.twitterUser = p.getOrDefault("twitter_user", "");
					user.twitterPass = p.getOrDefault("twitter_pass", "");
					return "OK";
				}
				if (!p.containsKey("zapping")) return null;
				StringBuilder zapping = new StringBuilder(call("zapping", "setNumberZapping", Integer.toString(channels.size())));
				for (Channel c : channels.values())
					zapping.append(';').append(call("zapping", "setZappingChannels", Integer.toString(c.id), c.url,
							"i-channel_small.php?cid=" + c.id, "i-channel.php?cid=" + c.id, c.name, isFav(user, c) ? "1" : "0"));
				return html("Zapping", script(zapping.toString()));
			case "setting-favs.php": {
				Channel c = channel(p);
				if (user == null || c == null) return "KO";
				if ("add".equals(p.get("action"))) user.favourites.add(c.id);
				else user.favourites.remove(c.id);
				return "OK";
			}
			case "i-favs_small.php":
				return list("My favourites", filter(c -> isFav(user, c), byName()), user, base);
			case "i-filter.php":
				return filterPage(p, user, base);
			case "i-search.php": {
				String q = p.getOrDefault("q", "").toLowerCase();
				String form = "<form action=\"i-search.php\" method=\"get\">" + input("hidden", "sid", sid)
						+ input("text", "q", p.getOrDefault("q", "")) + "<input type=\"submit\" value=\"Search\"></form>";
				if (q.isEmpty()) return html("Search", form);
				return list("Search: " + p.get("q"), filter(c -> (c.name + " " + c.category + " " + c.country + " "
						+ c.language + " " + c.tags).toLowerCase().contains(q), byName()), user, base).replace("<body>", "<body>" + form);
			}
			case "i-premium.php":
				return list("Top TV", filter(c -> c.rank > 0, Comparator.comparingInt((Channel c) -> -c.rank)), user, base);
			case "i-tags.php": {
				StringBuilder tags = new StringBuilder();
				for (String tag : new TreeSet<>(channels.values().stream().flatMap(c -> c.tags.stream()).collect(Collectors.toList())))
					tags.append(link("show_list.php?url=i-filter.php?tag=" + enc(tag), tag));
				return html("Tags", tags.toString());
			}
			case "i-channel_small.php":
			case "i-channel.php": {
				Channel c = channel(p);
				if (c == null) return null;
				boolean large = page.equals("i-channel.php");
				StringBuilder info = new StringBuilder("<h1>" + esc(c.name) + "</h1><p>" + esc(c.category) + " · "
						+ esc(c.country) + " · " + esc(c.language) + "</p>");
				if (large) {
					info.append(playLink(c, user, "Play"));
					for (String[] comment : c.comments) info.append("<p>").append(esc(comment[0])).append(": ").append(esc(comment[1])).append("</p>");
					Channel next = channels.values().stream().filter(x -> x.id > c.id).findFirst().orElse(null);
					if (next != null) info.append(link("i-channel.php?cid=" + next.id, "Next: " + next.name));
					info.append(link("http://www.example.org/", "The channel's web site"))
							.append(link("contactform.php?type=channel&cid=" + c.id, "Report this channel"));
				} else {
					info.append(link("show_info.php?cid=" + c.id, "More information"));
				}
				info.append(link("i-post_comment.php?sid=" + sid + "&large=1&cid=" + c.id, "Comments (" + c.comments.size() + ")"))
						.append(link("show_url.php?url=" + base + "i-legal.php", "Terms of use"));
				return html(c.name, info.toString());
			}
			case "i-post_comment.php": {
				Channel c = channel(p);
				if (c == null) return null;
				StringBuilder comments = new StringBuilder();
				for (String[] comment : c.comments)
					comments.append("<p>").append(link("client-open-profile.php?user=" + enc(comment[0]), comment[0]))
							.append(": ").append(esc(comment[1])).append("</p>");
				return html("Comments on " + c.name, comments + "<form action=\"social-comment.php\" method=\"get\">"
						+ input("hidden", "sid", sid) + input("hidden", "cid", Integer.toString(c.id)) + input("text", "comment", "")
						+ "<input type=\"submit\" value=\"Post\"></form>"
						+ link("contactform.php?type=comment&cid=" + c.id, "Report a comment"));
			}
			case "social-comment.php": {
				Channel c = channel(p);
				if (user == null || c == null || p.getOrDefault("comment", "").isEmpty()) return "KO";
				c.comments.add(new String[] {user.name, p.get("comment")});
				return "OK";
			}
			case "channel_state.php": {
				Channel c = channel(p);
				if (c == null) return "KO";
				c.state = "1".equals(p.get("state")) ? "G" : "NT";
				return "OK";
			}
			case "monitor.php": {
				List<Channel> asked = filter(c -> c.state.equals(p.get("state")), byName());
				StringBuilder monitor = new StringBuilder(call("zapping", "setNumberZapping", Integer.toString(asked.size())));
				for (Channel c : asked)
					monitor.append(';').append(call("zapping", "setMonitorChannels", Integer.toString(c.id), c.url, c.name, c.state));
				return html("Monitor", script(monitor.toString()));
			}
			case "logout.php":
				sessions.remove(p.getOrDefault("sid", ""));
				return "OK";
			case "channel_action.php":
			case "set-location.php":
			case "upload-error.php":
			case "upload-playback-success.php":
				return "OK";
			case "i-profile.php":
				if (user == null) return html("Profile", "<p>Please sign in.</p>");
				return html("Profile", "<form action=\"profile_changes.php\" method=\"post\">" + input("hidden", "sid", sid)
						+ input("text", "email", user.email) + input("password", "password", "")
						+ "<label>" + checkbox("remember", user.remember) + "Remember me</label>"
						+ "<label>" + checkbox("random", user.random) + "Random channel</label>"
						+ "<input type=\"submit\" value=\"Save\"></form>"
						+ script(call("profile", "twitterStatus", user.twitterUser, user.twitterPass) + ";"
								+ call("profile", "fbStatus", user.facebookId)));
			case "profile_changes.php":
				if (user == null) return html("Profile", "<p>Please sign in.</p>");
				user.email = p.getOrDefault("email", user.email);
				if (!p.getOrDefault("password", "").isEmpty()) user.password = p.get("password");
				user.remember = "1".equals(p.get("remember"));
				user.random = "1".equals(p.get("random"));
				return html("Profile", "<p>Your settings are saved.</p>" + script(call("profile", "profileResponse", "save",
						user.name, user.email, user.remember ? "1" : "0", user.random ? "1" : "0", user.password)));
			case "i-tips.php":
				return html("Help", "<p>Tap the screen for the menu. Hold a channel's star to keep it in your favourites.</p>");
			case "i-news.php":
				return html("News", channels.values().stream().sorted(Comparator.comparingInt((Channel c) -> -c.id)).limit(3)
						.map(c -> "<p>New: " + esc(c.name) + "</p>").collect(Collectors.joining()));
			case "i-contact.php": {
				// The type comes as type=<type>, or as <type>=1 from the channel info screen
				String type = p.getOrDefault("type", p.containsKey("channel") ? "channel" : p.containsKey("comment") ? "comment" : "");
				return html("Contact", (p.containsKey("cid") ? "<p>About channel " + esc(p.get("cid")) + " (" + esc(type) + ")</p>" : "")
						+ "<form action=\"i-contact.php\" method=\"post\">" + input("hidden", "sid", sid)
						+ input("text", "message", "") + "<input type=\"submit\" value=\"Send\"></form>");
			}
			case "i-share.php":
				return html("Share", link("i-sms.php", "By SMS") + link("i-mail.php", "By e-mail")
						+ link("i-share_fb.php", "On Facebook") + link("i-share_tw.php", "On Twitter"));
			case "i-share_fb.php":
			case "i-share_tw.php":
				return html("Share", "<p>Tell your friends about music TV.</p>");
			case "i-music_ad.php":
				return html("Music", "<p>Music TV for " + esc(p.getOrDefault("platform", "")) + "</p>"
						+ link("market://details?id=com.calladex.thechannermusictv", "Rate the app"));
			default:
				return null;
		}
	}

	private String filterPage(Map<String, String> p, User user, String base) {
		boolean admin = user != null && user.role.equals("admin");
		if (p.containsKey("tag"))
			return list("Tag: " + p.get("tag"), filter(c -> c.tags.contains(p.get("tag")), byName()), user, base);
		if (p.containsKey("az")) return list("A-Z", filter(c -> true, byName()), user, base);
		if (p.containsKey("toptv")) return list("Top TV", filter(c -> true, Comparator.comparingInt((Channel c) -> -c.rank)), user, base);
		if (p.containsKey("favs")) return list("Favourites", filter(c -> isFav(user, c), byName()), user, base);
		if (p.containsKey("country")) return list("By country", filter(c -> true, by(c -> c.country)), user, base);
		if (p.containsKey("category")) return list("By category", filter(c -> true, by(c -> c.category)), user, base);
		if (p.containsKey("admin_new")) return list("New", filter(c -> admin && c.state.isEmpty(), byName()), user, base);
		if (p.containsKey("admin_error")) return list("Errors", filter(c -> admin && c.state.equals("NT"), byName()), user, base);
		if (p.containsKey("admin_inactive")) return list("Inactive", filter(c -> admin && c.url.isEmpty(), byName()), user, base);
		return list("By language", filter(c -> true, by(c -> c.language)), user, base);
	}

	private List<Channel> filter(Predicate<Channel> which, Comparator<Channel> order) {
		return channels.values().stream().filter(which).sorted(order).collect(Collectors.toList());
	}

	private static Comparator<Channel> byName() {
		return Comparator.comparing(c -> c.name);
	}

	private static Comparator<Channel> by(java.util.function.Function<Channel, String> group) {
		return Comparator.comparing(group).thenComparing(c -> c.name);
	}

	private String list(String title, List<Channel> list, User user, String base) {
		StringBuilder rows = new StringBuilder("<ul>");
		for (Channel c : list)
			rows.append("<li>").append(playLink(c, user, c.name)).append(' ')
					.append(link("javascript:" + call("player", "ShowChannelInfo", base + "i-channel.php?cid=" + c.id), "info")).append("</li>");
		rows.append("</ul><div id=\"role_permission\">")
				.append(user != null && user.role.equals("admin") ? "OK" : "KO").append("</div>");
		return html(title, rows.toString());
	}

	private String playLink(Channel c, User user, String text) {
		return link("javascript:" + call("player", "PlayChannelAndroid", c.url, Integer.toString(c.id),
				"i-channel_small.php?cid=" + c.id, "i-channel.php?cid=" + c.id, c.name, isFav(user, c) ? "1" : "0"), text);
	}

	private static boolean isFav(User user, Channel c) {
		return user != null && user.favourites.contains(c.id);
	}

	private Channel channel(Map<String, String> p) {
		try {
			return channels.get(Integer.parseInt(p.getOrDefault("cid", "")));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private String sidOf(User user) {
		return sessions.entrySet().stream().filter(e -> e.getValue() == user).map(Map.Entry::getKey).findFirst().orElse("");
	}

	private String token() {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 16; i++) token.append(Integer.toHexString(random.nextInt(16)));
		return token.toString();
	}

	private static String signupForm(String note) {
		return html("Sign up", "<p>" + esc(note) + "</p><form action=\"i-submitsignup.php\" method=\"post\">"
				+ input("text", "username", "") + input("text", "email", "") + input("password", "password", "")
				+ "<input type=\"submit\" value=\"Sign up\"></form>" + link("i-legal.php", "Terms of use"));
	}

	private static String forgotForm(String note) {
		return html("Forgotten password", "<p>" + esc(note) + "</p><form action=\"request_reset_password.php\" method=\"post\">"
				+ input("text", "email", "") + "<input type=\"submit\" value=\"Reset\"></form>");
	}

	private static String html(String title, String body) {
		return "<html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
	}

	private static String input(String type, String name, String value) {
		return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
	}

	private static String checkbox(String name, boolean checked) {
		return "<input type=\"checkbox\" name=\"" + name + "\" value=\"1\"" + (checked ? " checked=\"checked\">" : ">");
	}

	private static String link(String href, String text) {
		return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a> ";
	}

	private static String script(String calls) {
		return "<script>" + calls + ";</script>";
	}

	/** A call of one of the app's JavaScript interfaces, with string arguments. */
	private static String call(String object, String method, String... args) {
		return object + "." + method + "(" + java.util.Arrays.stream(args)
				.map(a -> "'" + (a == null ? "" : a).replace("\\", "\\\\").replace("'", "\\'") + "'")
				.collect(Collectors.joining(",")) + ")";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String enc(String s) {
		return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
