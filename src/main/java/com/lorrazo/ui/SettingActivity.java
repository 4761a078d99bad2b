/*
 * Shows the app's settings screen and keeps it in step with the shared XPSConfig from XPSService.
 * onCreate copies config values into the default SharedPreferences, loads the preference XML, then
 * adds a category of form entries and, when share login is set up, a category of share accounts.
 * User edits come back through onSharedPreferenceChanged, which writes them into the config and
 * refreshes summaries through updateSummary. Clicks are routed by preference key in
 * onPreferenceTreeClick, and the shared BaseActivityImpl supplies the title bar, dialogs and key
 * handling.
 */
package com.lorrazo.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.lorrazo.baseui.BaseActivityImpl;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSForm;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.preference.IXPreference;
import com.lorrazo.preference.XPreferenceSkin;
import com.lorrazo.share.IShareAuth;
import com.lorrazo.share.ShareUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.ui.XUiStyle;

import java.util.List;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Set only when share login settings exist; the "share_" click branch uses it, and share
	 * preferences exist only when it is set.
	 */
	ShareUtil mShareMgr = null;
	BaseActivityImpl mImpl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode( android.view.WindowManager.LayoutParams. SOFT_INPUT_ADJUST_PAN  );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// The preference widgets read SharedPreferences, so config values are written there first,
		// before the XML is inflated, to make the screen show the current config.
		XPSConfig x = XPSService.getInstance().getConfig();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor providerEditor = sp.edit();
		providerEditor.putString("login_groupnames", x.getGroup()); 
		// The list preferences store values as strings, so the int config values are turned into
		// text here and parsed back with Integer.parseInt when they change.
		providerEditor.putString("img_download", String.valueOf(x.getDownloadImage())); 
		providerEditor.putString("font_size", String.valueOf(x.getFontSize())); 
		providerEditor.putBoolean("login_auto", x.isAutoLogin()); 
		providerEditor.putBoolean("sych_start", x.isSyncOnStartup()); 
		providerEditor.commit();

		addPreferencesFromResource(R.xml.xps_setting);
		mImpl = new BaseActivityImpl(this, null);
		mImpl.onCreate(savedInstanceState);		
		mImpl.showNavbar();
		if(XPSService.getInstance().getConfig().isGroupCustom())
			mImpl.getTitleBar().setRightButton("");
		else
			mImpl.getTitleBar().setRightButton("注销");
		// The click listener is attached in both cases and always calls logout, whatever label the
		// button shows.
		mImpl.getTitleBar().setRightButton(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		// Registered only after the seeding commit above, so writing the config into the
		// preferences does not loop back into onSharedPreferenceChanged.
		sp.registerOnSharedPreferenceChangeListener(this); 
		updateSummary();
		List<XPSForm> forms = XPSService.getInstance().getForms(1);
		if(forms != null && forms.size()>0){
			PreferenceCategory formCat = new PreferenceCategory(this);
			// The order value places this category among the XML preferences; the share category
			// below uses order 5.
			formCat.setOrder(2);
			formCat.setTitle("用户设置");
			getPreferenceScreen().addPreference(formCat);
			for(XPSForm form : forms){
				Preference p = new Preference(this);
		        p.setTitle(form.title);
		        // The click handler strips the 5-character "form_" prefix to find this form again
		        // by guid.
		        p.setKey("form_"+form.getGuid());
		        formCat.addPreference(p);
			}
		}
		ShareUtil shareMgr = new ShareUtil();
		shareMgr.init(this);
		if(shareMgr.hasShareLoginSetting()){
			mShareMgr = shareMgr;
			List<Integer> shareResIds = shareMgr.getShareTextResIds();
			PreferenceCategory shareCat = new PreferenceCategory(this);
			shareCat.setOrder(5);
			shareCat.setTitle(R.string.set_share);
			getPreferenceScreen().addPreference(shareCat);
			for(Integer id : shareResIds){
				// SMS and email sharing have no login, so they get no bind entry.
				if(id == R.string.text_share_sms || id == R.string.text_share_email)
					continue;
				Preference p = new Preference(this);
        		// The key carries the string resource id, e.g. "share_" plus the digits of the id;
        		// the click handler parses them back from offset 6.
        		p.setKey("share_"+id);
		        p.setTitle(id);
		        IShareAuth shareAuth = mShareMgr.getShareAuth(this, id);
		        if(shareAuth!=null && shareAuth.isLogin()){
		        	p.setSummary(R.string.set_share_binded);
		        }else{
		        	p.setSummary(R.string.set_share_unbinded);
		        }
        		shareCat.addPreference(p);
        	}
		}
		XUiStyle style = XPSService.getInstance().getConfig().getUiStyle("main");
		if(style!=null){
			if(style.hasAttribute("setfontcolor")){
				XPreferenceSkin setting = new XPreferenceSkin(style.getColor("setfontcolor"));
				// Only the screen's top-level preferences are visited, and only those implementing
				// IXPreference take the skin colour.
				int nCount= getPreferenceScreen().getPreferenceCount();
				Preference p;
				for(int i=0; i<nCount; i++){
					p = getPreferenceScreen().getPreference(i);
					if(p != null && p instanceof IXPreference){
						IXPreference xp = (IXPreference)p;
						xp.setSkin(setting);
					}
				}
			}
			if(style.hasAttribute("globalcolor")){
				getListView().setBackgroundColor(style.getColor("globalcolor"));
			}	
		}
	}
	
	@Override
	protected void onDestroy() {
		// Registered in onCreate: a finished screen no longer takes preference changes.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	protected Dialog onCreateDialog(int id) {	
		// The shared implementation gets first chance to build the dialog; the platform builds it
		// only when that returns null.
		Dialog dlg = mImpl.onCreateDialog(id);
		if(dlg==null)
			dlg = super.onCreateDialog(id);
		return dlg;
	}

	int mKeyLast = 0;
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 连按两次同一键时，把私有数据库复制到缓存目录
		if(mKeyLast == keyCode && (KeyEvent.KEYCODE_MENU == keyCode || KeyEvent.KEYCODE_TAB == keyCode)){
			String strPath = XPSService.getInstance().getConfig().getPrivateStorePath()+"x.db";
			String strTo = XPSService.getInstance().getConfig().getCachePath()+"x.db";
			XStore.copyFile(strPath, strTo);
		}
		// Stored after the check, so the copy above happens only on the second consecutive press
		// of the same key.
		mKeyLast = keyCode;
		// Default key handling runs only when the shared implementation returns true; otherwise
		// the event is reported as not handled.
		if(mImpl.onKeyDown(keyCode, event))
	        return super.onKeyDown(keyCode, event);
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences shareprefs, String key) {
		XPSConfig x = XPSService.getInstance().getConfig();
		// Only these four keys reach the config; other keys, such as the group name, just refresh
		// summaries.
		if(key.equals("sych_start")){
			x.setSyncOnStartup(shareprefs.getBoolean(key, true));
		}else if(key.equals("login_auto")){
			x.setAutoLogin(shareprefs.getBoolean(key, true));
		}else if(key.equals("img_download")){
			x.setDownloadImage(Integer.parseInt(shareprefs.getString(key, "0")));
		}else if(key.equals("font_size")){
			x.setFontSize(Integer.parseInt(shareprefs.getString(key, "0")));
		}
		updateSummary();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if(preference!=null){
			String key = preference.getKey();
			// Both about entries open the web view with style 6 and the toolbar hidden, differing
			// only in which config URL they load.
			if("about_ent".equals(key)){
	        	XPSChannel data = new XPSChannel();
				data.style = 6;
				data.link =XPSService.getInstance().getConfig().getAboutusUrl();
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("x_data", data);
			    intent.putExtra("x_call_title", this.getTitle());
			    intent.putExtra("toolbar", false);
				startActivityForResult( intent, 0);
	        }else if("about_han".equals(key)){
	        	XPSChannel data = new XPSChannel();
				data.style = 6;
				data.link =XPSService.getInstance().getConfig().getAboutxpsUrl();
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("x_data", data);
			    intent.putExtra("x_call_title", this.getTitle());
			    intent.putExtra("toolbar", false);
				startActivityForResult( intent, 0);
	        }else if(key.startsWith("form_")){
				// The list is fetched again and matched by guid, so a form removed since the
				// screen was built opens nothing.
				List<XPSForm> forms = XPSService.getInstance().getForms(1);
				for(XPSForm form : forms){
					if(form.getGuid().equals(key.substring(5))){
						XPSDataIntent intent = new XPSDataIntent(this, form);
						intent.putExtra("x_call_title", this.getTitle());
						startActivityForResult(intent, 0);	
						break;
					}
				}
	        }else if(key.startsWith("share_")){
	        	Integer shareId = new Integer(key.substring(6));
	        	IShareAuth sa = mShareMgr.getShareAuth(this, shareId);
	        	if(sa!=null){	        		
	        		sa.logout();
	        	}
	        	// The entry is marked unbound even when no auth object was found for the id.
	        	preference.setSummary(R.string.set_share_unbinded);
	        }
			
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
	}
	/**
	 * Maps a list preference's stored value to its display label: with value "1" and entryValues
	 * {"0","1"}, it returns entries[1]. Returns null for non-list preferences, for no match, and
	 * when any exception is thrown, such as from a null value.
	 */
	private CharSequence getCurrentText(Preference p){
		try{
			if(p instanceof ListPreference){
				String v = ((ListPreference)p).getValue();
				CharSequence[] entries = ((ListPreference)p).getEntries();
				CharSequence[] entryValues = ((ListPreference)p).getEntryValues();
				for(int i=0; i<entryValues.length; i++)
					if(v.equals((String)entryValues[i]))
						return (String)entries[i];
			}
		}catch(Exception e){}
		return null;
	}
	private void updateSummary(){
		Preference p;
		CharSequence text;
		p = findPreference("about_han");
		// With the product's own about entry present, the enterprise entry shows the group name;
		// otherwise the enterprise entry is retitled with the app name and shows the version
		// instead.
		if(p!=null){
			p.setSummary(getResources().getString(R.string.version));
			p = findPreference("about_ent");
			if(p!=null)
				p.setSummary(XPSService.getInstance().getConfig().getGroup());
		}else{
			p = findPreference("about_ent");
			if(p!=null){
				p.setTitle(getResources().getString(R.string.text_about)+getResources().getString(R.string.app_name));
				p.setSummary(getResources().getString(R.string.version));
			}
		}
		p = findPreference("img_download");
		text = getCurrentText(p);
		if(text!=null)
			p.setSummary(text);
		p = findPreference("font_size");
		text = getCurrentText(p);
		if(text!=null)
			p.setSummary(text);
	}
	private void logout(){
		// Turning off auto login stops the launch screen from signing straight back in; finish
		// removes settings from the back stack.
		XPSService.getInstance().getConfig().setAutoLogin(false);
    	Intent shows = new Intent(this,Launch.class);
    	startActivity(shows);
    	finish();
	}

	public void showLoadingDialog(String text){
		mImpl.showLoading(text);
	}
}
