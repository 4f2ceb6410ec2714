// Stand-in for NeoForge's RenderLevelStageEvent: posted once a frame, after the level's block entities.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final float partialTick;

    public RenderLevelStageEvent(float partialTick) { this.partialTick = partialTick; }

    public float getPartialTick() { return partialTick; }
}
