/*
 * Keeps an in-memory, timestamped diagnostic text that only grows while enabled and is capped at
 * about LIMIT characters by dropping the oldest lines. Every message is sanitized and cut to 4000
 * characters before it is stored.
 */
package com.welvolix.gear360remote;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DiagnosticLog {
    private static final int LIMIT = 64000;
    private final StringBuilder buffer = new StringBuilder();
    private boolean enabled;

    synchronized void start(String header) {
        // Starting discards earlier text, so each session begins empty.
        buffer.setLength(0);
        enabled = true;
        add(header);
    }

    synchronized void stop() {
        if (enabled) add("Diagnostics stopped by user.");
        enabled = false;
    }

    synchronized void clear() {
        buffer.setLength(0);
        enabled = false;
    }

    synchronized boolean enabled() {
        return enabled;
    }

    synchronized String snapshot() {
        return buffer.toString();
    }

    synchronized void add(String message) {
        if (!enabled) return;
        String clean = sanitize(message);
        if (clean.length() > 4000) clean = clean.substring(0, 4000) + " [truncated]";
        String stamp = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        buffer.append(stamp).append("  ").append(clean).append('\n');
        // Trimming cuts up to the first newline at or after length minus LIMIT, so the buffer
        // starts on a whole line; for example, at 64100 characters the search starts at index 100.
        if (buffer.length() > LIMIT) {
            int cut = buffer.indexOf("\n", buffer.length() - LIMIT);
            buffer.delete(0, cut >= 0 ? cut + 1 : buffer.length() - LIMIT);
        }
    }

    static String sanitize(String value) {
        // URLs are replaced before IPs, so an IP inside a URL becomes [camera-url]; for each
        // keyword, the rest of its line becomes keyword=[redacted], keeping the keyword's original
        // case.
        return value
            .replaceAll("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}", "[address]")
            .replaceAll("(?i)\\b(?:https?|rtsp)://\\S+", "[camera-url]")
            .replaceAll("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b", "[ip-address]")
            .replaceAll("(?im)\\b(password|psword|ssid|serial|imei|authorization|token)\\b[^\\r\\n]*",
                "$1=[redacted]");
    }
}
