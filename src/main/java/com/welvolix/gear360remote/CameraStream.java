/*
 * Reads a tagged binary container made of a TTTS header, which lists stream descriptions up to a
 * movi tag, followed by chunks of tag, length and timestamp. The constructor parses the first
 * header into the public width, height, codec and timeScale fields. Each nextVideo call then skips
 * other chunks until it returns one video chunk timed in microseconds. A TTTS tag met between
 * chunks is parsed as a new header that overwrites those fields.
 */
package com.welvolix.gear360remote;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Demuxes video frames from a Gear 360 TTTS camera stream. */
public final class CameraStream {
    private final DataInputStream input;
    private int headerBytes;

    public static final class Frame {
        public final byte[] data;
        public final long timeUs;

        Frame(byte[] d, long t) {
            data = d;
            timeUs = t;
        }
    }

    /** Signals an unrecognized frame tag; the message shows the tag's
     * characters in hex. */
    public static final class FrameBoundaryException extends IOException {
        FrameBoundaryException(String tag) {
            super("Unrecognized camera frame boundary: " + hex(tag));
        }

        /**
         * tag decodes with ISO-8859-1, so each character holds one byte value from 0 to 255 and
         * this prints the raw bytes as two hex digits each, separated by spaces.
         */
        private static String hex(String tag) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < tag.length(); i++) {
                if (i > 0) {
                    s.append(' ');
                }
                s.append(String.format(Locale.ROOT, "%02X",
                        Integer.valueOf(tag.charAt(i))));
            }
            return s.toString();
        }
    }
    public int width, height, codec, timeScale;

    public CameraStream(InputStream in) throws IOException {
        input = new DataInputStream(in);
        readHeader(false);
    }

    private String tag() throws IOException {
        byte[] b = new byte[4];
        input.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * When skipBytes makes no progress, readByte forces one byte, so the loop ends at end of
     * stream with an EOFException instead of spinning.
     */
    private void skip(int n) throws IOException {
        if (n < 0 || n > 2_000_000) {
            throw new IOException("Invalid skip length");
        }
        while (n > 0) {
            int s = input.skipBytes(n);
            if (s == 0) {
                input.readByte();
                s = 1;
            }
            n -= s;
        }
    }

    /**
     * mid is true when nextVideo already consumed the TTTS tag. Of the two following ints only
     * flags is kept. LIST consumes just its size, and its inner tags follow as ordinary entries.
     * Other sizes are range-checked, but each known tag is read with a fixed layout.
     */
    private void readHeader(boolean mid) throws IOException {
        headerBytes = 0;
        if (!mid && !tag().equals("TTTS")) {
            throw new IOException("Camera stream is not TTTS");
        }
        input.readInt();
        int flags = input.readInt();
        headerBytes = 12;
        for (int i = 0; i < 24; i++) {
            String t = tag();
            headerBytes += 4;
            if (t.equals("movi")) {
                // Values from an earlier header still count here, since a later header without
                // VID0 does not reset them.
                if ((flags & 1) != 0 && width >= 1 && height >= 1
                        && width <= 8192 && height <= 8192
                        && timeScale > 0) {
                    if (codec != 1) {
                        throw new IOException("Camera video codec " + codec
                                + " is not yet supported");
                    }
                    return;
                }
                throw new IOException("Invalid camera video metadata");
            }
            if (t.equals("LIST")) {
                input.readInt();
                headerBytes += 4;
                continue;
            }
            int n = input.readInt();
            headerBytes += 4;
            if (n < 0 || n > 65536) {
                throw new IOException("Invalid camera header size");
            }
            switch (t) {
            // VID0 is 92 bytes: 16 skipped, codec, 12 skipped, timeScale, the VD00 tag, 4 skipped,
            // frame-rate numerator and denominator (checked, not stored), 24 skipped, width,
            // height, 8 skipped.
            case "VID0":
                skip(16);
                codec = input.readInt();
                skip(12);
                timeScale = input.readInt();
                if (!tag().equals("VD00")) {
                    throw new IOException("Missing video description");
                }
                skip(4);
                int num = input.readInt();
                int den = input.readInt();
                if (den == 0 || num < 0) {
                    throw new IOException("Invalid frame rate");
                }
                skip(24);
                width = input.readInt();
                height = input.readInt();
                skip(8);
                headerBytes += 92;
                break;
            case "VR00":
            case "VRO0":
                skip(16);
                headerBytes += 16;
                break;
            case "AUD0":
                skip(80);
                headerBytes += 80;
                break;
            default:
                throw new IOException("Unknown stream header: " + t);
            }
        }
        throw new IOException("Camera stream header is too long");
    }

    /**
     * Each pass handles one tag, so after 1024 headers and skipped chunks without video the call
     * gives up.
     */
    public Frame nextVideo() throws IOException {
        for (int skipped = 0; skipped < 1024; skipped++) {
            String t = tag();
            if (t.equals("TTTS")) {
                readHeader(true);
                continue;
            }
            if (!t.equals("00VD") && !t.equals("00AU")
                    && !t.equals("00VR")) {
                throw new FrameBoundaryException(t);
            }
            int n = input.readInt();
            long ticks = input.readLong();
            // The tick limit keeps ticks times 1,000,000 from overflowing a long.
            if (n < 0 || n > 2_000_000 || ticks < 0
                    || ticks > Long.MAX_VALUE / 1_000_000L) {
                throw new IOException("Invalid camera frame length/time");
            }
            if (t.equals("00VR")) {
                // 00VR chunks are skipped by a fixed 24 bytes, regardless of their length.
                skip(24);
                continue;
            }
            if (t.equals("00AU")) {
                skip(n);
                continue;
            }
            if (n < 5) {
                throw new IOException("Video frame too short");
            }
            byte[] data = new byte[n];
            input.readFully(data);
            // For example, 180000 ticks at a timeScale of 90000 give 2,000,000 microseconds.
            return new Frame(data, ticks * 1_000_000L / timeScale);
        }
        throw new IOException("No video frames in camera stream");
    }
}
