/*
 * Keeps the latest photo count and free-space percentage, fed from widget info through
 * Protocol.description and from status messages matched by a pattern. Each value stays null until
 * first reported, and label shows "Not reported yet" for it; reset clears both.
 */
package com.welvolix.gear360remote;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Tracks the last reported photo capacity and SD card free space for display.
final class PhotoCapacity {
    /**
     * Matches "Capacity: photos remaining=120" or a ShotResponse message containing "photos
     * remaining=120", with the digits ending at ";" or at the end of the text.
     */
    private static final Pattern SHOTS = Pattern.compile("(?:^Capacity: |^Photo: ShotResponse received; .*?)photos remaining=([0-9]+)(?:;|$)");

    private Long shots;
    private Integer freePercent;

    void reset() {
        shots = null;
        freePercent = null;
    }

    /**
     * For example, free 999 of total 1000 floors to 99 percent.
     */
    void widget(JSONObject info) {
        Long free = number(Protocol.description(info, "free-memory"));
        Long total = number(Protocol.description(info, "total-memory"));
        // A missing or non-numeric field leaves the previous percentage unchanged.
        if (free == null || total == null) {
            return;
        }
        // An inconsistent report clears the percentage instead of showing a wrong value.
        freePercent = total > 0 && free <= total ? (int) Math.floor((double) free * 100.0 / total) : null;
    }

    boolean summary(String message) {
        Matcher value = SHOTS.matcher(message);
        if (!value.find()) {
            return false;
        }
        Long observed = number(value.group(1));
        // A digit run too long for a long fails here, and the previous count is kept.
        if (observed == null) {
            return false;
        }
        shots = observed;
        return true;
    }

    private static Long number(String value) {
        try {
            // Only plain digit strings are accepted; "-5" and "1.5" give null, and overflow is
            // caught as null.
            return value.matches("[0-9]+") ? Long.parseLong(value) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    String label() {
        // US grouping is used, so 1234 prints as "1,234".
        String photos = shots == null ? "Not reported yet"
                : NumberFormat.getIntegerInstance(Locale.US).format(shots) + " (estimate, last reported)";
        String card = freePercent == null ? "Not reported yet" : freePercent + "% (last reported)";
        return "Photos Remaining: " + photos + "\nSD Card Free: " + card;
    }
}
