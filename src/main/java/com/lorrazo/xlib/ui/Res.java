/*
 * Holds Android resource ids looked up by name at run time against the calling app's package, so
 * library views can use resources that the host app supplies. Every field starts at 0 and keeps
 * that value until init runs, so init must be called with a Context before any view code reads
 * these ids.
 */
package com.lorrazo.xlib.ui;

import android.content.Context;
import android.content.res.Resources;

public class Res {

    public static class layout{
        public static int list_item_editmode = 0;
    }

    public static class drawable{
        public static int xps_icon_no = 0;
        public static int icon_default_b = 0;
        public static int btn_edit_item_1 = 0;
        public static int btn_edit_item_2 = 0;
    }

    /**
     * These hold string resource ids, not the strings themselves; read the text through the
     * Resources of the same context.
     */
    public static class string{
        public static int app_code = 0;
        public static int use_stconvert = 0;
    }

    public static class id{
        public static int btn_delete_item = 0;
        public static int btn_edit_item = 0;
        public static int img_icon = 0;
        public static int iv_drag = 0;
        public static int pbar_loading = 0;
        public static int text_title = 0;
        public static int text_desc = 0;
        public static int tv_empty = 0;
        public static int tv_title = 0;
        public static int vs_list_item = 0;
    }

    /**
     * Resolves each name within the context's own package. getIdentifier returns 0 for a name the
     * package does not define, so a missing resource leaves its field at 0. Calling init again
     * with another context overwrites every value.
     */
    public static void init(Context context){
        Resources res = context.getResources();
        String strPack = context.getPackageName();

        id.btn_delete_item = res.getIdentifier("btn_delete_item", "id", strPack);
        id.btn_edit_item = res.getIdentifier("btn_edit_item", "id", strPack);
        id.img_icon = res.getIdentifier("img_icon", "id", strPack);
        id.iv_drag = res.getIdentifier("iv_drag", "id", strPack);
        id.pbar_loading = res.getIdentifier("pbar_loading", "id", strPack);
        id.text_desc = res.getIdentifier("text_desc", "id", strPack);
        id.text_title = res.getIdentifier("text_title", "id", strPack);
        id.tv_empty = res.getIdentifier("tv_empty", "id", strPack);
        id.tv_title = res.getIdentifier("tv_title", "id", strPack);
        id.vs_list_item = res.getIdentifier("vs_list_item", "id", strPack);

        drawable.xps_icon_no = res.getIdentifier("xps_icon_no", "drawable", strPack);
        drawable.icon_default_b = res.getIdentifier("icon_default_b", "drawable", strPack);
        drawable.btn_edit_item_1 = res.getIdentifier("btn_edit_item_1", "drawable", strPack);
        drawable.btn_edit_item_2 = res.getIdentifier("btn_edit_item_2", "drawable", strPack);

        layout.list_item_editmode = res.getIdentifier("list_item_editmode", "layout", strPack);

        string.app_code = res.getIdentifier("app_code", "string", strPack);
        string.use_stconvert = res.getIdentifier("use_stconvert", "string", strPack);
    }
}
