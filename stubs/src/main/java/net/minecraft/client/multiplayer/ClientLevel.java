// Stand-in for Minecraft's ClientLevel: the client's view of the server's world (the stand-in for
// the network): the same blocks and block entities, and the entities within 32 blocks of the
// local player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private static final double ENTITY_RANGE = 32.0;

    public ClientLevel(Level serverLevel) {
        super(true, serverLevel);
    }

    public Iterable<Entity> entitiesForRendering() { return visibleEntities(); }

    @Override
    protected Iterable<Entity> visibleEntities() {
        Entity viewer = Minecraft.getInstance().player;
        List<Entity> visible = new ArrayList<>();
        for (Entity entity : entities) {
            if (viewer != null && !entity.isRemoved() && entity.position().distanceTo(viewer.position()) <= ENTITY_RANGE) {
                visible.add(entity);
            }
        }
        return visible;
    }
}
