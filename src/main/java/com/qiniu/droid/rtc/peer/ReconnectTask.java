/*
 * Posted when the state becomes FAILED, or from tryAutoReconnect, so that autoReconnect runs on
 * the connection's handler thread.
 */
package com.qiniu.droid.rtc.peer;

final class ReconnectTask implements Runnable {
    private final BasePeerConnection session;

    private ReconnectTask(BasePeerConnection session) {
        this.session = session;
    }

    public static Runnable create(BasePeerConnection session) {
        return new ReconnectTask(session);
    }

    @Override
    public void run() {
        // do reconnect
        session.autoReconnect();
    }
}
