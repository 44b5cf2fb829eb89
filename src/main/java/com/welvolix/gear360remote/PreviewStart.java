/*
 * All three strings must match exactly, with case; null arguments give false, since equals is
 * called on the literals.
 */
package com.welvolix.gear360remote;

// Accepts only a successful start response that reports live view.
final class PreviewStart {
    static boolean accepts(String httpCode, String status, String statusValue) {
        return "100".equals(httpCode) && "success".equals(status) && "liveview".equals(statusValue);
    }
}
