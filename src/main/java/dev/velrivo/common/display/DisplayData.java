/*
 * Mutable state of one display: source URL, size, requested quality and a playback record. save
 * and load map the fields to NBT keys one to one, and Playback derives the position from
 * wall-clock time, so server and clients compute it from the same stored fields.
 */
package dev.velrivo.common.display;

import net.minecraft.nbt.CompoundTag;

public final class DisplayData {
    private String sourceUrl = "";
    private float width = 1F;
    private float height = 1F;
    private MediaQuality quality = MediaQuality.P720;
    private Playback playback = new Playback(false, 0L, 0L);

    /** While playing, the position grows with the real time since startedAtMillis. */
    public record Playback(boolean playing, long startedAtMillis, long pausedPositionMs) {
        public long positionAt(long nowMillis) {
            // Example: playing from startedAt 1000 with paused position 0 gives 4000 at time 5000;
            // a clock reading before the start yields the paused position.
            return playing ? pausedPositionMs + Math.max(0L, nowMillis - startedAtMillis) : pausedPositionMs;
        }
    }

    public String sourceUrl() { return sourceUrl; }

    /** A new source starts stopped at its beginning. */
    public void setSourceUrl(String url) {
        sourceUrl = url;
        playback = new Playback(false, 0L, 0L);
    }

    public void setDimensions(float width, float height, DisplayLimits limits) {
        // Each edge is clamped on its own; with safeDefaults, a width of 20 becomes 16 and 0.1
        // becomes 0.25.
        this.width = limits.clamp(width);
        this.height = limits.clamp(height);
    }

    public void setRequestedQuality(MediaQuality quality) { this.quality = quality; }

    public Playback playback() { return playback; }

    public void play(long nowMillis) {
        // Calling play while already playing keeps the original start time; otherwise playback
        // resumes from the paused position.
        if (!playback.playing()) {
            playback = new Playback(true, nowMillis, playback.pausedPositionMs());
        }
    }

    public void save(CompoundTag tag) {
        tag.putString("Source", sourceUrl);
        tag.putFloat("Width", width);
        tag.putFloat("Height", height);
        tag.putString("Quality", quality.name());
        tag.putBoolean("Playing", playback.playing());
        tag.putLong("StartedAt", playback.startedAtMillis());
        tag.putLong("Position", playback.pausedPositionMs());
    }

    public void load(CompoundTag tag) {
        sourceUrl = tag.getString("Source");
        width = tag.getFloat("Width");
        height = tag.getFloat("Height");
        // A stored name that is not a MediaQuality constant makes valueOf throw.
        quality = MediaQuality.valueOf(tag.getString("Quality"));
        playback = new Playback(tag.getBoolean("Playing"), tag.getLong("StartedAt"), tag.getLong("Position"));
    }
}
