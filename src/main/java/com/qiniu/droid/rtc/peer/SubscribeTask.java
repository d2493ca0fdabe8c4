/*
 * Runnable that passes its track list to PeerSession.addConsumersInternal when it runs, so a
 * subscribe can be posted onto a handler.
 */
package com.qiniu.droid.rtc.peer;

import java.util.List;

final class SubscribeTask implements Runnable {
    private final List tracks;
    private final PeerSession session;

    private SubscribeTask(PeerSession session, List tracks) {
        this.tracks = tracks;
        this.session = session;
    }

    public static Runnable create(PeerSession session, List tracks) {
        return new SubscribeTask(session, tracks);
    }

    @Override
    public void run() {
        // do subscribe
        this.session.addConsumersInternal(this.tracks);
    }
}
