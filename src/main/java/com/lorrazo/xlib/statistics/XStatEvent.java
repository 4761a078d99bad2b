/*
 * Static entry points for event statistics: onDataBegin, onDataEnd and onAllDataEnd pass straight
 * to XStatistic's begin, end and endAll timers, while the activity pause, resume and event hooks
 * do nothing.
 */
package com.lorrazo.xlib.statistics;

import android.app.Activity;

import com.lorrazo.xlib.data.IXData;

/**
 * 统计某一事件
 */
public class XStatEvent {

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    //begin
    public static void onDataBegin(IXData data) {
        XStatistic.begin(data);
    }

    //end
    public static void onDataEnd(IXData data) {
        XStatistic.end(data);
    }

    //all end
    public static void onAllDataEnd() {
        XStatistic.endAll();

    }

    public static void onEvent(Activity activity, String strType, String strRef) {
    }

}
