package dev.velrivo.common.time;

/** Wall-clock time, so server and clients agree on playback positions. */
public final class RealtimeClock {
    private RealtimeClock() {}

    public static long nowMillis() { return System.currentTimeMillis(); }
}
