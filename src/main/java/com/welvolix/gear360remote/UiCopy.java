/*
 * Turns internal status and diagnostic strings into short messages for the user. It matches
 * prefixes and substrings on a lowercased copy, in a fixed order, and returns the first match.
 * `preview` tries live-view wording first and then falls back to `status`. Text that matches
 * nothing is returned with two phrases recapitalised, so the order of the checks decides the
 * result whenever a string holds several keywords.
 */
package com.welvolix.gear360remote;

import java.util.Locale;

final class UiCopy {
    /** Convert technical messages into short photographer-facing status language. */
    static String status(String details) {
        String lower = details.toLowerCase(Locale.US);
        if (lower.startsWith("photo capture unconfirmed")) {
            return "Photo not confirmed. Check the camera before trying again.";
        }
        if (lower.contains("preview recovery failed")) {
            return "Live view could not return. Check the camera before reconnecting.";
        }
        if (lower.startsWith("camera confirmed idle")) {
            return "The camera is not recording. Live view stays open.";
        }
        if (lower.contains("authentication library")) {
            return "This phone could not connect securely to the camera.";
        }
        if (lower.contains("video command unconfirmed")) {
            return "Video status is uncertain. Check the camera; use its shutter to stop if needed.";
        }
        // This must stay ahead of the plain "stop acknowledged" check below, or a reply with "no
        // mp4" would get the clip-ready message instead.
        if (lower.contains("stop acknowledged") && lower.contains("no mp4")) {
            return "Recording stopped. Check the SD card for your video.";
        }
        if (lower.contains("stop acknowledged")) {
            return "Recording stopped. Your clip is ready on the camera.";
        }
        if (lower.startsWith("start request accepted")) {
            return "Start accepted. Flashing camera lights confirm recording. Tap Stop Video to finish.";
        }
        if (lower.contains("existing recording")) {
            return "The camera is already recording. Tap Stop Video to finish.";
        }
        // "acknowledged wi-fi photo" is tested before "taking photo", so a text holding both
        // reports the finished capture, not the pending one.
        if (lower.contains("acknowledged wi-fi photo")) return "Photo captured. Find it on the camera's SD card.";
        if (lower.contains("taking photo")) return "Taking your photo...";
        if (lower.contains("stopping video")) return "Stopping your recording...";
        if (lower.contains("starting video")) return "Starting your recording...";
        if (lower.contains("camera is responding") || lower.contains("camera service channel")) {
            return "Camera connected. Open Live Camera View when ready.";
        }
        if (lower.contains("connection timed out") || lower.contains("direct connection stopped")) {
            return "Could not connect. Check camera pairing mode and try again.";
        }
        if (lower.contains("bluetooth channel opened")) return "Waiting for the camera. Reconnect if it does not respond.";
        if (lower.startsWith("connecting")) return "Connecting to your Gear 360...";
        // Within the video-service-setup case, "failed" anywhere picks the reconnect wording; any
        // other setup text only tells the user to open live view.
        if (lower.contains("video service setup")) {
            if (lower.contains("failed")) return "Camera connection unavailable. Reconnect and open live view.";
            return "Open Live Camera View and wait for the picture.";
        }
        // This is checked before the generic catch-all, so "diagnostic ... exception" gives the
        // check-the-screen advice rather than "Connection interrupted".
        if (lower.contains("diagnostic")) {
            return "The camera could not confirm this action. Check its screen before retrying.";
        }
        // "http " needs the trailing space here, so "https" or "http/1.1" alone do not match;
        // preview's earlier check uses "http" with no space.
        if (lower.contains("exception") || lower.contains("http ") || lower.contains("socket") ||
                lower.contains("protocol")) {
            return "Connection interrupted. Check the camera and reconnect.";
        }
        // The replacements are case-sensitive and run on the original text, for example "Press
        // Take photo" becomes "Press Take Photo".
        return details.replace("Take photo", "Take Photo").replace("live camera view", "Live Camera View");
    }

    /**
     * Maps live-view progress text to preview-area wording and sends anything it does not match on
     * to `status`, so the general rules still apply last.
     */
    static String preview(String details) {
        String lower = details.toLowerCase(Locale.US);
        // Accepts either a hyphen or an em dash (U+2014) after "live ".
        if (lower.startsWith("live -") || lower.startsWith("live \u2014")) return "Live View Is Moving";
        if (lower.startsWith("preview stream ended during stop")) return "Returning to live view...";
        if (lower.contains("stopped updating")) {
            // The same stall reads differently if the text mentions recording, pointing to Stop
            // Video rather than reconnecting.
            return lower.contains("recording") ? "Preview paused. Tap Stop Video to finish recording."
                    : "Preview paused. Open Live Camera View to reconnect.";
        }
        if (lower.startsWith("live view stopped:")) return "Live view interrupted. Reconnect the camera to continue.";
        // "retry" anywhere in the text counts, not only at the start.
        if (lower.contains("retry") || lower.startsWith("preview:") || lower.startsWith("preview connection attempt")) {
            return "Connecting to the camera picture...";
        }
        // This plain "http" is wider than status's "http " check, so any HTTP mention in preview
        // text reads as preparing.
        if (lower.contains("http") || lower.contains("decoder") || lower.contains("metadata") ||
                lower.contains("waiting for video address") || lower.contains("preparing camera services")) {
            return "Preparing live view...";
        }
        if (lower.contains("restoring preview")) return "Returning to live view...";
        return status(details);
    }
}
