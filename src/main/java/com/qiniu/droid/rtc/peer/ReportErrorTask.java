/*
 * Wraps a connection and an error into a Runnable, so the error can be posted to a thread and
 * delivered later through BasePeerConnection.deliverError. The private constructor leaves the
 * static create as the only way to build one.
 */
package com.qiniu.droid.rtc.peer;

import com.qiniu.droid.rtc.error.RtcError;

/**
 * Delivers an error to the connection's listener on its handler thread.
 */
final class ReportErrorTask implements Runnable {
    private final BasePeerConnection connection;
    private final RtcError error;

    private ReportErrorTask(BasePeerConnection connection, RtcError error) {
        this.connection = connection;
        this.error = error;
    }

    public static Runnable create(BasePeerConnection connection, RtcError error) {
        return new ReportErrorTask(connection, error);
    }

    @Override
    public void run() {
        BasePeerConnection.deliverError(connection, error);
    }
}
