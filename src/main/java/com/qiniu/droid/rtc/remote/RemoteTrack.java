/*
 * Turns a remote track's WebRTC stats into a QNStatisticsReport and holds the video and audio
 * renderers the track is shown and heard through. computeReport walks the ssrc reports and hands
 * each one to buildReport. buildReport reads the byte, packet and frame values, then works out
 * bitrate and loss rate from how far the counters moved since the last call. Those counters and
 * the last timestamp live in one TrackStats object. buildReport both reads and updates them, and
 * computeReport stamps the time only after every report is done. So the first computeReport call
 * returns null, and each later one covers the time since the call before it.
 */
package com.qiniu.droid.rtc.remote;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.renderer.audio.RemoteAudioRenderer;
import com.qiniu.droid.rtc.renderer.video.RemoteVideoRenderer;
import com.qiniu.droid.rtc.stats.TrackStats;
import com.qiniu.droid.rtc.util.HashUtils;
import com.qiniu.droid.rtc.util.StatsUtils;

import java.util.Collection;
import java.util.Map;

import org.webrtc.StatsReport;

/**
 * The remote video or audio track info.
 *
 * @see QNTrackInfo
 */
public class RemoteTrack extends QNTrackInfo {
    /**
     * Created lazily by computeReport. buildReport reads it without a null check, so it may only
     * run from inside computeReport.
     */
    private TrackStats stats;
    private RemoteVideoRenderer videoRenderer = new RemoteVideoRenderer();
    private RemoteAudioRenderer audioRenderer = new RemoteAudioRenderer();

    RemoteTrack() {
    }

    public void setTrackId(String trackId) {
        mTrackId = trackId;
    }

    /**
     * Also passes the new id on to the audio renderer, so setting it here keeps the two in step.
     */
    public void setUserId(String userId) {
        this.mUserId = userId;
        if (audioRenderer != null) {
            audioRenderer.setUserId(mUserId);
        }
    }

    RemoteVideoRenderer getVideoRenderer() {
        return videoRenderer;
    }

    RemoteAudioRenderer getAudioRenderer() {
        return audioRenderer;
    }

    /**
     * Bind the view used to display this track
     *
     * @param sv : the {@link QNSurfaceView} which used to display the video.
     */
    public void setVideoView(QNSurfaceView sv) {
        if (videoRenderer != null) {
            videoRenderer.setSurfaceView(sv);
        }
    }

    /**
     * Set the callback to listen to the remote audio data
     *
     * @param callback : callback which used to listen to the remote audio data.
     */
    public void setAudioCallback(QNRemoteAudioCallback callback) {
        if (audioRenderer != null) {
            audioRenderer.setAudioCallback(callback);
        }
    }

    /**
     * Clears the video sink and the audio callback but keeps both renderer objects for later use.
     */
    protected void clearRenderers() {
        if (videoRenderer != null) {
            videoRenderer.setVideoSink(null);
        }
        if (audioRenderer != null) {
            audioRenderer.setAudioCallback(null);
        }
    }

    void setTrackKind(QNTrackKind kind) {
        mTrackKind = kind;
    }

    /**
     * Two tracks are equal when their track ids match, and hashCode hashes only that id, so the
     * two stay consistent. A track with a null id equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if (mTrackId == null) {
            return false;
        }
        if (o instanceof RemoteTrack) {
            RemoteTrack another = (RemoteTrack) o;
            return mTrackId.equals(another.mTrackId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(23, mTrackId);
    }

    public QNStatisticsReport computeReport(StatsReport[] results) {
        if (stats == null) {
            stats = new TrackStats();
        }

        QNStatisticsReport statisticsReport = new QNStatisticsReport();
        statisticsReport.userId = getUserId();
        statisticsReport.trackId = getTrackId();
        statisticsReport.trackKind = getTrackKind();

        for (StatsReport report : results) {
            // If an id contains both "send" and "recv", it is treated as send. When several
            // reports share a media type, the last one decides the copied fields.
            boolean send = report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send");
            boolean recv = report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv");
            if (send || recv) {
                QNStatisticsReport info = buildReport(report, send);
                if (info != null) {
                    if (isVideoReport(report)) {
                        statisticsReport.videoBitrate = info.videoBitrate;
                        statisticsReport.videoPacketLostRate = info.videoPacketLostRate;
                        statisticsReport.frameRate = info.frameRate;
                        statisticsReport.width = info.width;
                        statisticsReport.height = info.height;
                    } else {
                        statisticsReport.audioBitrate = info.audioBitrate;
                        statisticsReport.audioPacketLostRate = info.audioPacketLostRate;
                    }
                }
            }
        }

        // The first call only records the timestamp, so there is nothing to report yet
        long lastTime = stats.lastTimestamp;
        // This is set only after every report is built, so all buildReport calls in this pass
        // measure from the same earlier timestamp.
        stats.lastTimestamp = System.currentTimeMillis();
        return lastTime <= 0 ? null : statisticsReport;
    }

    private QNStatisticsReport buildReport(StatsReport report, boolean send) {
        if (report == null) {
            return null;
        }

        Map<String, String> values = StatsUtils.getValues(report);
        if (values == null || values.isEmpty()) {
            return null;
        }

        if (!isVideoReport(report) && !isAudioReport(report)) {
            return null;
        }

        QNStatisticsReport statisticsReport = new QNStatisticsReport();

        String packetsLostStr = values.get("packetsLost");
        String packetsStr = values.get(send ? "packetsSent" : "packetsReceived");
        String bytesStr = values.get(send ? "bytesSent" : "bytesReceived");
        // Clamped to at least 1 ms. On the first call lastTimestamp is 0, so the interval spans
        // the whole epoch and the bitrate comes out near zero. computeReport discards that result,
        // but the byte and packet counters are still stored here.
        long interval = Math.max(1, System.currentTimeMillis() - stats.lastTimestamp);

        if (StatsUtils.isNumeric(bytesStr)) {
            long bytes = Long.parseLong(bytesStr);
            // A zero byte count drops the whole report before any counter is touched, so the
            // previous baseline stays in place.
            if (bytes == 0) {
                return null;
            }

            if (isVideoReport(report)) {
                statisticsReport.videoBitrate = calcBitrate(bytes, stats.videoBytes, interval);
                stats.videoBytes = bytes;
            } else {
                statisticsReport.audioBitrate = calcBitrate(bytes, stats.audioBytes, interval);
                stats.audioBytes = bytes;
            }
        }

        // The stored lost count only goes up, while the packet count is always overwritten. If the
        // lost counter goes down, the next delta is clamped to 0 rather than treated as a fresh
        // start.
        if (StatsUtils.isNumeric(packetsLostStr) && StatsUtils.isNumeric(packetsStr)) {
            long packets = Long.parseLong(packetsStr);
            long packetsLost = Long.parseLong(packetsLostStr);
            if (isVideoReport(report)) {
                statisticsReport.videoPacketLostRate = calcPacketLostRate(packetsLost, packets, stats.videoPacketsLost, stats.videoPackets);
                if (packetsLost > stats.videoPacketsLost) {
                    stats.videoPacketsLost = packetsLost;
                }
                stats.videoPackets = packets;
            } else {
                statisticsReport.audioPacketLostRate = calcPacketLostRate(packetsLost, packets, stats.audioPacketsLost, stats.audioPackets);
                if (packetsLost > stats.audioPacketsLost) {
                    stats.audioPacketsLost = packetsLost;
                }
                stats.audioPackets = packets;
            }
        }

        if (isVideoReport(report)) {
            // Frame keys are chosen by direction, the same way as the byte and packet keys. Each
            // field is set only when its value is numeric, and otherwise it keeps the report's
            // default.
            String frameRateStr = values.get(send ? "googFrameRateSent" : "googFrameRateReceived");
            String frameWidthStr = values.get(send ? "googFrameWidthSent" : "googFrameWidthReceived");
            String frameHeightStr = values.get(send ? "googFrameHeightSent" : "googFrameHeightReceived");

            if (StatsUtils.isNumeric(frameRateStr)) {
                statisticsReport.frameRate = Integer.parseInt(frameRateStr);
            }
            if (StatsUtils.isNumeric(frameWidthStr)) {
                statisticsReport.width = Integer.parseInt(frameWidthStr);
            }
            if (StatsUtils.isNumeric(frameHeightStr)) {
                statisticsReport.height = Integer.parseInt(frameHeightStr);
            }
        }

        return statisticsReport;
    }

    /**
     * The media type comes from the report's "mediaType" value. buildReport drops any report that
     * is neither video nor audio.
     */
    private static boolean isVideoReport(StatsReport report) {
        Map<String, String> statsMap = StatsUtils.getValues(report);
        return "video".equals(statsMap.get("mediaType"));
    }

    private static boolean isAudioReport(StatsReport report) {
        Map<String, String> statsMap = StatsUtils.getValues(report);
        return "audio".equals(statsMap.get("mediaType"));
    }

    /**
     * Bits per second over the interval, e.g. 250000 bytes now minus 0 before, over 2000 ms, gives
     * 250000*8*1000/2000 = 1000000. A counter that did not move gives 0; one that went down (it
     * restarted) counts its whole new total as the delta. The result is truncated to int.
     */
    private static int calcBitrate(long newBytes, long oldBytes, long interval) {
        int bitsPerByte = 8;
        return interval <= 0 ? (int) (newBytes * bitsPerByte * 1000) : (int) ((newBytes >= oldBytes ? (newBytes - oldBytes) * bitsPerByte * 1000 : newBytes * bitsPerByte * 1000) / interval);
    }

    /**
     * Loss over the interval as a percent of lost plus received. Example: lost goes 10 to 15 and
     * packets go 1000 to 1095, so 100*5/(5+95) = 5. If the packet count did not grow, the whole
     * new total is used instead. If both parts are zero, the float division gives NaN, and casting
     * NaN to int yields 0.
     */
    private static int calcPacketLostRate(long newPacketsLost, long newPackets, long oldPacketsLost, long oldPackets) {
        newPacketsLost = Math.max(0, newPacketsLost - oldPacketsLost);
        float totalPackets = newPackets - oldPackets <= 0 ? newPackets : newPackets - oldPackets;
        return (int) (100 * (float) newPacketsLost / (newPacketsLost + totalPackets));
    }

    /**
     * Scans the collection in order and returns the first track whose id matches, skipping null
     * entries. A null info or an empty id returns null at once.
     */
    static RemoteTrack findTrack(@NonNull Collection<RemoteTrack> tracks, RemoteTrackInfo info) {
        if (info == null || TextUtils.isEmpty(info.getTrackId())) {
            return null;
        }

        for (RemoteTrack track : tracks) {
            if (track != null && info.getTrackId().equals(track.getTrackId())) {
                return track;
            }
        }

        return null;
    }
}
