/*
 * Shows a built-in logon form as a dialog on top of the shared form logic. It marks itself as
 * built in and sets a divider before the base onCreate runs, then supplies its own layout and
 * loads data itself. Once loaded, it builds the fields and wires the logon and register buttons; a
 * successful post marks the user logged on and closes the dialog.
 */
package com.lorrazo.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrazo.info.XPSForm;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.XBitmapPool;

public class FormLogonDialog extends FormActivity {
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class skips its own layout, title bar and data
        // load.
        mIsBuildIn = true;
        mDividerHeight = 1;
        // The extra is put on the intent before super.onCreate so the base activity already sees
        // it.
        getIntent().putExtra("x_hide_title", true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_logon);
        openData();
    }

    public void dataDidFinish(int code) {
        if(code == 0) {
            setUpdateIndicator(false);
            if( mPosting) {//登录返回处理
                XPSService.getInstance().setUserLogon(true);
                finish();
            } else {
                XPSForm form = (XPSForm)getData();
                // The background goes on the window's decor view, and only if the pool returns a
                // bitmap.
                if(form.background != null && form.background.length() > 0) {
                    Bitmap bm = XBitmapPool.getInstance().getBitmap(form.background);
                    if(bm != null) {
                        View view = getWindow().getDecorView();
                        view.setBackgroundDrawable(new BitmapDrawable(bm));
                    }
                }

                showFields();
                Button btn = (Button)findViewById(R.id.btn_register);
                if(btn != null) {
                    // The register button stays only if form "2" is available, and otherwise is
                    // hidden.
                    XPSForm reg = XPSService.getInstance().getForm("2");
                    if(reg != null) {
                        btn.setOnClickListener(mOnRegistre);
                    } else {
                        btn.setVisibility(View.GONE);
                    }
                }

                btn = (Button)findViewById(R.id.btn_logon);
                if(btn != null) {
                    btn.setOnClickListener(mOnLogon);
                }
            }
        }
    }

    View.OnClickListener mOnRegistre = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens form "2" as its own form screen with request code 0.
            XPSForm form = XPSService.getInstance().getForm("2");

            XPSDataIntent it = new XPSDataIntent(FormLogonDialog.this, form);
            startActivityForResult(it, 0);
        }
    };

    View.OnClickListener mOnLogon = new View.OnClickListener() {
        public void onClick(View v) {
            postForm();
        }
    };
}
