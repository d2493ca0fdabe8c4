/*
 * Runnable that passes its track list to PeerSession.addConsumers when it runs, so the call can be
 * posted to a handler instead of being made directly.
 */
package com.qiniu.droid.rtc.peer;

import java.util.List;

final class PublishTask implements Runnable {
    private final List tracks;
    private final PeerSession session;

    private PublishTask(PeerSession session, List tracks) {
        this.tracks = tracks;
        this.session = session;
    }

    public static Runnable create(PeerSession session, List tracks) {
        return new PublishTask(session, tracks);
    }

    @Override
    public void run() {
        this.session.addConsumers(this.tracks);
    }
}
