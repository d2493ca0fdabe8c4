package com.qiniu.droid.rtc.peer;

/**
 * Runnable wrapper so the session's ICE restart can be posted to a handler and run on its thread.
 */
final class RestartIceTask implements Runnable {
    private final PeerSession session;

    private RestartIceTask(PeerSession session) {
        this.session = session;
    }

    public static Runnable create(PeerSession session) {
        return new RestartIceTask(session);
    }

    @Override
    public void run() {
        // do restart ice
        session.restartIce();
    }
}
