package com.qiniu.droid.rtc.peer;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the connection's close work on its handler thread and releases the waiting close().
 */
final class CloseTask implements Runnable {
    private final BasePeerConnection connection;
    private final CountDownLatch latch;

    /**
     * The constructor is private. Instances come only from create(), typed as a plain Runnable to
     * post on the handler.
     */
    private CloseTask(BasePeerConnection connection, CountDownLatch latch) {
        this.connection = connection;
        this.latch = latch;
    }

    public static Runnable create(BasePeerConnection connection, CountDownLatch latch) {
        return new CloseTask(connection, latch);
    }

    @Override
    public void run() {
        BasePeerConnection.completeClose(connection, latch);
    }
}
