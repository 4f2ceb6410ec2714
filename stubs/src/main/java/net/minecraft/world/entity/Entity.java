// Stand-in for Minecraft's Entity: id, UUID, position, rotation and removal.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private final Level level;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean removed;
    public float fallDistance;

    protected Entity(Level level) { this.level = level; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }

    /**
     * Eye height is fixed at 0 here, so EYES and FEET give the same point; Minecraft takes it from
     * the entity's size and pose.
     */
    public float getEyeHeight() { return 0F; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }

    /** Turns the entity so that the given anchor looks at the target. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 delta = target.subtract(anchor.apply(this));
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        xRot = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
        // Yaw is left unwrapped here, from -270 to 90 degrees; Minecraft wraps it into -180 to
        // 180.
        yRot = (float) Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90F;
    }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public void tick() {}

    public boolean isRemoved() { return removed; }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }
}
