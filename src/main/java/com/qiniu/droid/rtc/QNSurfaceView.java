package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The view a remote video track is shown in.
 */
public class QNSurfaceView extends SurfaceView {
    public QNSurfaceView(Context context) {
        super(context);
    }

    /**
     * This constructor lets the view be inflated from an XML layout.
     */
    public QNSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
