/*
 * Carries one track's statistics as public mutable fields set by whoever builds the report. Audio
 * and video fields sit side by side, so a report for a track of one kind keeps the other kind's
 * fields at whatever the builder left, 0 by default.
 */
package com.qiniu.droid.rtc;

/**
 * Statistics of one track over the last period: bitrates in bps, loss rates in percent.
 */
public class QNStatisticsReport {
    public String userId;
    public String trackId;
    public QNTrackKind trackKind;
    public int videoBitrate;
    public int videoPacketLostRate;
    public int frameRate;
    public int width;
    public int height;
    public int audioBitrate;
    public int audioPacketLostRate;

    @Override
    public String toString() {
        // Prints every field, audio figures before video ones, with trackKind shown by its enum
        // name or as null.
        return "QNStatisticsReport{userId=" + userId + ", trackId=" + trackId + ", trackKind=" + trackKind
                + ", audioBitrate=" + audioBitrate + ", audioPacketLostRate=" + audioPacketLostRate
                + ", videoBitrate=" + videoBitrate + ", videoPacketLostRate=" + videoPacketLostRate
                + ", frameRate=" + frameRate + ", width=" + width + ", height=" + height + "}";
    }
}
