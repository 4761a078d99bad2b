/*
 * Builds a fill-in form screen from the form data loaded by openData and submits what the user
 * enters. showFields turns each form field into a table row with a label and an input view whose
 * id is CUSTOM_ID plus the field's index, and postForm walks the same field list in the same
 * order, finding each view by that id and writing its value back into the field before posting.
 * Photo and signature fields hold a cached file path in a view tag; mViewEditing records which
 * view an outside picker, camera or signature result belongs to. Every cached file path is kept in
 * mTmpFiles and deleted in onDestroy.
 */
package com.lorrazo.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.lib.XPSService;
import com.lorrazo.uiadapter.XPSSpinnerAdapter;
import com.lorrazo.util.UIUtil;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XItem;
import com.lorrazo.xlib.ui.XBitmapPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * UI界面，用于显示表单，用户可浏览并填写、提交表单内容。
 *
 */
public class FormActivity extends BaseActivity {
    /**
     * Base id for generated input views: the field at list index i gets CUSTOM_ID + i, which
     * postForm relies on to find its view again.
     */
    final int CUSTOM_ID = 520093697;//自定义字段的开始ID值
    /**
     * Set only when a post starts, so dataDidFinish can tell a post reply from the initial data
     * load.
     */
    protected boolean mPosting;
    protected boolean mIsBuildIn; //是否内置的表单，如登录、注册等。
    protected int mDividerHeight;//字段之间的分隔线高

    /**
     * The view that an outside result belongs to: the tapped photo ImageView, or the parent of the
     * tapped signature button.
     */
    private View mViewEditing;
    /**
     * Created in onCreate, so onDestroy checks it for null in case creation never reached that
     * point.
     */
    private ArrayList<String> mTmpFiles;//使用过的临时文件，退出时删除之。

    /**
     * Defaults for a standalone form; subclasses change mIsBuildIn and mDividerHeight in onCreate
     * before calling super.onCreate.
     */
    public FormActivity()
    {
        mPosting = false;
        mIsBuildIn = false;
        mDividerHeight = 0;
        mViewEditing = null;
        mTmpFiles = null;
    }

    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A built-in form sets its own layout and loads its own data, so the layout, title bar
        // submit button and first data load here happen only for a standalone form.
        if(!mIsBuildIn) {
            setContentView(R.layout.feedback);
            showNavbar();
            getTitleBar().setRightButton(getResources().getString(R.string.text_submit));
            getTitleBar().setRightButton(new View.OnClickListener(){
                public void onClick(View v) {
                    postForm();
                }
                });
            setUpdateIndicator(true);
            openData();
        }

        mTmpFiles = new ArrayList<String>(2);
    }

    /**
     * Code 0 is the only case handled: a post reply shows a success toast, a load reply builds the
     * fields.
     */
    public void dataDidFinish(int code) {
        if(code == 0) {
            setUpdateIndicator(false);
            if( mPosting) {
                showToast(getResources().getString(R.string.text_post_success));
            } else {
                showFields();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes each recorded temporary file, including the shared signature file and any photo
        // copy.
        if(mTmpFiles != null) {
            for(String path : mTmpFiles) {
                File f = new File(path);
                f.delete();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu item ids are the string resource ids, which onContextItemSelected compares
        // against.
        menu.add(Menu.NONE, R.string.text_camera, 1, R.string.text_camera);
        menu.add(Menu.NONE, R.string.text_album, 2, R.string.text_album);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bRet = true;
        // Both the album pick and the camera capture use request code 1, so onActivityResult
        // handles them the same way.
        if(R.string.text_album == item.getItemId()) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
        } else if (R.string.text_camera == item.getItemId()) {
            // The camera writes into a new MediaStore image row; its uri goes to the camera as
            // EXTRA_OUTPUT and is also kept on the tapped view, because a camera result may come
            // back without a data uri.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "xpsform_camera.jpg");
            values.put(MediaStore.Images.Media.DESCRIPTION, "XPS capture");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            mViewEditing.setTag(uri);
            startActivityForResult(intent, 1);
        } else {
            bRet = super.onContextItemSelected(item);
        }
        return bRet;
    }

    /**
     * 生成各个字段的输入控件，并显示出来。
     */
    protected void showFields() {
        // Needs the data from openData to have loaded, since it casts getData() to a form and
        // reads its child fields.
        TableLayout table = (TableLayout) findViewById(R.id.layout_feedback);

        XPSForm form = (XPSForm) getData();
        List<IXData> items = form.getChilds();

        // A standalone form paints its background image behind the table; the built-in dialog sets
        // its own background instead.
        if(!mIsBuildIn && form.background != null && form.background.length() > 0) {
            ((View)table.getParent()).setBackgroundDrawable(new BitmapDrawable(XBitmapPool.getInstance().getBitmap(form.background)));
        }

        int nCount = items.size();

        TableLayout.LayoutParams lpRow = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams lpLabel = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams lpInput = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        lpInput.weight = 1;

        //加入各个分项
        boolean bLastHide = false;
        for(int i=0; i< nCount; i++) {
            // A divider row spanning both columns goes before every row except the first, and only
            // when a divider height is set and bLastHide is false.
            if(!bLastHide && mDividerHeight > 0 && i > 0) {
                TableRow rowDivider = new TableRow(this);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, mDividerHeight);
                lp.span = 2;
                lp.weight = 1;
                lp.setMargins(0, 1, 0, 2);
                View v = new View(this);
                v.setBackgroundColor(getResources().getColor(R.color.list_item_divider));
                rowDivider.addView(v, lp);
                table.addView(rowDivider,lpRow);
            }

            XPSFormField field = (XPSFormField) items.get(i);
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(this);

            // A label field gets a centred title row and no input view with a generated id, so
            // postForm finds no view for its index and skips it.
            if(XPSFormField.TYPE_LABEL == field.type) {//标题，占整行
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label.setTextColor(getResources().getColor(R.color.font_color));
                label.setText(field.desc);

                TableRow.LayoutParams lpTitle = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                lpTitle.span = 2;
                lpTitle.weight = 1;

                label.setGravity(Gravity.CENTER);
                row.addView(label, lpTitle);
            } else {
                View input = getInputView(field, row);
                // Only a hidden field gets no input view; continue skips adding its row and leaves
                // bLastHide unchanged.
                if(input == null) {
                    continue;
                }

                // The index i, not a running count of visible inputs, keeps ids lined up with
                // postForm's walk over the same list.
                input.setId(CUSTOM_ID + i);
                label.setTextColor(getResources().getColor(R.color.font_color));
                label.setText(field.title);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                label.setPadding(0,0,10,0);
                row.addView(label, lpLabel);
                if(input instanceof EditText){
                    EditText et = (EditText) input;
                    int nIme = et.getImeOptions();
                    // The text input for the field at the last index gets Done on the keyboard,
                    // every other one gets Next.
                    if(i+1 == nCount) {
                        et.setImeOptions(nIme|EditorInfo.IME_ACTION_DONE);
                    } else {
                        et.setImeOptions(nIme|EditorInfo.IME_ACTION_NEXT);
                    }
                }
                row.addView(input, lpInput);
            }
            table.addView(row,lpRow);

            // Records whether this field was hidden, for the divider test on the next row.
            if(XPSFormField.TYPE_HIDDEN == field.type ) {
                bLastHide = true;
            } else {
                bLastHide = false;
            }
        }
    }

    /**
     * 返回各字段类型的输入控件，并配置参数。
     * 需根据需要返回不同类型的View，主要是布局时需要。
     */
    private View getInputView(XPSFormField field, ViewGroup parent) {
        View ret = null;
        String strValue = field.getValue();
        EditText input;

        // The first switch builds the special views; any type it does not build leaves ret null
        // and falls through to a plain EditText below.
        switch(field.type) {
            case XPSFormField.TYPE_HIDDEN://不显示
                return null;
            // A GPS value is shown but disabled, so postForm keeps the field's value or reads it
            // from the view's tag rather than the text.
            case XPSFormField.TYPE_GPS://只读
                input = new EditText(this);
                input.setHint(field.desc);
                input.setText(strValue);
                input.setEnabled(false);
                ret = input;
                break;
            case XPSFormField.TYPE_CHECKBOX://多选
                ret = createCheckboxGroupView(field);
                break;
            case XPSFormField.TYPE_RADIOBOX://单选
                ret = createRadioGroupView(field);
                break;
            case XPSFormField.TYPE_SELECT://下拉列表
                Spinner sp = new Spinner(this);
                XPSSpinnerAdapter adapter = new XPSSpinnerAdapter(this);
                adapter.setItems(field.getOptionList());

                sp.setAdapter(adapter);
                ret = sp;
                break;
            case XPSFormField.TYPE_HANDSIGN://手写签名
                ret = getLayoutInflater().inflate(R.layout.form_handsign, parent, false);
                Button btn = (Button) ret.findViewById(R.id.btnSign);
                if(btn != null) {
                    btn.setOnClickListener(mOnSign);
                }
                break;
            // Both photo types share one view, whose layout tag holds the chosen image's cached
            // path.
            case XPSFormField.TYPE_PHOTO:
            case XPSFormField.TYPE_CAMERA://图片
                ret = createPhotoView(field);
                break;
        }//switch

        if(ret == null) {
            input = new EditText(this);
            input.setHint(field.desc);
            input.setText(strValue);
            // A maxLength of zero or less sets no length limit.
            if(field.maxLength > 0) {
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.maxLength)});
            }

            // Only the input type and line count vary here; TYPE_TEXT is limited to one line and
            // TYPE_CONTENT shows at least four.
            switch( field.type ) {
                case XPSFormField.TYPE_TEXT:
                    input.setMaxLines(1);
                    break;
                case XPSFormField.TYPE_URL:
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
                    break;
                case XPSFormField.TYPE_NUMBER:
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case XPSFormField.TYPE_PHONE:
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                case XPSFormField.TYPE_EMAIL:
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                    break;
                case XPSFormField.TYPE_CONTENT:
                    input.setMinLines(4);
                    break;
                case XPSFormField.TYPE_PASSWORD:
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
            ret = input;
        }

        return ret;
    }

    /**
     * Returns a RelativeLayout holding the image at child index 0 and the clear button at index 1;
     * mOnChooseClear relies on that order.
     */
    private View createPhotoView(XPSFormField field) {
        RelativeLayout ly = new RelativeLayout(this);
        ImageView iv = new ImageView(this);
        // Tapping the image records it as the view being edited before the camera or album menu
        // opens, so the result finds its target.
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mViewEditing = v;
                openContextMenu(v);
            }
        });
        // Registering the image lets openContextMenu show the menu built in onCreateContextMenu.
        registerForContextMenu(iv);

        int nSize = UIUtil.getInstance().dipToPx(this, 120);
        ly.addView(iv, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, nSize));

        ImageView btn = new ImageView(this);
        btn.setId(R.id.btn_clear);
        btn.setOnClickListener(mOnChooseClear);
        btn.setImageResource(R.drawable.btn_clear_text);
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nSize = UIUtil.getInstance().dipToPx(this, 32);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(nSize, nSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ly.addView(btn, lp);
        // The clear button stays hidden until onActivityResult has stored a picture.
        btn.setVisibility(View.GONE);
        return ly;
    }

    /**
     * The checkboxes sit in a RadioGroup so that postForm can read them with the same loop as
     * radio buttons, since both are CompoundButtons; a maxLength of 1 lays options out in a row,
     * otherwise in a column.
     */
    private View createCheckboxGroupView(XPSFormField field) {
        RadioGroup rg = new RadioGroup(this);
        if(1 == field.maxLength) {
            rg.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            rg.setOrientation(LinearLayout.VERTICAL);
        }

        List<XItem> options = field.getOptionList();
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        lp.weight =1;
        lp.leftMargin = UIUtil.getInstance().dipToPx(this, 10);

        // Wrapping the stored value in commas lets each option match as a whole item: value "a,c"
        // becomes ",a,c,", which contains ",c," but not ",b,".
        String strValue = field.getValue();
        if( strValue != null) {
            strValue = "," + strValue + ",";
        }

        for(int i=0; i< options.size(); i++) {
            CheckBox cb = new CheckBox(this);
            XItem item =  options.get(i);
            cb.setText(item.Name);
            cb.setTag(item.Value);
            cb.setTextColor(getResources().getColor(R.color.font_color));
            cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            rg.addView(cb, lp);
            // A null value leaves every box unchecked.
            if(strValue != null && strValue.indexOf(","+item.Value+",") >= 0) {
                cb.setChecked( true );
            }
        }

        return rg;
    }

    private View createRadioGroupView(XPSFormField field) {
        RadioGroup rg = new RadioGroup(this);
        if(1 == field.maxLength) {
            rg.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            rg.setOrientation(LinearLayout.VERTICAL);
        }

        List<XItem> options = field.getOptionList();
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.leftMargin = UIUtil.getInstance().dipToPx(this, 10);

        for(int i=0; i< options.size(); i++) {
            RadioButton rb = new RadioButton(this);
            XItem item =  options.get(i);
            rb.setText(item.Name);
            rb.setTag(item.Value);
            rb.setTextColor(getResources().getColor(R.color.font_color));
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            rg.addView(rb, lp);
            // The first option is checked by default, and the option whose value equals the stored
            // value is also checked.
            if(i == 0 || (field.getValue() != null && field.getValue().equals(rb.getTag()))) {
                rb.setChecked( true );
            }
        }

        return rg;
    }

    /**
     * 提交用户填写的表单数据
     */
    protected void postForm() {
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden first, using the focused view's window token or the decor
        // view's if nothing has focus.
        if( imm.isActive() ) {
            View v = getCurrentFocus();
            if( v == null) {
                v = getWindow().peekDecorView();
            }
            if(v != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        XPSForm feedback = (XPSForm) getData();
        List<IXData> items = feedback.getChilds();
        //逐个检查并取得填写的内容
        int nId = CUSTOM_ID;
        // Each field advances nId by one, so the list must be unchanged since showFields for ids
        // and fields to stay matched.
        for( IXData item : items )
        {
            // Hidden and label fields have no view with this id and are skipped.
            View edit = findViewById( nId );
            if( edit == null ) {
                nId++;
                continue;
            }

            XPSFormField field = (XPSFormField) item;
            // Text inputs are the only views checked against required and minLength.
            if( edit instanceof EditText ) {
                // A disabled input only replaces the field's value when its tag holds one;
                // otherwise the loaded value stays.
                if(edit.isEnabled()) {
                    field.setValue(((EditText) edit).getText().toString());
                } else if(edit.getTag() != null) {
                    field.setValue(edit.getTag().toString());
                }
                int nValueSize = 0;
                if(field.getValue() != null) {
                    nValueSize = field.getValue().length();
                }

                // A failed check shows a toast and returns before posting, leaving mPosting false;
                // fields already read keep their new values.
                if( field.required && nValueSize < 1 ) {
                    edit.setFocusable(true);
                    String str = getResources().getString(R.string.alert_need_input);
                    showToast(String.format(str, field.title));
                    return;
                }
                // Example: minLength 6 with text "abc" (length 3) stops the post.
                if( nValueSize < field.minLength ) {
                    edit.setFocusable(true);
                    String str = getResources().getString(R.string.alert_min_char);
                    showToast(String.format(str, field.title, field.minLength));
                    return;
                }
            } else if( edit instanceof RadioGroup ) {
                // Checked items are joined with commas: tags "a" and "c" checked give "a,c", the
                // format createCheckboxGroupView reads back.
                RadioGroup rg = (RadioGroup)edit;
                int nCount = rg.getChildCount();
                StringBuilder sb = new StringBuilder();
                for( int i=0; i < nCount; i++ ) {
                    CompoundButton c = (CompoundButton) rg.getChildAt( i );
                    if( c.isChecked() ) {
                        if( sb.length() > 0 ) {
                            sb.append( ',' );
                        }
                        sb.append( c.getTag() );
                    }
                }
                field.setValue(sb.toString());
            } else if (edit instanceof Spinner) {
                Spinner sp = (Spinner)edit;
                int nSel = sp.getSelectedItemPosition();
                // A negative position means no selection, stored as an empty string.
                if(nSel >= 0) {
                    field.setValue(((XPSSpinnerAdapter) sp.getAdapter()).getItemValue(nSel));
                } else {
                    field.setValue("");
                }
            } else {
                // Photo and signature views keep the cached file path in their tag; an empty
                // string is stored when none was chosen or it was cleared.
                if(edit.getTag() != null) {
                    field.setValue(edit.getTag().toString());
                } else {
                    field.setValue("");
                }
            }

            nId++;
        }

        // mPosting is set before the post so dataDidFinish treats the reply as a submission;
        // result 1 is set as soon as the post is sent.
        setUpdateIndicator(true);
        mPosting = true;
        XPSService.getInstance().postForm(feedback, this);
        setResult(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the photo result and needs mViewEditing, the ImageView tapped in
        // createPhotoView.
        if(requestCode == 1 && mViewEditing != null){
            if(resultCode == RESULT_OK) {
                Uri uri;
                // An album pick returns a data uri; the camera may not, so the uri kept on the
                // view is used.
                if(data == null || data.getData() == null) {
                    // No data uri came back, so use the uri stored on the view by the camera
                    // item.
                    uri = (Uri)mViewEditing.getTag();
                } else {
                    uri = data.getData();
                }
                // The display name supplies the file extension; without one, the uri's path is
                // used instead.
                Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
                String strName = null;
                if(cursor != null && cursor.moveToFirst()) {
                    strName = cursor.getString(0);
                }
                if(cursor != null) {
                    cursor.close();
                }
                if(strName == null) {
                    strName = uri.getPath();
                }
                // Keeps only the extension: "xpsform_camera.jpg" becomes ".jpg". A name with no
                // dot, or whose only dot is first, is kept whole.
                int nIdx = strName.lastIndexOf('.');
                if(nIdx > 0) {
                    strName = strName.substring(nIdx);
                }
                // Numbering by the current list size gives distinct names, for example
                // tmp_fp_0.jpg and then tmp_fp_1.jpg.
                String strPath = XPSService.getInstance().getConfig().getCachePath()+"tmp_fp_"+mTmpFiles.size()+strName;
                // The path goes on the photo layout, where postForm reads it, and the clear button
                // is shown.
                if(saveToFile(uri, strPath)) {
                    ImageView iv = (ImageView)mViewEditing;
                    ((View)iv.getParent()).setTag(strPath);
                    iv.setImageBitmap(XBitmapPool.getInstance().loadBitmap(strPath));

                    // The clear button is found through the image's parent, the layout built in
                    // createPhotoView.
                    View v = ((View)iv.getParent()).findViewById(R.id.btn_clear);
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
                // The path is recorded for deletion in onDestroy whether or not the copy
                // succeeded.
                mTmpFiles.add(strPath);
            } else {
                // A cancelled pick keeps the photo already chosen and drops only the camera's uri.
                mViewEditing.setTag(null);
            }
        } else if(3==requestCode && mViewEditing != null) {//手写签名返回
            // Request 3 is the signature result; mViewEditing is the sign button's parent, which
            // must hold an ivSign image.
            ImageView iv = (ImageView)mViewEditing.findViewById(R.id.ivSign);
            iv.setImageDrawable(null);
            String strPath = XPSService.getInstance().getConfig().getCachePath()+"sign.png";
            // The shared signature file is recorded for deletion even when the user cancels.
            mTmpFiles.add(strPath);
            // Any result other than RESULT_CANCELED counts as a saved signature: its bitmap is
            // shown and its path stored in the tag for postForm.
            if(resultCode != RESULT_CANCELED) {
                Bitmap bm = XBitmapPool.getInstance().loadBitmap(strPath);
                iv.setImageBitmap(bm);
                mViewEditing.setTag(strPath);
            } else {
                mViewEditing.setTag(null);
            }
            // Cleared only after a signature result.
            mViewEditing = null;
        }
    }

    /**
     * Copies the content behind a uri to a local file; returns true only after a full copy, and
     * false if the stream cannot be opened or any step throws.
     */
    private boolean saveToFile(Uri uri, String path) {
        FileOutputStream fout = null;
        InputStream in = null;
        boolean bRet = false;
        try {
            in = getContentResolver().openInputStream(uri);
            // A null stream skips the copy and returns false.
            if(in != null) {
                fout = new FileOutputStream(path);
                int nLen = 1;
                byte[] buf = new byte[4096];
                // Starting nLen at 1 makes the loop run at least once; it copies 4096-byte chunks
                // until read returns zero or less, -1 at the end of the stream.
                while(nLen > 0) {
                    nLen = in.read(buf);
                    if(nLen > 0) {
                        fout.write(buf, 0, nLen);
                    }
                    fout.flush();
                }
                fout.close();
                fout = null;
                in.close();
                return true;
            }
        } catch(Exception e) {
            // On failure both streams are closed quietly, ignoring further errors, and false is
            // returned.
            try {
                if( fout != null )
                    fout.close();
            } catch(Exception ex) {
            }
            try {
                if(in != null)
                    in.close();
            } catch(Exception ex) {
            }
        }
        return bRet;
    }

    /**
     * Opens the signature screen, which writes to the shared sign.png in the cache path; the
     * result comes back under request code 3.
     */
    private View.OnClickListener mOnSign = new View.OnClickListener() {
        public void onClick(View v) {
            // The button's parent is the view whose tag receives the signature path.
            mViewEditing = (View)v.getParent();

            String strPath = XPSService.getInstance().getConfig().getCachePath()+"sign.png";
            Intent it = new Intent(FormActivity.this, SignDialog.class);
            it.putExtra(SignDialog.EXTRA_PATH, strPath);
            startActivityForResult(it, 3);
        }
    };

    /**
     * Undoes a photo choice: hides this button, clears the image at child index 0, and clears the
     * layout tag so postForm sends an empty value.
     */
    private View.OnClickListener mOnChooseClear = new View.OnClickListener() {
        public void onClick(View v) {
            v.setVisibility(View.GONE);
            ViewGroup p = (ViewGroup) v.getParent();
            ImageView iv = (ImageView) p.getChildAt(0);
            iv.setImageDrawable(null);
            p.setTag(null);
        }
    };
}
