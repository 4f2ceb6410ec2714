/*
 * Bounds for screen edge lengths; clamp pins a size into them, for example 0.1 to 0.25 with the
 * defaults.
 */
package dev.velrivo.common.display;

/** Allowed screen sizes, in blocks. */
public record DisplayLimits(float minSize, float maxSize) {
    public static DisplayLimits safeDefaults() { return new DisplayLimits(0.25F, 16F); }

    public float clamp(float size) { return Math.max(minSize, Math.min(maxSize, size)); }
}
