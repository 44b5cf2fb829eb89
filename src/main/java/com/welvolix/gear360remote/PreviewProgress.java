/*
 * Frame timestamps are tracked from reset: frame returns true only once per reset, on the first
 * frame where at least 3 frames have arrived and 500 ms have passed since reset.
 */
package com.welvolix.gear360remote;

// Reports once when rendering has made visible progress, and detects when frames stop arriving.
final class PreviewProgress {
    private static final int MIN_RENDERED_FRAMES = 3;
    private static final long MIN_RENDER_MS = 500;
    private static final long STALL_MS = 10_000;
    private long last;
    private long began;
    private int frames;
    private boolean announced;

    void reset(long now) {
        began = last = now;
        frames = 0;
        announced = false;
    }

    boolean frame(long now) {
        last = now;
        frames++;
        // After a reset at 0, frames at 100, 200 and 300 return false because 300 is under 500; a
        // frame at 600 returns true, and later ones return false.
        boolean mark = !announced && frames >= MIN_RENDERED_FRAMES && now - began >= MIN_RENDER_MS;
        announced |= mark;
        return mark;
    }

    /**
     * With no frames yet, the time is measured from the reset.
     */
    boolean stalled(long now) {
        return now - last >= STALL_MS;
    }
}
