// Stand-in for the sign-in and status services of Sina Weibo, Tencent Weibo, Facebook and Twitter, written for this project's tests.
package xpsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One server on 127.0.0.1 answering what the app's share code calls through the SDK stand-ins
 * (stubs/sdk) and twitter4j. Only the JDK is used.
 * <pre>
 * GET  /sina/oauth2/authorize?client_id&amp;redirect_uri      302 to redirect_uri#access_token&amp;expires_in
 * POST /sina/2/statuses/update.json  access_token, status     {"id","text"}
 * GET  /tencent/oauth2/authorize?client_id&amp;redirect_uri   302 to redirect_uri#access_token&amp;expires_in&amp;openid&amp;openkey
 * POST /tencent/api/t/add  oauth_consumer_key, access_token, openid, content   {"ret":0,"data":{"id"}}
 * GET  /facebook/dialog/oauth?client_id&amp;redirect_uri      302 to redirect_uri#access_token&amp;expires_in
 * POST /facebook/restserver.php  method=stream.publish, attachment, access_token   {"id"}
 * POST /twitter/oauth/request_token  OAuth: consumer key; oauth_callback   oauth_token&amp;oauth_token_secret
 * GET  /twitter/oauth/authorize?oauth_token                302 to the callback?oauth_token&amp;oauth_verifier
 * POST /twitter/oauth/access_token   OAuth: request token; oauth_verifier   oauth_token&amp;oauth_token_secret&amp;user_id
 * POST /twitter/1.1/statuses/update.json  OAuth: access token; status   {"id","text"}
 * </pre>
 * The apps it knows are the networks' appkey attributes in the app's share config (xps_share.xml);
 * an unknown client is refused. A status is accepted only with a token this server issued to that
 * network's app, and refused while setRefusing(true) holds; refusals use each network's error form.
 * Accepted statuses are kept: statuses(network).
 */
public class SignInServer {
	private final HttpServer server;
	private final String base;
	private final Map<String, String> appKeys = new HashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, String> callbacks = new ConcurrentHashMap<>();
	private final Map<String, List<String>> statuses = new ConcurrentHashMap<>();
	private volatile boolean refusing;
	private int serial;

	private SignInServer(int port, File shareConfig) throws Exception {
		NodeList nets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(shareConfig).getDocumentElement().getChildNodes();
		for (int i = 0; i < nets.getLength(); i++)
			if (nets.item(i) instanceof Element && ((Element) nets.item(i)).hasAttribute("appkey"))
				appKeys.put(nets.item(i).getNodeName(), ((Element) nets.item(i)).getAttribute("appkey"));
		base = "http://127.0.0.1:" + port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on 127.0.0.1:port knowing the apps of shareConfig (the app's res/xml/xps_share.xml). */
	public static SignInServer start(int port, File shareConfig) {
		try {
			return new SignInServer(port, shareConfig);
		} catch (Exception e) {
			throw new IllegalStateException("SignInServer cannot start on port " + port, e);
		}
	}

	/** Statuses accepted for a network ("sinaweibo", "tencentweibo", "facebook", "twitter"). */
	public List<String> statuses(String network) {
		return new ArrayList<>(statuses.getOrDefault(network, List.of()));
	}

	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String p = ex.getRequestURI().getPath();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			// Only the oauth_* pairs of the Authorization header are read, and oauth_signature is
			// never verified. Twitter, by contrast, rejects requests whose signature does not
			// match the consumer and token secrets.
			q.putAll(oauthHeader(ex.getRequestHeaders().getFirst("Authorization")));
			if (p.equals("/sina/oauth2/authorize"))
				authorize(ex, "sinaweibo", q);
			else if (p.equals("/tencent/oauth2/authorize"))
				authorize(ex, "tencentweibo", q);
			else if (p.equals("/facebook/dialog/oauth"))
				authorize(ex, "facebook", q);
			else if (p.equals("/sina/2/statuses/update.json"))
				status(ex, "sinaweibo", q.get("access_token"), q.get("status"), "{\"error_code\":21301,\"error\":\"auth failed\"}",
					"{\"error_code\":20019,\"error\":\"status refused by the service\"}");
			else if (p.equals("/tencent/api/t/add"))
				status(ex, "tencentweibo", q.get("access_token"), q.get("content"), "{\"ret\":3,\"errcode\":37,\"msg\":\"access token invalid\"}",
					"{\"ret\":4,\"errcode\":13,\"msg\":\"status refused by the service\"}");
			else if (p.equals("/facebook/restserver.php"))
				status(ex, "facebook", q.get("access_token"), q.get("attachment"), "{\"error_code\":190,\"error_msg\":\"Invalid OAuth access token\"}",
					"{\"error_code\":368,\"error_msg\":\"status refused by the service\"}");
			else if (p.equals("/twitter/oauth/request_token"))
				twitterToken(ex, q, q.get("oauth_callback"));
			else if (p.equals("/twitter/oauth/authorize")) {
				// The verifier sent back is "v" followed by the request token. Twitter issues a
				// verifier that is not derived from the token.
				String cb = callbacks.remove(String.valueOf(q.get("oauth_token")));
				if (cb == null)
					answer(ex, 401, "text/plain", "unknown request token");
				else
					redirect(ex, cb + (cb.indexOf('?') < 0 ? "?" : "&") + "oauth_token=" + q.get("oauth_token") + "&oauth_verifier=v" + q.get("oauth_token"));
			} else if (p.equals("/twitter/oauth/access_token")) {
				String rt = String.valueOf(q.get("oauth_token"));
				twitterToken(ex, q, ("v" + rt).equals(q.get("oauth_verifier")) && "twitter-request".equals(tokens.remove(rt)) ? "" : null);
			} else if (p.equals("/twitter/1.1/statuses/update.json"))
				status(ex, "twitter", appKeys.get("twitter").equals(q.get("oauth_consumer_key")) ? q.get("oauth_token") : null, q.get("status"),
					"{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}",
					"{\"errors\":[{\"code\":226,\"message\":\"status refused by the service\"}]}");
			else
				answer(ex, 404, "text/plain", "not found");
		} catch (Exception e) {
			answer(ex, 500, "text/plain", "server error: " + e);
		} finally {
			ex.close();
		}
	}

	/** Issues a token to a known client and sends the browser to its redirect with it in the fragment. */
	private void authorize(HttpExchange ex, String network, Map<String, String> q) throws IOException {
		String redirect = q.get("redirect_uri");
		// Any redirect_uri is accepted here. Facebook, unlike this stub, only redirects to a URI
		// registered for the app.
		if (redirect == null || !appKeys.containsKey(network) || !appKeys.get(network).equals(q.get("client_id"))) {
			answer(ex, 400, "text/plain", "unknown client_id or no redirect_uri");
			return;
		}
		// The token is issued and the browser redirected at once, with no sign-in page as the real
		// services show. expires_in is sent, but the token never expires here.
		String token = issue(network);
		redirect(ex, redirect + "#access_token=" + token + "&expires_in=3600" + (network.equals("tencentweibo") ? "&openid=o" + token + "&openkey=k" + token : ""));
	}

	/** OAuth 1.0a token endpoints: a request token (with a callback) or an access token (callback ""). */
	private void twitterToken(HttpExchange ex, Map<String, String> oauth, String callback) throws IOException {
		if (callback == null || !appKeys.get("twitter").equals(oauth.get("oauth_consumer_key"))) {
			answer(ex, 401, "text/plain", "consumer key or token refused");
			return;
		}
		String token = issue(callback.isEmpty() ? "twitter" : "twitter-request");
		if (!callback.isEmpty())
			callbacks.put(token, callback);
		answer(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s" + token
			+ (callback.isEmpty() ? "&user_id=" + serial + "&screen_name=reader" : "&oauth_callback_confirmed=true"));
	}

	private void status(HttpExchange ex, String network, String token, String text, String badToken, String refused) throws IOException {
		if (token == null || !network.equals(tokens.get(token)))
			answer(ex, 401, "application/json", badToken);
		else if (refusing || text == null)
			answer(ex, 400, "application/json", refused);
		else {
			statuses.computeIfAbsent(network, k -> Collections.synchronizedList(new ArrayList<>())).add(text);
			int id = statuses.get(network).size();
			// Twitter gets only id and text in this answer, while the real statuses/update returns
			// the full tweet object.
			answer(ex, 200, "application/json", network.equals("tencentweibo") ? "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + id + "\"}}"
				: "{\"id\":" + id + ",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		}
	}

	private synchronized String issue(String network) {
		String token = network.replace("-", "") + (++serial) + Long.toHexString(System.nanoTime());
		tokens.put(token, network);
		return token;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** The oauth_* values of an "Authorization: OAuth k="v", ..." header. */
	private static Map<String, String> oauthHeader(String h) {
		Map<String, String> m = new HashMap<>();
		Matcher x = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(h == null || !h.startsWith("OAuth ") ? "" : h);
		while (x.find())
			m.put(x.group(1), URLDecoder.decode(x.group(2), StandardCharsets.UTF_8));
		return m;
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		answer(ex, 302, "text/plain", "");
	}

	private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
	}
}
