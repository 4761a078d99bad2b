/*
 * Converts chapter XHTML to plain text through static patterns that are compiled once and shared
 * by all calls, so the methods keep no state between calls. FindTitle must read the raw XHTML
 * before replaceHead, because the title sits inside the head that replaceHead removes. filterHtml
 * runs its passes in a fixed order: comments, then scripts and styles, then line breaks, then all
 * other tags, and entities last. Decoding last means a decoded < or > can never be taken for a
 * tag.
 */
package com.lorrazo.ebook;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers that turn the XHTML of an epub chapter into plain text:
 * FindTitle takes the title, replaceHead drops the head, filterHtmlTag swaps a tag for another and
 * filterHtml removes the remaining markup, leaving one paragraph per line.
 */
public class HtmlRegexpUtil {

	/**
	 * Group 1 is the content of the first title element. Attributes need whitespace after the
	 * name, so <titlebar> does not match, and the lazy DOTALL body stops at the first closing tag
	 * even across lines.
	 */
	private static final Pattern TITLE = Pattern.compile(
			"<title(?:\\s[^>]*)?>(.*?)</title\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	// "<head" must be followed by a space, "/" or ">", so <header> is not taken for it.
	private static final Pattern HEAD = Pattern.compile(
			"<head(?:[\\s/][^>]*)?>.*?</head\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Lazy and DOTALL, so each comment ends at its own first -->. It is removed before TAG,
	 * because a > inside a comment would otherwise end the tag match early and leave text behind.
	 */
	private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
	
	/**
	 * The backreference makes the element end only at a closing tag of the same name. The whole
	 * element goes with its content, because TAG alone would leave the code as text.
	 */
	private static final Pattern SCRIPT_STYLE = Pattern.compile(
			"<(script|style)(?:\\s[^>]*)?>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/** Line breaks and the ends of block elements become new lines. */
	private static final Pattern LINE_BREAK = Pattern.compile(
			"<br\\s*/?>|</(?:p|div|h[1-6]|li|tr|blockquote|pre|dt|dd|table)\\s*>", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Any run from < to the next >. It runs after LINE_BREAK, so the tags that mark new lines have
	 * already been replaced.
	 */
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	
	/**
	 * Group 1 is the entity body: up to 7 decimal digits, up to 6 hex digits, or a name of 2 to 8
	 * letters and digits that starts with a letter. These caps keep parseInt within int range.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]{1,7});");
	
	/**
	 * Only horizontal ASCII whitespace. New lines are split on separately, and no-break or
	 * full-width spaces are not in the class, so they survive.
	 */
	private static final Pattern SPACES = Pattern.compile("[ \\t\\f\\x0B]+");
	
	/**
	 * Keyed by the entity name without & and ;. Filled once in the static block and only read
	 * afterwards.
	 */
	private static final HashMap<String, String> ENTITIES = new HashMap<String, String>(32);
	
	static {
		ENTITIES.put("amp", "&");
		ENTITIES.put("lt", "<");
		ENTITIES.put("gt", ">");
		ENTITIES.put("quot", "\"");
		ENTITIES.put("apos", "'");
		// A no-break space is kept as such, so that indents made of &nbsp; survive trimming.
		ENTITIES.put("nbsp", "\u00A0");
		ENTITIES.put("ensp", "\u2002");
		ENTITIES.put("emsp", "\u2003");
		ENTITIES.put("thinsp", "\u2009");
		ENTITIES.put("ndash", "\u2013");
		ENTITIES.put("mdash", "\u2014");
		ENTITIES.put("lsquo", "\u2018");
		ENTITIES.put("rsquo", "\u2019");
		ENTITIES.put("ldquo", "\u201C");
		ENTITIES.put("rdquo", "\u201D");
		ENTITIES.put("hellip", "\u2026");
		ENTITIES.put("middot", "\u00B7");
		ENTITIES.put("bull", "\u2022");
		ENTITIES.put("copy", "\u00A9");
		ENTITIES.put("reg", "\u00AE");
		ENTITIES.put("trade", "\u2122");
		ENTITIES.put("times", "\u00D7");
		ENTITIES.put("divide", "\u00F7");
		ENTITIES.put("laquo", "\u00AB");
		ENTITIES.put("raquo", "\u00BB");
		ENTITIES.put("deg", "\u00B0");
	}
	
	/**
	 * @param html XHTML of a chapter
	 * @return the text of its &lt;title&gt; element with tags removed and trimmed, or "" when there
	 * is none. Entities are left for filterHtml.
	 */
	public static String FindTitle(String html) {
		if (html == null)
			return "";
		
		Matcher m = TITLE.matcher(html);
		if (!m.find())
			return "";
		
		// Inner tags are dropped first, e.g. <title><b>Ch 1</b></title> gives Ch 1.
		String title = TAG.matcher(m.group(1)).replaceAll("");
		// The title is one line; new lines inside the element are only layout.
		title = title.replaceAll("\\s+", " ");
		return title.trim();
	}
	
	/**
	 * Removes the &lt;head&gt; element with everything in it (title, styles, meta), so that only the
	 * body text is left to show.
	 * 
	 * @return html without its head; null gives null.
	 */
	public static String replaceHead(String html) {
		if (html == null)
			return null;
		
		// Every head element is removed, not just the first; each match ends at the first </head>
		// after its opening tag.
		return HEAD.matcher(html).replaceAll("");
	}
	
	/**
	 * Replaces every occurrence of a tag, ignoring case, e.g. filterHtmlTag(body, "&lt;/p&gt;",
	 * "&lt;br /&gt;").
	 * 
	 * @param html text to change
	 * @param tag the exact tag text to find
	 * @param replace text put in its place; null removes the tag
	 * @return the changed text; html is returned as it is when it or tag is null or empty.
	 */
	public static String filterHtmlTag(String html, String tag, String replace) {
		if (html == null || tag == null || tag.length() < 1)
			return html;
		
		// Pattern.quote makes the tag literal, so characters such as / or . carry no regex
		// meaning. The pattern is compiled again on every call.
		Pattern p = Pattern.compile(Pattern.quote(tag), Pattern.CASE_INSENSITIVE);
		// quoteReplacement keeps $ and \ literal, so a replace of "$1" inserts those two
		// characters instead of a group reference.
		return p.matcher(html).replaceAll(Matcher.quoteReplacement(replace == null ? "" : replace));
	}
	
	/**
	 * Turns HTML into plain text lines. Comments, scripts and styles are dropped; &lt;br&gt; and the
	 * ends of paragraphs, divisions, headings and list items start a new line; all other tags are
	 * removed and entities decoded. Each line is trimmed, runs of spaces and tabs become one space
	 * and empty lines are left out. New lines already in the text are kept, e.g. the one between a
	 * title and the body.
	 * 
	 * @return the lines joined by "\n"; null gives null.
	 */
	public static String filterHtml(String html) {
		if (html == null)
			return null;
		
		// Comments go first, so a </p> inside <!-- --> does not become a line break.
		String str = COMMENT.matcher(html).replaceAll("");
		str = SCRIPT_STYLE.matcher(str).replaceAll("");
		// Must run before TAG, which would otherwise merge paragraphs. For example,
		// <p>a</p><p>b</p> gives a\nb\n and then the lines a and b.
		str = LINE_BREAK.matcher(str).replaceAll("\n");
		str = TAG.matcher(str).replaceAll("");
		// Decoded after every tag is gone, so &lt;p&gt; stays as the text <p>.
		str = decodeEntities(str);
		
		// All three line-end forms are split, so \r\n leaves no stray \r.
		String[] lines = str.split("\r\n|\r|\n");
		// The result is never longer than str, because lines only shrink and each separator
		// replaces at least one line end.
		StringBuilder sb = new StringBuilder(str.length());
		for (String line : lines) {
			// trim removes only ASCII spaces and controls, so full-width (\u3000) and no-break
			// indents stay.
			line = SPACES.matcher(line).replaceAll(" ").trim();
			if (line.length() < 1)
				continue;
			
			// The separator goes only between kept lines, so there is no leading or trailing new
			// line, and input with no text gives "".
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(line);
		}
		
		return sb.toString();
	}
	
	/**
	 * Decodes numeric entities and the common named ones; unknown names are kept as they are.
	 */
	private static String decodeEntities(String str) {
		// With no & there is nothing to decode, and str itself is returned.
		if (str.indexOf('&') < 0)
			return str;
		
		Matcher m = ENTITY.matcher(str);
		StringBuffer sb = new StringBuffer(str.length());
		while (m.find()) {
			String name = m.group(1);
			String value = null;
			if (name.charAt(0) == '#') {
				try {
					int code;
					// x or X after # means hex, e.g. #x2014 gives 0x2014; otherwise decimal, e.g.
					// #169 gives 169.
					if (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
						code = Integer.parseInt(name.substring(2), 16);
					else
						code = Integer.parseInt(name.substring(1));
					
					// Zero and values above the top code point, e.g. #x110000, leave value null,
					// so the entity text is kept. Code points above 0xFFFF become a surrogate
					// pair.
					if (code > 0 && code <= Character.MAX_CODE_POINT)
						value = new String(Character.toChars(code));
				} catch (NumberFormatException e) {
					value = null;
				}
			} else {
				value = ENTITIES.get(name);
				// The exact name is tried first, then its lower-case form, so &AMP; decodes like
				// &amp;.
				if (value == null)
					value = ENTITIES.get(name.toLowerCase());
			}
			
			// Unknown names and rejected numbers put back the whole match. quoteReplacement keeps
			// a decoded $ or \ literal, e.g. &#36; gives $.
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		// Copies the text after the last entity, or all of str when nothing matched.
		m.appendTail(sb);
		
		return sb.toString();
	}
}
