/*
 * A one-shot latch is released by the first of acceptance or stream end. Both setters are
 * synchronized, so acceptance cannot be recorded once end has been seen.
 */
package com.welvolix.gear360remote;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// HTTP acceptance and stream end are tracked separately, so an ended stream is never counted as ready.
final class PreviewConnectionReadiness {
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile boolean accepted;
    private volatile boolean ended;

    synchronized void accepted() {
        if (!ended) {
            accepted = true;
            latch.countDown();
        }
    }

    synchronized void ended() {
        ended = true;
        latch.countDown();
    }

    boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // A timeout gives false, and so does acceptance followed by an end before the check.
        return latch.await(timeout, unit) && accepted && !ended;
    }

    boolean isAccepted() {
        return accepted && !ended;
    }
}
