/*
 * A settings preference that shows either a login form or the logged-in user's name with a logout
 * button, depending on whether the config holds a user token. onCreateView inflates the layout and
 * takes the hosting context as a SettingActivity, and onBindView keeps the bound view that
 * showView, logon and logout then search. logon and logout show a loading dialog and pass this
 * object to XPSService as the listener. The dataDidFinish and dataDidFail callbacks remove that
 * dialog and redraw.
 */
package com.lorrazo.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.util.UIUtil;
import com.lorrazo.xlib.util.XException;

public class LoginPreference extends Preference implements XPSDataListener {

	private View mViewLogon = null;
	private SettingActivity mActivity = null;


	public LoginPreference(Context context) {
		super(context);
	}

	public LoginPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		mViewLogon = view;

		super.onBindView(view);

		showView(true);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		
		// The cast requires this preference to be shown inside a SettingActivity; any other host
		// throws ClassCastException.
		mActivity = (SettingActivity) getContext();
		return LayoutInflater.from(getContext()).inflate(R.layout.setting_logon,
				null);
	}

	/**
	 * With reset true the user field is refilled from the saved name; with false, after a failed
	 * login, the typed name stays. The password field is cleared either way.
	 */
	private void showView(boolean reset) {
		Button btnLogon = (Button) mViewLogon.findViewById(R.id.btn_logon);
		String user= XPSService.getInstance().getConfig().getUserName();

		// A stored token alone decides which half of the layout is visible.
		if (XPSService.getInstance().getConfig().getUserToken() != null) {
			// logon view
			mViewLogon.findViewById(R.id.lyLogon).setVisibility(View.GONE);
			mViewLogon.findViewById(R.id.lyLogout).setVisibility(
					View.VISIBLE);
			TextView tvUser = (TextView) mViewLogon.findViewById(R.id.tv_user);
			tvUser.setText(user);

			btnLogon.setText(R.string.set_logout);
			btnLogon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					logout();
				}
			});
		} else {
			mViewLogon.findViewById(R.id.lyLogon).setVisibility(View.VISIBLE);
			mViewLogon.findViewById(R.id.lyLogout).setVisibility(
					View.GONE);
			EditText userEdit = (EditText) mViewLogon.findViewById(R.id.edit_user);
			if (reset)
				userEdit.setText(user);
			EditText passEdit = (EditText) mViewLogon.findViewById(R.id.edit_pass);
			passEdit.setText(null);

			btnLogon.setText(R.string.set_logon);
			btnLogon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					logon();
				}
			});
		}
	}

	protected void logon() {
		EditText userEdit = (EditText) mViewLogon.findViewById(R.id.edit_user);
		String strUser = userEdit.getText().toString();
		EditText passEdit = (EditText) mViewLogon.findViewById(R.id.edit_pass);
		String strPass = passEdit.getText().toString();
		CheckBox autoLogonBox = (CheckBox) mViewLogon.findViewById(
				R.id.cbAutoLogon);

		// The user name is always saved, while the password is saved only when auto-logon is
		// checked.
		XPSService.getInstance().getConfig().setSaveUser(true);
		XPSService.getInstance().getConfig()
				.setSavePass(autoLogonBox.isChecked());

		// hide input
		InputMethodManager imm = (InputMethodManager) 
				mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(mActivity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		mActivity.showLoadingDialog(mActivity.getResources().getString(R.string.text_logoning));

		XPSService.getInstance().userLogon(strUser, strPass, this);
	}

	protected void logout() {
		mActivity.showLoadingDialog(
				mActivity.getResources().getString(R.string.text_logouting));
		XPSService.getInstance().userLogout(this);
	}

	@Override
	public void dataDidFinish(int flag) {
		// Only flag 0 removes the loading dialog and redraws; other flags leave the dialog
		// showing.
		if (0 == flag) {
			mActivity.removeDialog(BaseActivity.DIALOG_LOADING);
			showView(true);
		}
	}

	@Override
	public void dataDidFail(XException error) {
		mActivity.removeDialog(BaseActivity.DIALOG_LOADING);
		// An invalid-user error gets its own message; any other error goes to the generic
		// exception display.
		if (XException.GROUP_USER_INVAILD == error.Code)
			Toast.makeText(getContext(), R.string.err_auth_invalid,
					Toast.LENGTH_LONG).show();
		else
			UIUtil.getInstance().showException(getContext(), error);
		showView(false);
	}

}
