/*
 * Runnable that passes its track list to PeerSession.remoteRemoveConsumersInternal when it runs,
 * so an unpublish can be posted onto a handler.
 */
package com.qiniu.droid.rtc.peer;

import java.util.List;

final class UnpublishTask implements Runnable {
    private final List tracks;
    private final PeerSession session;

    private UnpublishTask(PeerSession session, List tracks) {
        this.tracks = tracks;
        this.session = session;
    }

    public static Runnable create(PeerSession session, List tracks) {
        return new UnpublishTask(session, tracks);
    }

    @Override
    public void run() {
        this.session.remoteRemoveConsumersInternal(this.tracks);
    }
}
