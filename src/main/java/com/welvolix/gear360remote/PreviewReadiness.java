/*
 * One-shot signal from rendering: the latch opens on the first frame or on the end, and the result
 * depends on the flag at the time of the check.
 */
package com.welvolix.gear360remote;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class PreviewReadiness {
    private final CountDownLatch complete = new CountDownLatch(1);
    private volatile boolean rendered;

    void frameRendered() {
        rendered = true;
        complete.countDown();
    }

    void ended() {
        rendered = false;
        complete.countDown();
    }

    boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // A timeout gives false, and an end after the first frame makes later calls false too.
        return complete.await(timeout, unit) && rendered;
    }
}
