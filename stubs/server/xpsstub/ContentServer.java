// Stand-in for the app's content server (url-conf and all it links to), written for this project's tests and its start command.
package xpsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Answers what the app sends, computed from the request and the content folder beside it
 * (stubs/server/content, described in its README.md). Only the JDK is used.
 * <pre>
 * GET  /conf                  config of the group named in XPS-KEY (groups/&lt;g&gt;/config.xml); unknown group: XPS-Error 104;
 *                             Basic auth checked against groups/&lt;g&gt;/users.properties (good: XPS-Usertoken, bad: 105);
 *                             an XPS-Usertoken this server issued is accepted (else 105)
 * GET  /channel/&lt;src&gt;        items of channels/&lt;src&gt;.txt; keyword= filters them; curpage=N&amp;lastid=&lt;guid&gt; pages them by
 *                             the supportpages of the group's channel that has this link
 * GET  /article/&lt;guid&gt;       article page (articles/&lt;guid&gt;.htm, else made from the item)
 * GET  /comments?link=&lt;url&gt;  comments posted with that link, then those posted with link=&lt;this page&gt;
 * GET  /search.htm?keyword=   search page over all articles (style 15)
 * GET  /form/&lt;name&gt;         form definition forms/&lt;name&gt;.xml
 * POST XPS-Action put-/submit-statistics: stored.  Any other POST: a form post, checked against its form
 *                             definition (required, minlength), stored; postform action login/register check/add users
 * GET  /page/ /files/ /books/ /img/ ...  files; a missing x.zip / x.epub is zipped from folder x/, a missing .png is
 *                             drawn in a colour taken from its name
 * GET  /s/search.php?query=   the book-search site: an OPDS feed of the books/catalog.txt books whose title/author match
 * </pre>
 * In the text it serves, ${base} becomes http://&lt;Host of the request&gt;, ${group} the group, ${modified} the config's time.
 */
public class ContentServer {
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	private static final Map<String, String> DIRS = Map.of("page", "pages", "files", "files", "books", "books", "img", "img");
	private static final Map<String, String> MIME = Map.of("htm", "text/html; charset=utf-8", "html", "text/html; charset=utf-8",
		"xml", "text/xml; charset=utf-8", "txt", "text/plain; charset=utf-8", "css", "text/css", "png", "image/png",
		"jpg", "image/jpeg", "mp3", "audio/mpeg", "epub", "application/epub+zip", "zip", "application/zip");

	private final HttpServer server;
	private final ExecutorService pool;
	private final File content, work;
	private final int port;
	private final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());
	private final List<String> statistics = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Map<String, String>> registered = new ConcurrentHashMap<>();
	private volatile int statisticsSubmits;

	private ContentServer(int port, File contentDir) throws IOException {
		this.port = port;
		content = contentDir.getCanonicalFile();
		work = new File(System.getProperty("xpsstub.work", System.getProperty("java.io.tmpdir")), "xpsstub-" + port);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "xpsstub-" + port);
			t.setDaemon(true);
			return t;
		});
		server.createContext("/", this::handle);
		server.setExecutor(pool);
	}

	/** Starts a server on 127.0.0.1:port serving contentDir; start(80, dir) as well gives the book-search site. */
	public static ContentServer start(int port, File contentDir) {
		try {
			ContentServer s = new ContentServer(port, contentDir);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException("ContentServer cannot start on port " + port, e);
		}
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int port() { return port; }

	/** Stored form and comment posts: "@action", "@path", "@group", "@time", maybe "@link", "@user", "@guid"; then the fields. */
	public List<Map<String, String>> posts() { synchronized (posts) { return new ArrayList<>(posts); } }
	/** Raw bodies of the put-statistics posts. */
	public List<String> statistics() { synchronized (statistics) { return new ArrayList<>(statistics); } }
	public int statisticsSubmits() { return statisticsSubmits; }

	/** args: port [contentDir] [more ports, e.g. 80]; defaults 18080 and stubs/server/content; blocks. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/content");
		start(port, dir);
		for (int i = 2; i < args.length; i++) start(Integer.parseInt(args[i]), dir);
		System.out.println("ContentServer: http://127.0.0.1:" + port + " serving " + dir.getAbsolutePath());
		new CountDownLatch(1).await();
	}

	// ------------------------------------------------------------------ requests and answers

	private final class Req {
		final HttpExchange ex;
		final String method, path, group, base;
		final Map<String, String> q = new HashMap<>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) q.put(pair.substring(0, i), decode(pair.substring(i + 1)));
			}
			String key = h("XPS-KEY"), host = h("Host");
			group = key != null && key.indexOf('-') > 0 ? key.substring(key.indexOf('-') + 1) : q.get("group");
			base = "http://" + (host != null ? host : "127.0.0.1:" + port);
			body = ex.getRequestBody().readAllBytes();
		}

		String h(String name) { return ex.getRequestHeaders().getFirst(name); }
		String fill(String text) { return text.replace("${base}", base).replace("${group}", group == null ? "" : group); }
	}

	private void handle(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			String p = r.path, act = r.h("XPS-Action");
			if ("POST".equals(r.method)) {
				if ((act != null && act.endsWith("-statistics")) || p.equals("/stat")) statistics(r, act);
				else post(r, act);
			} else if (p.equals("/conf")) config(r);
			else if (p.startsWith("/channel/")) channel(r, p.substring(9));
			else if (p.startsWith("/article/")) article(r, p.substring(9));
			else if (p.equals("/comments")) comments(r);
			else if (p.equals("/search.htm")) searchPage(r);
			else if (p.startsWith("/form/")) formDefinition(r, p.substring(6));
			else if (p.equals("/s/search.php")) opds(r);
			else file(r);
		} catch (Exception e) {
			byte[] b = ("Server error: " + e).getBytes(UTF8);
			try { ex.sendResponseHeaders(500, b.length); ex.getResponseBody().write(b); } catch (IOException ignored) { }
		} finally {
			ex.close();
		}
	}

	private static void send(Req r, int code, String type, byte[] b) throws IOException {
		r.ex.getResponseHeaders().set("Content-Type", type);
		r.ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) try (OutputStream o = r.ex.getResponseBody()) { o.write(b); }
	}

	private static void xml(Req r, String s) throws IOException { send(r, 200, MIME.get("xml"), s.getBytes(UTF8)); }
	private static void html(Req r, String s) throws IOException { send(r, 200, MIME.get("htm"), s.getBytes(UTF8)); }
	private static void notFound(Req r) throws IOException { send(r, 404, MIME.get("txt"), ("Not found: " + r.path).getBytes(UTF8)); }
	/** The app's result: HTTP 200, XPS-Error id (0 = success) and an &lt;error id&gt; body the app shows. */
	private static void xpsResult(Req r, int id, String msg) throws IOException {
		r.ex.getResponseHeaders().set("XPS-Error", String.valueOf(id));
		xml(r, XML_HEAD + (id == 0 ? "<result id=\"0\">" + esc(msg) + "</result>" : "<error id=\"" + id + "\">" + esc(msg) + "</error>"));
	}

	// ------------------------------------------------------------------ config and users

	private void config(Req r) throws IOException {
		File cf = groupFile(r.group, "config.xml");
		if (cf == null) { xpsResult(r, 104, "Unknown group: " + (r.group == null ? "(none in XPS-KEY)" : r.group)); return; }
		String ut = r.h("XPS-Usertoken"), auth = r.h("Authorization");
		if (ut != null && tokenUser(r.group, ut) == null) { xpsResult(r, 105, "Invalid user token"); return; }
		if (ut == null && auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String up;
			try { up = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), UTF8); } catch (IllegalArgumentException e) { up = ""; }
			int i = up.indexOf(':');
			if (i < 1 || !checkUser(r.group, up.substring(0, i), up.substring(i + 1), false)) {
				xpsResult(r, 105, "Invalid user name or password");
				return;
			}
			r.ex.getResponseHeaders().set("XPS-Usertoken", issueToken(r.group, up.substring(0, i)));
		}
		xml(r, r.fill(read(cf)).replace("${modified}", now(cf.lastModified())));
	}

	private File groupFile(String group, String name) {
		if (group == null || !group.matches("[A-Za-z0-9_-]+")) return null;
		File f = new File(content, "groups/" + group + "/" + name);
		return f.isFile() ? f : null;
	}

	/** user → password, or "md5:&lt;hex&gt;" for users added by the register form. */
	private Map<String, String> users(String group) throws IOException {
		Map<String, String> m = new HashMap<>();
		File f = groupFile(group, "users.properties");
		if (f != null) {
			Properties p = new Properties();
			p.load(new StringReader(read(f)));
			for (String u : p.stringPropertyNames()) m.put(u, p.getProperty(u));
		}
		m.putAll(registered.getOrDefault(group, Collections.emptyMap()));
		return m;
	}

	private static String md5Of(String stored) { return stored.startsWith("md5:") ? stored.substring(4) : md5(stored); }

	private boolean checkUser(String group, String user, String pass, boolean passIsMd5) throws IOException {
		String stored = user == null || pass == null ? null : users(group).get(user);
		return stored != null && md5Of(stored).equalsIgnoreCase(passIsMd5 ? pass : md5(pass));
	}

	/** Token = base64url(user).time.md5(md5(password)|group|user|time): checkable again after a restart. */
	private String issueToken(String group, String user) throws IOException {
		long t = System.currentTimeMillis() / 1000;
		String id = Base64.getUrlEncoder().withoutPadding().encodeToString(user.getBytes(UTF8));
		return id + "." + t + "." + md5(md5Of(users(group).get(user)) + "|" + group + "|" + user + "|" + t);
	}

	private String tokenUser(String group, String token) throws IOException {
		String[] part = token.split("\\.");
		if (part.length != 3 || groupFile(group, "config.xml") == null) return null;
		String user;
		try { user = new String(Base64.getUrlDecoder().decode(part[0]), UTF8); } catch (IllegalArgumentException e) { return null; }
		String stored = users(group).get(user);
		return stored != null && md5(md5Of(stored) + "|" + group + "|" + user + "|" + part[1]).equals(part[2]) ? user : null;
	}

	// ------------------------------------------------------------------ channels, articles, comments, search

	private void channel(Req r, String src) throws Exception {
		File f = safeFile("channels", src + ".txt");
		if (f == null) { notFound(r); return; }
		List<Map<String, String>> items = blocks(r.fill(read(f)));
		String kw = r.q.get("keyword");
		if (kw != null && !kw.isEmpty()) items.removeIf(it -> !contains(it, kw, "title", "summary", "description", "body", "author"));
		int total = items.size(), page = toInt(r.q.get("curpage"), 0);
		if (page > 0) {   // page N; a known lastid (the last item the app holds) says where it starts
			int size = pageSize(r), start = (page - 1) * size;
			for (int i = 0; i < total; i++)
				if (items.get(i).get("guid") != null && items.get(i).get("guid").equals(r.q.get("lastid"))) start = i + 1;
			items = new ArrayList<>(items.subList(Math.min(start, total), Math.min(start + size, total)));
		}
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<xps><channel guid=\"").append(esc(src)).append("\" total=\"").append(total)
			.append("\" page=\"").append(page).append("\">\n");
		for (Map<String, String> it : items) {
			sb.append("<item>");
			for (Map.Entry<String, String> e : itemFields(r, it).entrySet())
				sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
			sb.append("</item>\n");
		}
		xml(r, sb.append("</channel></xps>\n").toString());
	}

	/** An item as sent: adverts as written; articles get a link and extprops.contenturl (unless they have a description). */
	private static Map<String, String> itemFields(Req r, Map<String, String> it) {
		Map<String, String> m = new LinkedHashMap<>(it);
		m.remove("body");
		if (m.containsKey("adlink") || m.get("guid") == null) return m;
		String url = r.base + "/article/" + m.get("guid"), ext = m.getOrDefault("extprops", "{}").trim(), rest = ext.substring(1).trim();
		m.putIfAbsent("link", url);
		if (!m.containsKey("description") && !ext.contains("\"contenturl\""))
			m.put("extprops", "{\"contenturl\":\"" + url + "\"" + (rest.equals("}") ? "}" : "," + rest));
		return m;
	}

	/** The supportpages of the group's channel whose link has this path (10 when none says). */
	private int pageSize(Req r) throws Exception {
		File cf = groupFile(r.group, "config.xml");
		NodeList l = cf == null ? null : parse(r.fill(read(cf))).getElementsByTagName("channel");
		for (int i = 0; l != null && i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			int n = toInt(e.getAttribute("supportpages"), 0);
			if (n > 0 && !e.getAttribute("link").isEmpty() && r.path.equals(pathOf(e.getAttribute("link")))) return n;
		}
		return 10;
	}

	private List<Map<String, String>> allItems(Req r) throws IOException {
		List<Map<String, String>> all = new ArrayList<>();
		for (File f : list(new File(content, "channels")))
			if (f.getName().endsWith(".txt")) all.addAll(blocks(r.fill(read(f))));
		return all;
	}

	private Map<String, String> findItem(Req r, String guid) throws IOException {
		for (Map<String, String> it : allItems(r))
			if (guid.equals(it.get("guid"))) return it;
		return null;
	}

	private void article(Req r, String guid) throws IOException {
		File f = safeFile("articles", guid + ".htm");
		if (f != null) { html(r, r.fill(read(f))); return; }
		Map<String, String> it = findItem(r, guid);
		if (it == null || it.containsKey("adlink")) { notFound(r); return; }
		String title = esc(it.getOrDefault("title", guid));
		html(r, "<html><head><meta charset=\"utf-8\"/><title>" + title + "</title></head><body>\n<h2>" + title + "</h2>\n<p class=\"meta\">"
			+ esc(it.getOrDefault("author", "")) + " " + esc(it.getOrDefault("pubdate", "")) + "</p>\n<p><img src=\"" + r.base + "/img/"
			+ esc(guid) + "-photo.png\" width=\"240\"/></p>\n<p>" + it.getOrDefault("body", esc(it.getOrDefault("summary", ""))) + "</p>\n</body></html>\n");
	}

	/** Comments page of ?link=: the posts sent with that link, then the general ones (sent with link=this page's URL). */
	private void comments(Req r) throws IOException {
		String link = r.q.get("link"), key = link == null ? null : key(link);
		List<Map<String, String>> mine = new ArrayList<>(), general = new ArrayList<>();
		for (Map<String, String> p : posts()) {
			String k = p.get("@link") == null ? null : key(p.get("@link"));
			if (k != null && k.equals(key)) mine.add(p);
			else if (k != null && k.equals(r.path)) general.add(p);
		}
		Map<String, String> it = key != null && key.startsWith("/article/") ? findItem(r, key.substring(9)) : null;
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"/><title>Comments</title></head><body>\n<h2>Comments on ")
			.append(esc(it != null ? it.get("title") : link != null ? link : "all articles")).append("</h2>\n");
		listComments(sb, mine, link == null ? null : "No comments on this article yet.");
		if (!general.isEmpty()) listComments(sb.append("<h3>General comments</h3>\n"), general, null);
		html(r, sb.append("</body></html>\n").toString());
	}

	private static void listComments(StringBuilder sb, List<Map<String, String>> list, String none) {
		if (list.isEmpty()) {
			if (none != null) sb.append("<p class=\"none\">").append(none).append("</p>\n");
			return;
		}
		sb.append("<ul>\n");
		for (Map<String, String> p : list) {
			sb.append("<li class=\"comment\"><b>").append(esc(p.getOrDefault("@user", p.getOrDefault("name", "guest")))).append("</b> <i>")
				.append(esc(p.get("@time"))).append("</i>");
			for (Map.Entry<String, String> e : p.entrySet())
				if (!e.getKey().startsWith("@") && !"null".equals(e.getKey()))
					sb.append("<br/>").append(esc(e.getKey())).append(": ").append(esc(e.getValue()));
			sb.append("</li>\n");
		}
		sb.append("</ul>\n");
	}

	private void searchPage(Req r) throws IOException {
		String kw = r.q.getOrDefault("keyword", "").trim();
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"/><title>Search</title></head><body>\n<form action=\"")
			.append(r.base).append("/search.htm\"><input name=\"keyword\" value=\"").append(esc(kw)).append("\"/><input type=\"submit\" value=\"Search\"/></form>\n");
		if (!kw.isEmpty()) {
			StringBuilder hits = new StringBuilder();
			int n = 0;
			for (Map<String, String> it : allItems(r))
				if (!it.containsKey("adlink") && contains(it, kw, "title", "summary", "body", "author")) {
					n++;
					hits.append("<li><a href=\"").append(r.base).append("/article/").append(esc(it.get("guid"))).append("\">")
						.append(esc(it.get("title"))).append("</a> <small>").append(esc(it.getOrDefault("summary", ""))).append("</small></li>\n");
				}
			sb.append("<p class=\"count\">").append(n).append(" result(s) for \"").append(esc(kw)).append("\"</p>\n<ul>\n").append(hits).append("</ul>\n");
		}
		html(r, sb.append("</body></html>\n").toString());
	}

	private void formDefinition(Req r, String name) throws IOException {
		File f = safeFile("forms", name + ".xml");
		if (f == null) notFound(r);
		else xml(r, r.fill(read(f)));
	}

	// ------------------------------------------------------------------ posts and statistics

	private void post(Req r, String action) throws Exception {
		Map<String, String> rec = new LinkedHashMap<>();
		rec.put("@action", action == null ? "" : action);
		rec.put("@path", r.path);
		rec.put("@group", r.group == null ? "" : r.group);
		rec.put("@time", now(System.currentTimeMillis()));
		if (r.q.get("link") != null) rec.put("@link", r.q.get("link"));
		String ut = r.h("XPS-Usertoken"), user = ut == null ? null : tokenUser(r.group, ut);
		if (user != null) rec.put("@user", user);
		NodeList l = null;
		try { l = parse(new String(r.body, UTF8)).getElementsByTagName("post"); } catch (Exception e) { /* answered below */ }
		if (l == null || l.getLength() == 0) { xpsResult(r, 1, "The post is not <xps><post>...</post></xps>"); return; }
		List<String> encoded = new ArrayList<>();
		for (Node n = l.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			String name = e.getTagName(), text = e.getTextContent(), enc = e.getAttribute("encode");
			if ("guid".equals(name)) { rec.put("@guid", text); continue; }
			if (!enc.isEmpty()) encoded.add(name);
			if ("BASE64".equalsIgnoreCase(enc) && !text.trim().isEmpty()) {   // a photo or signature file: kept in the work dir
				byte[] data;
				try { data = Base64.getMimeDecoder().decode(text.trim()); } catch (IllegalArgumentException x) { xpsResult(r, 1, name + ": bad BASE64"); return; }
				File out = new File(work, "uploads/" + System.nanoTime() + "-" + e.getAttribute("name").replaceAll("[^A-Za-z0-9._-]", "_"));
				out.getParentFile().mkdirs();
				Files.write(out.toPath(), data);
				text = "file:" + out.getName() + " (" + data.length + " bytes)";
			}
			rec.put(name, text);
		}
		Document def = formFor(r, action);
		NodeList fields = def == null ? null : def.getElementsByTagName("field");
		for (int i = 0; fields != null && i < fields.getLength(); i++) {
			Element f = (Element) fields.item(i);
			String name = f.getAttribute("name"), v = rec.get(name), title = f.getAttribute("title").isEmpty() ? name : f.getAttribute("title");
			if (name.isEmpty() || "label".equalsIgnoreCase(f.getAttribute("style"))) continue;
			int min = toInt(f.getAttribute("minlength"), 0);
			if (f.hasAttribute("required") && !"0".equals(f.getAttribute("required")) && (v == null || v.trim().isEmpty())) {
				xpsResult(r, 1, title + " is required.");
				return;
			}
			if (min > 0 && v != null && !v.isEmpty() && !encoded.contains(name) && v.length() < min) {
				xpsResult(r, 1, title + " needs at least " + min + " characters.");
				return;
			}
		}
		NodeList pf = def == null ? null : def.getElementsByTagName("postform");
		String kind = pf != null && pf.getLength() > 0 ? ((Element) pf.item(0)).getAttribute("action") : String.valueOf(action);
		String u = rec.get("username"), pw = rec.get("password");
		if ("login".equals(kind) || "register".equals(kind)) {
			if (groupFile(r.group, "config.xml") == null) { xpsResult(r, 104, "Unknown group: " + r.group); return; }
			boolean login = "login".equals(kind), pwMd5 = encoded.contains("password");
			if (login && !checkUser(r.group, u, pw, pwMd5)) { xpsResult(r, 105, "Invalid user name or password"); return; }
			if (!login && (u == null || pw == null || users(r.group).containsKey(u))) { xpsResult(r, 1, "The user name " + u + " is taken."); return; }
			if (!login) registered.computeIfAbsent(r.group, g -> new ConcurrentHashMap<>()).put(u, "md5:" + (pwMd5 ? pw.toLowerCase() : md5(pw)));
			rec.put("@user", u);
			r.ex.getResponseHeaders().set("XPS-Usertoken", issueToken(r.group, u));
		}
		posts.add(rec);
		log("posts.log", rec.toString());
		xpsResult(r, 0, "Post " + posts.size() + " stored.");
	}

	/** The form of a post: /post/&lt;name&gt; names it, else the form whose postform action is the XPS-Action. */
	private Document formFor(Req r, String action) throws Exception {
		if (r.path.startsWith("/post/")) {
			File f = safeFile("forms", r.path.substring(6) + ".xml");
			return f == null ? null : parse(r.fill(read(f)));
		}
		for (File f : list(new File(content, "forms"))) {
			Document d = parse(r.fill(read(f)));
			NodeList l = d.getElementsByTagName("postform");
			if (action != null && l.getLength() > 0 && action.equals(((Element) l.item(0)).getAttribute("action"))) return d;
		}
		return null;
	}

	private void statistics(Req r, String action) throws IOException {
		String body = new String(r.body, UTF8);
		if ("submit-statistics".equals(action)) {
			statisticsSubmits++;
			xpsResult(r, 0, "Statistics submitted.");
			return;
		}
		int n;
		try { n = parse(body).getElementsByTagName("item").getLength(); } catch (Exception e) { xpsResult(r, 1, "Bad statistics XML"); return; }
		statistics.add(body);
		log("statistics.log", body);
		xpsResult(r, 0, n + " statistics item(s) stored.");
	}

	private synchronized void log(String name, String line) {
		work.mkdirs();
		try (Writer w = new FileWriter(new File(work, name), UTF8, true)) {
			w.write(line.replace("\n", " ") + "\n");
		} catch (IOException ignored) { }
	}

	// ------------------------------------------------------------------ files, images, zips, book search

	private void file(Req r) throws IOException {
		int s = r.path.indexOf('/', 1);
		String dir = s < 0 ? null : DIRS.get(r.path.substring(1, s));
		if (dir == null) { notFound(r); return; }
		String rest = r.path.substring(s + 1), ext = rest.substring(rest.lastIndexOf('.') + 1).toLowerCase();
		File f = new File(content, dir + "/" + rest).getCanonicalFile();
		File folder = new File(f.getParentFile(), f.getName().replaceFirst("\\.[^.]*$", ""));
		if (!f.getPath().startsWith(content.getPath() + File.separator)) notFound(r);
		else if (f.isFile()) {
			byte[] b = Files.readAllBytes(f.toPath());
			if (ext.startsWith("htm") || ext.equals("xml")) b = r.fill(new String(b, UTF8)).getBytes(UTF8);
			send(r, 200, MIME.getOrDefault(ext, "application/octet-stream"), b);
		} else if ((ext.equals("zip") || ext.equals("epub")) && folder.isDirectory()) send(r, 200, MIME.get(ext), zip(folder));
		else if (ext.equals("png")) send(r, 200, MIME.get("png"), png(rest));
		else notFound(r);
	}

	/** Zips a folder; a "mimetype" file at its top goes first and stored, as an epub needs. */
	static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		List<java.nio.file.Path> files = new ArrayList<>();
		try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) { walk.filter(Files::isRegularFile).sorted().forEach(files::add); }
		files.sort(Comparator.comparing(f -> !dir.toPath().relativize(f).toString().equals("mimetype")));
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			for (java.nio.file.Path f : files) {
				byte[] b = Files.readAllBytes(f);
				ZipEntry e = new ZipEntry(dir.toPath().relativize(f).toString().replace(File.separatorChar, '/'));
				if (e.getName().equals("mimetype")) {
					CRC32 crc = new CRC32();
					crc.update(b);
					e.setMethod(ZipEntry.STORED);
					e.setSize(b.length);
					e.setCrc(crc.getValue());
				}
				z.putNextEntry(e);
				z.write(b);
			}
		}
		return bo.toByteArray();
	}

	/** A 48x48 PNG in a colour taken from the name, with a darker frame. */
	static byte[] png(String name) throws IOException {
		int w = 48, h = 48, hash = name.hashCode();
		int[] rgb = { 60 + (hash & 0xaf), 60 + ((hash >> 8) & 0xaf), 60 + ((hash >> 16) & 0xaf) };
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);   // filter type of the row
			for (int x = 0; x < w; x++)
				for (int c : rgb) raw.write(x < 3 || y < 3 || x >= w - 3 || y >= h - 3 ? c / 2 : c);
		}
		try (DeflaterOutputStream d = new DeflaterOutputStream(idat)) { raw.writeTo(d); }
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int4(out, data.length);
		out.write(t);
		out.write(data);
		int4(out, crc.getValue());
	}

	private static void int4(ByteArrayOutputStream out, long v) {
		for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (v >> shift) & 0xff);
	}

	/** The book-search site: an OPDS (Atom) feed of the catalogue books whose title or author holds the query. */
	private void opds(Req r) throws IOException {
		String query = r.q.getOrDefault("query", "").trim();
		File cat = new File(content, "books/catalog.txt");
		StringBuilder sb = new StringBuilder(XML_HEAD)
			.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:opds=\"http://opds-spec.org/2010/catalog\">\n<id>urn:xpsstub:search:")
			.append(esc(query)).append("</id>\n<title>Search: ").append(esc(query)).append("</title>\n<updated>")
			.append(atomDate(now(System.currentTimeMillis()))).append("</updated>\n");
		for (Map<String, String> b : cat.isFile() ? blocks(r.fill(read(cat))) : new ArrayList<Map<String, String>>()) {
			if (!query.isEmpty() && !contains(b, query, "title", "author")) continue;
			String g = esc(b.get("guid")), file = b.getOrDefault("file", g + ".epub");
			sb.append("<entry><title>").append(esc(b.get("title"))).append("</title><id>urn:xpsstub:book:").append(g)
				.append("</id><author><name>").append(esc(b.get("author"))).append("</name></author><updated>")
				.append(atomDate(b.getOrDefault("updated", "2026-01-01 00:00:00"))).append("</updated><content type=\"text\">")
				.append(esc(b.getOrDefault("summary", ""))).append("</content>\n");
			for (String rel : new String[] { "thumbnail", "cover" })
				sb.append("<link rel=\"http://opds-spec.org/").append(rel).append("\" type=\"image/png\" href=\"").append(r.base)
					.append("/img/").append(rel.equals("cover") ? "cover-" : "book-").append(g).append(".png\"/>\n");
			sb.append("<link rel=\"http://opds-spec.org/acquisition\" type=\"").append(MIME.get(file.substring(file.lastIndexOf('.') + 1)))
				.append("\" href=\"").append(r.base).append("/books/").append(esc(file)).append("\"/></entry>\n");
		}
		send(r, 200, "application/atom+xml; charset=utf-8", sb.append("</feed>\n").toString().getBytes(UTF8));
	}

	/** "yyyy-MM-dd HH:mm:ss" as "yyyy-MM-ddTHH:mm:ssZ+00:00", the form the app's date parser reads. */
	private static String atomDate(String s) { return s.trim().replace(' ', 'T') + "Z+00:00"; }

	// ------------------------------------------------------------------ helpers

	/** Items: blocks of key=value lines with a blank line between them; lines starting with '#' are comments. */
	static List<Map<String, String>> blocks(String text) {
		List<Map<String, String>> out = new ArrayList<>();
		Map<String, String> cur = null;
		for (String line : text.split("\r?\n")) {
			int i = line.indexOf('=');
			if (line.trim().isEmpty()) cur = null;
			else if (!line.startsWith("#") && i > 0) {
				if (cur == null) out.add(cur = new LinkedHashMap<>());
				cur.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
			}
		}
		return out;
	}

	private static boolean contains(Map<String, String> it, String word, String... keys) {
		for (String k : keys)
			if (it.get(k) != null && it.get(k).toLowerCase().contains(word.toLowerCase())) return true;
		return false;
	}

	private File safeFile(String dir, String name) {
		File f = new File(content, dir + "/" + name);
		return name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*") && f.isFile() ? f : null;
	}

	private static File[] list(File dir) {
		File[] l = dir.listFiles();
		if (l == null) return new File[0];
		Arrays.sort(l);
		return l;
	}

	private static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF8); }
	private static String now(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)); }

	static Document parse(String s) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new DefaultHandler());   // no "[Fatal Error]" lines on stderr
		return b.parse(new InputSource(new StringReader(s)));
	}

	private static String pathOf(String url) {
		try { return URI.create(url).getPath(); } catch (IllegalArgumentException e) { return url; }
	}

	/** A URL without scheme and host, so links compare whatever host name reached the server. */
	private static String key(String url) {
		int i = url.indexOf("://"), j = i < 0 ? -1 : url.indexOf('/', i + 3);
		return i < 0 ? url : j < 0 ? "/" : url.substring(j);
	}

	private static String decode(String s) {
		try { return URLDecoder.decode(s, UTF8); } catch (IllegalArgumentException e) { return s; }
	}

	private static int toInt(String s, int def) {
		try { return s == null || s.isEmpty() ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
