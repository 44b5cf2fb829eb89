/*
 * All three strings must match exactly, with case; null arguments give false, since equals is
 * called on the literals.
 */
package com.welvolix.gear360remote;

// Accepts only a successful start response that reports live view.
final class PreviewStart {
    static boolean accepts(String resultCode, String result, String description) {
        return "100".equals(resultCode) && "success".equals(result) && "liveview".equals(description);
    }
}
