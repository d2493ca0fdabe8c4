/*
 * Posted when the state becomes DISCONNECTED, or from tryAutoReconnect, so that restartIce runs on
 * the connection's handler thread.
 */
package com.qiniu.droid.rtc.peer;

final class RestartIceTask implements Runnable {
    private final BasePeerConnection session;

    private RestartIceTask(BasePeerConnection session) {
        this.session = session;
    }

    public static Runnable create(BasePeerConnection session) {
        return new RestartIceTask(session);
    }

    @Override
    public void run() {
        // do restart ice
        session.restartIce();
    }
}
