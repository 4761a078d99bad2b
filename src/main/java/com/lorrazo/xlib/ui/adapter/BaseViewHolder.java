/*
 * Holds a list row's edit, delete and drag-handle views, which setEdit looks up by id in the row
 * view; any id the layout lacks leaves that field null.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.Res;

public class BaseViewHolder {
	public View btnEdit;
    public View btnDelete;
    
    public ImageView ivDrag;
    
    public void setEdit(View convertView) {
    	btnEdit = convertView.findViewById(Res.id.btn_edit_item);
    	btnDelete = convertView.findViewById(Res.id.btn_delete_item);
        ivDrag = (ImageView) convertView.findViewById(Res.id.iv_drag);
    }
}
