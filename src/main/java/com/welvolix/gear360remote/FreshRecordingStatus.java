/*
 * Captures only the first recording-state report: "false" means idle, "true" means recording, and
 * anything else means unknown. awaitIdle waits for that first report and returns true only if it
 * said idle.
 */
package com.welvolix.gear360remote;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class FreshRecordingStatus {
    private final CountDownLatch arrived = new CountDownLatch(1);
    private volatile String state = "unknown";

    /**
     * Synchronized so that two racing reports cannot both pass the count check; every later call
     * is ignored.
     */
    synchronized void accept(String reportedState) {
        if (arrived.getCount() == 0) {
            return;
        }
        state = "false".equalsIgnoreCase(reportedState.trim()) ? "idle"
                : "true".equalsIgnoreCase(reportedState.trim()) ? "recording" : "unknown";
        arrived.countDown();
    }

    boolean awaitIdle(long time, TimeUnit unit) throws InterruptedException {
        return arrived.await(time, unit) && "idle".equals(state);
    }

    String state() {
        return state;
    }
}
