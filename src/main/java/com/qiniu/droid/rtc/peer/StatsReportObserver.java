/*
 * Receives raw WebRTC stats reports, has the StatsListener compute a QNStatisticsReport from them,
 * and forwards the result to the session's listener.
 */
package com.qiniu.droid.rtc.peer;

import com.qiniu.droid.rtc.QNStatisticsReport;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

import com.qiniu.droid.rtc.remote.StatsListener;

final class StatsReportObserver implements StatsObserver {
    private final PeerSession session;
    private final StatsListener listener;

    private StatsReportObserver(PeerSession session, StatsListener listener) {
        this.session = session;
        this.listener = listener;
    }

    public static StatsObserver create(PeerSession session, StatsListener listener) {
        return new StatsReportObserver(session, listener);
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        // Nothing is delivered when the computed report is null or the session has no listener.
        QNStatisticsReport report = listener.computeReport(reports);
        if (report != null && session.listener != null) {
            session.listener.onStatisticsReport(report);
        }
    }
}
