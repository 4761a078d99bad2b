/*
 * Reads share channel settings from the XML resource R.xml.xps_share and turns them into a map of
 * enabled channels keyed by each channel's name string resource id. It then sends share requests:
 * SMS and email go out through system chooser intents, while the four network channels get a
 * lazily created auth singleton and are handed to ShareActivity with text already trimmed to each
 * network's limits. init fills mShares, mSharesIds and the three default texts, and every later
 * call reads that state. getShareAuth, and share for any channel other than SMS or email, expect
 * init to have built the map first.
 */
package com.lorrazo.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.lorrazo.share.facebook.FacebookApi;
import com.lorrazo.share.facebook.ShareAuth;
import com.lorrazo.share.sinaweibo.ShareAuthV2;
import com.lorrazo.share.sinaweibo.SinaApiV2;
import com.lorrazo.share.tencent.TencentApiV2;
import com.lorrazo.share.twitter.TwitterApi;
import com.lorrazo.ui.R;
import com.lorrazo.xlib.util.XLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ShareUtil {
	public static final int FACEBOOK_TEXT_MAX = 500;
	public static final int WEIBO_TEXT_MAX = 140;
	/**
	 * A link counts as at most this many characters when getWeibo works out the 140-character
	 * budget.
	 */
	public static final int SHORT_URL_LEN = 22;
	public static class Params {
		/**
		 * 微博文字中链接最多按SHORT_URL_LEN个字符计算
		 */
		public String Link;
		public String Title;
		public String Content;
	}
	/**
	 * One enabled channel's settings, built by init; Auth stays null until getShareAuth first
	 * creates it.
	 */
	public static class Item {
		public int NameResId;
		public IShareAuth Auth;
		public String ApiKey;
		public String ApiSecret;
		public String RedirectUri;
		/**
		 * Set only when the channel's element had more than six attributes and at least one of the
		 * four send keys was present.
		 */
		public HashMap<String,String> SendProps;
	}
	
	/**
	 * Keyed by the channel's name string resource id, and filled in the fixed NET_SHARES order,
	 * which mSharesIds keeps.
	 */
	private HashMap<Integer,Item> mShares = null;
	private ArrayList<Integer> mSharesIds = null;
	/**
	 * These three come from the "share" element and are put in front of the weibo text, the email
	 * subject and the content text.
	 */
	public String weiboDefault = null;
	public String titleDefault = null;
	public String contentDefault = null;
	
	/**
	 * Returns a new API object for one of the four network name ids, or null for SMS, email and
	 * any other id.
	 */
	public static ShareApi getShareApi(int resId) {
		ShareApi api = null;
		if(R.string.text_share_facebook == resId)
			api = new FacebookApi();
		else if(R.string.text_share_twitter == resId)
			api = new TwitterApi();
		else if(R.string.text_share_sinaweibo == resId)
			api = new SinaApiV2();
		else if(R.string.text_share_tencentweibo == resId)
			api = new TencentApiV2();
		return api;
	}
	
	/**
	 * Returns how many channels ended up enabled; 0 can mean the resource was empty, failed to
	 * parse, or enabled nothing.
	 */
	public int init(Context context) {
		// Keyed by element name, so if an element name appears twice, the later element's
		// attributes replace the earlier ones.
		HashMap<String,HashMap<String,String>> hashmaps = new HashMap<String,HashMap<String,String>>(4);
		XmlResourceParser parser = null;
		try {
			Resources res = context.getResources();
			parser = res.getXml(R.xml.xps_share);
			int eventType = parser.getEventType();
			while (XmlPullParser.END_DOCUMENT != eventType) {
				if (XmlPullParser.START_TAG == eventType) {
					String nodeName = parser.getName();
					// Every element other than "share" has its non-null attributes stored under
					// its own name, and the root element is included.
					if (!"share".equals(nodeName)) {
						HashMap<String,String> values = new HashMap<String,String>(4);
						int nCount = parser.getAttributeCount();
						for (int i = 0; i < nCount; ++i) {
							String key = parser.getAttributeName(i);
							String val = parser.getAttributeValue(i);
							if (val != null)
								values.put(key, val);
						}
						hashmaps.put(nodeName, values);
					} else {
						weiboDefault = parser.getAttributeValue(null, "weibo");
						titleDefault = parser.getAttributeValue(null, "emailtitle");
						contentDefault = parser.getAttributeValue(null, "emailcontent");
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			XLog.error("ShareUtil read share.xml error: ", e);
		} finally {
			if (parser != null)
				parser.close();
		}
		
		// With nothing parsed, mShares and mSharesIds stay null, so getShareTextResIds returns
		// null and hasShareLoginSetting returns false.
		if(hashmaps.size() < 1)
			return 0;
		
		Resources res = context.getResources();
		String strPack = context.getPackageName();
		// This order sets the order of mSharesIds, and only these six element names can become
		// channels.
		final String[] NET_SHARES = {"email","sms","sinaweibo","tencentweibo","facebook","twitter"};
		final int counts = NET_SHARES.length;
		mSharesIds = new ArrayList<Integer>(counts);
		mShares = new HashMap<Integer,Item>(counts);
		for(int i = 0 ; i < counts; ++i) {
			HashMap<String,String> set = hashmaps.get(NET_SHARES[i]);
			// The enable attribute must be exactly "true"; a missing element or any other value
			// skips the channel.
			if(set == null || !"true".equals(set.get("enable")))
				continue;
			
			Item item = new Item();
			// getIdentifier returns 0 when no "text_share_<name>" string exists, and such a
			// channel is dropped even if it is enabled.
			item.NameResId = res.getIdentifier("text_share_"+NET_SHARES[i], "string", strPack);
			if(0 == item.NameResId)
				continue;
			
			// The Item is registered before its fields are filled, which is fine because the map
			// holds this same object.
			mSharesIds.add(new Integer(item.NameResId));
			mShares.put(new Integer(item.NameResId), item);
			
			// The size counts every attribute, including enable; for example enable, appkey and
			// appsecret make 3, so keys are read, while enable alone does not.
			if(set.size() > 2) {
				item.ApiKey = set.get("appkey");
				item.ApiSecret = set.get("appsecret");
				item.RedirectUri = set.get("callbackurl");
				// A fixed default redirect URI is used when callbackurl is absent.
				if(item.RedirectUri == null)
					item.RedirectUri = "http://api.share.example/success";
			}
			
			// Seven or more attributes are needed, for example enable, appkey, appsecret,
			// callbackurl plus three send keys.
			if(set.size() > 6) {
				HashMap<String,String> hmSend = new HashMap<String,String>(4);
				String value = set.get("downloadurl");
				if(value != null)
					hmSend.put("downloadurl", value);
				value = set.get("downloaddesc");
				if(value != null)
					hmSend.put("downloaddesc", value);
				value = set.get("thumbnaillink");
				if(value != null)
					hmSend.put("thumbnaillink", value);
				value = set.get("thumbnailurl");
				if(value != null)
					hmSend.put("thumbnailurl", value);
				if(hmSend.size() > 0)
					item.SendProps = hmSend;
			}
		}
		
		return mShares.size();
	}
	
	/**
	 * Returns the live internal list, not a copy, and returns null before init has built it.
	 */
	public List<Integer> getShareTextResIds() {
		return mSharesIds;
	}
	
	/**
	 * 判断share.xml是否配置了第三方微博登录设置
	 */
	public boolean hasShareLoginSetting() {
		// Returns true as soon as any enabled channel is neither SMS nor email, that is, one of
		// the four networks that need a login.
		if(mSharesIds == null || mSharesIds.size() < 1)
			return false;
		
		Iterator<Integer> iter = mSharesIds.iterator();
		while(iter.hasNext()) {
			Integer resId = iter.next();
			if(R.string.text_share_sms == resId.intValue() || R.string.text_share_email == resId.intValue())
				continue;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null when the channel is not enabled; for SMS or email it returns item.Auth, which
	 * stays null.
	 */
	public IShareAuth getShareAuth(Context context, int resId) {
		Item item = mShares.get(new Integer(resId));
		if(item == null)
			return null;
		if(R.string.text_share_facebook == resId) {
			// The auth object is created once per Item and cached; the redirect URI is set before
			// init receives the key and secret.
			if(item.Auth == null) {
				item.Auth = ShareAuth.getInstance();
				item.Auth.setRedirectUri(item.RedirectUri);
				item.Auth.init(context, item.ApiKey, item.ApiSecret);
			}
		} else if(R.string.text_share_twitter == resId) {
			if(item.Auth == null) {
				item.Auth = com.lorrazo.share.twitter.ShareAuth.getInstance();
				item.Auth.setRedirectUri(item.RedirectUri);
				item.Auth.init(context, item.ApiKey, item.ApiSecret);
			}
		} else if(R.string.text_share_sinaweibo == resId) {
			if(item.Auth == null) {
				item.Auth = ShareAuthV2.getInstance();
				item.Auth.setRedirectUri(item.RedirectUri);
				item.Auth.init(context, item.ApiKey, item.ApiSecret);
			}
		} else if(R.string.text_share_tencentweibo == resId) {
			if(item.Auth == null) {
				item.Auth = com.lorrazo.share.tencent.ShareAuthV2.getInstance();
				item.Auth.setRedirectUri(item.RedirectUri);
				item.Auth.init(context, item.ApiKey, item.ApiSecret);
			}
		}
		return item.Auth;
	}
	
	/**
	 * 
	 * @param context
	 * @param resId
	 * @param params
	 * @return true: 已处理/支持该share方式
	 */
	public boolean share(Activity context, final int resId, final Params params) {
		// SMS and email always report true; a network channel reports false when it is not enabled
		// or getShareAuth gives null.
		boolean bRet = true;
		if(R.string.text_share_sms == resId)
			shareSms(context, params);
		else if(R.string.text_share_email == resId)
			shareEmail(context, params);
		else {
			Item item = mShares.get(new Integer(resId));
			if(item == null)
				bRet = false;
			else if(getShareAuth(context, resId) == null)
				bRet = false;
			else {
				Intent intent = new Intent(context, ShareActivity.class);
				intent.setType("text/plain");
				// Facebook gets a separate title, content capped at FACEBOOK_TEXT_MAX, the link
				// and the send properties; the other networks get one combined weibo string.
				if (R.string.text_share_facebook == resId) {
					intent.putExtra(Intent.EXTRA_TITLE, getTitle(context, params));
					intent.putExtra(Intent.EXTRA_TEXT, getContent(context, params, ShareUtil.FACEBOOK_TEXT_MAX));
					if (params.Link != null)
						intent.putExtra(Intent.EXTRA_TEMPLATE, params.Link);
					if(item.SendProps != null)
						intent.putExtra(Intent.EXTRA_STREAM, item.SendProps);
				} else {
					intent.putExtra(Intent.EXTRA_TEXT, getWeibo(context, params));
				}
				// The resource id travels as EXTRA_UID so that ShareActivity can tell which
				// channel to post to.
				intent.putExtra(Intent.EXTRA_UID, resId);
				// Request code 1 is what the calling activity sees in onActivityResult when
				// ShareActivity finishes.
				context.startActivityForResult(intent, 1);
			}
		}
		return bRet;
	}
	
	/**
	 * Builds default text, then Content or else Title, then a space and the full link, and counts
	 * the link as at most SHORT_URL_LEN characters.
	 */
	private String getWeibo(Context context, Params params) {
		int nMax = WEIBO_TEXT_MAX;
		StringBuilder sb = new StringBuilder(WEIBO_TEXT_MAX);
		if (weiboDefault != null && weiboDefault.length() > 0) {
			// A default longer than 140 becomes 137 characters plus "...", which leaves nMax at 0,
			// so neither content nor link is added.
			if (WEIBO_TEXT_MAX < weiboDefault.length()) {
				sb.append(weiboDefault.substring(0, WEIBO_TEXT_MAX - 3));
				sb.append("...");
			} else
				sb.append(weiboDefault);
			nMax = WEIBO_TEXT_MAX - sb.length();
		}
		
		if (nMax > 0) {
			if (params.Link != null && params.Link.length() > 0) {
				// Example: a 40-character default leaves 100, and a 60-character link costs 22,
				// leaving 78; a 100-character Content then becomes 75 characters plus "...".
				nMax -= params.Link.length() < SHORT_URL_LEN ? params.Link.length() : SHORT_URL_LEN;
			}
			// The budget must exceed 2 so that nMax - 3 in the substring calls cannot go negative.
			if (nMax > 2) {
				if (params.Content != null && params.Content.length() > 0) {
					if (params.Content.length() > nMax) {
						sb.append(params.Content.substring(0, nMax - 3));
						sb.append("...");
					} else
						sb.append(params.Content);
				} else if (params.Title != null && params.Title.length() > 0) {
					if (params.Title.length() > nMax) {
						sb.append(params.Title.substring(0, nMax - 3));
						sb.append("...");
					} else
						sb.append(params.Title);
				}
			}

			if (params.Link != null && params.Link.length() > 0) {
				sb.append(' ');
				sb.append(params.Link);
			}
		}
		
		// 去除回车换行符和tab
		nMax = sb.length();
		// Deleting shifts the next character into index i, so i-- checks it again and nMax follows
		// the shrinking length; "a\nb" becomes "ab".
		for(int i = 0; i < nMax; ++i) {
			char ch = sb.charAt(i);
			if('\r' == ch || '\n' == ch || '\t' == ch) {
				sb.deleteCharAt(i);
				nMax--;
				i--;
			}
    	}
		return sb.toString();
	}
	
	/**
	 * Joins titleDefault and Title with no separator and no length limit, and gives an empty
	 * string when both are null.
	 */
	private String getTitle(Context context, Params params) {
		StringBuilder sb = new StringBuilder(256);
		if(titleDefault != null)
			sb.append(titleDefault);

		if(params.Title != null)
			sb.append(params.Title);
		
		// 删除\n\r\t
		int nMax = sb.length();
		for(int i = 0; i < nMax; ++i) {
			char ch = sb.charAt(i);
			if('\r' == ch || '\n' == ch || '\t' == ch) {
				sb.deleteCharAt(i);
				nMax--;
				i--;
			}
    	}
		
		return sb.toString();
	}
	
	/**
	 * A max of 0 or less means no limit. If the default leaves less than 3 below max, Content is
	 * dropped.
	 * Example: max 500, default 100, content 450 gives 397 chars plus "...", 500 in all.
	 */
	private String getContent(Context context, Params params, int max) {
		StringBuilder sb = new StringBuilder(256);
		if(contentDefault != null)
			sb.append(contentDefault);

		// The default text itself is never cut, so a default within 2 of max, or over it, is
		// returned whole and Content is left out.
		if (params.Content != null && (max <= 0 || max > sb.length() + 2)) {
			if (max > 0) {
				int nLeft = max-sb.length();
				if (nLeft < params.Content.length()) {
					// Truncation happens before line breaks and tabs are removed, so the final
					// text can end up shorter than max.
					sb.append(params.Content.substring(0, nLeft-3));
					sb.append("...");
				} else
					sb.append(params.Content);
			} else
				sb.append(params.Content);
		}
		
		// Only the email case (max exactly 0) gets the link appended; a negative max is unlimited
		// but gets no link.
		if(max == 0 && params.Link != null && params.Link.length() > 0) {
			sb.append(' ');
			sb.append(params.Link);
		}
		
		if(max > 0) { //不在Email使用
			// 去除回车换行符和tab
			int nMax = sb.length();
			for(int i = 0; i < nMax; ++i) {
				char ch = sb.charAt(i);
				if('\r' == ch || '\n' == ch || '\t' == ch) {
					sb.deleteCharAt(i);
					nMax--;
					i--;
				}
	    	}
		}
		return sb.toString();
	}

	/**
	 * Opens an SMS composer with no recipient, and reuses the weibo text so the body follows the
	 * same 140-character rules.
	 */
	private void shareSms(Context context, Params params) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
		intent.putExtra("sms_body", getWeibo(context, params));
		context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.text_send)));
	}
	
	/**
	 * Email uses max 0 in getContent, so the body has no length limit, keeps its line breaks and
	 * ends with the link.
	 */
	private void shareEmail(Context context, Params params) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getTitle(context, params));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, getContent(context, params, 0));
		context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.text_send)));
	}
}
