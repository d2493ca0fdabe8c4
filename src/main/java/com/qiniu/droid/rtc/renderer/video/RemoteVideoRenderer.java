package com.qiniu.droid.rtc.renderer.video;

import com.qiniu.droid.rtc.QNSurfaceView;

import org.webrtc.VideoSink;

/**
 * Where a remote video track is drawn: a view, or a sink of its frames.
 */
public class RemoteVideoRenderer {
    private QNSurfaceView surfaceView;
    private VideoSink videoSink;

    /**
     * The view and the sink are kept separately, and setting one does not clear the other.
     */
    public void setSurfaceView(QNSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setVideoSink(VideoSink videoSink) {
        this.videoSink = videoSink;
    }
}
