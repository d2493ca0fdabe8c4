// Stand-in for com.uuzuche.lib_zxing.activity.ZXingLibrary (lib_zxing, not served here): notes the screen size
// the scan screen is laid out for.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

public class ZXingLibrary {

    public static DisplayMetrics displayMetrics;

    public static void initDisplayOpinion(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }
}
