/*
 * With these values connectionBudgetMs gives (4000 + 7000) * 3 + 1000 * 2 = 35000 ms, below the
 * 40-second ready wait.
 */
package com.welvolix.gear360remote;

// Timeouts and retries for connecting to the camera's live-view stream.
final class PreviewTiming {
    static final int ATTEMPTS = 3;
    static final int READY_WAIT_SECONDS = 40;
    static final int CONNECT_TIMEOUT_MS = 4_000;
    static final int READ_TIMEOUT_MS = 7_000;
    static final int RETRY_DELAY_MS = 1_000;

    static int connectionBudgetMs() {
        return (CONNECT_TIMEOUT_MS + READ_TIMEOUT_MS) * ATTEMPTS + RETRY_DELAY_MS * (ATTEMPTS - 1);
    }
}
