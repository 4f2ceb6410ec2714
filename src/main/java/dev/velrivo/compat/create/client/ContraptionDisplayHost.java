/*
 * Maps a display block entity rendered inside a Create contraption back to its owning contraption
 * entity. This lets callers get a host key, a world-space centre, and later find the display again
 * from that key and a local position. ownerOf is the shared path: it first tries a cache keyed by
 * render world, then scans the client's rendered entities. Failed scans for a render world are
 * throttled by a backoff that starts at 0.5 s and is capped at 5 s, so an unresolved display does
 * not rescan on every call.
 */
package dev.velrivo.compat.create.client;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.velrivo.api.client.MediaDisplayHost;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves project-owned displays contained by moving Create contraptions.
 *
 * <p>Create renders those blocks through a {@code VirtualRenderWorld}, while
 * input arrives as a contraption entity plus a local block position.
 */
public final class ContraptionDisplayHost implements MediaDisplayHost {
    /**
     * The entity id gives a direct lookup in find, and the UUID rejects a different entity that
     * has since taken the same id.
     */
    private record HostKey(UUID uuid, int entityId) {}

    /**
     * Both the render-world key and the entity are held weakly, so the cache does not keep either
     * alive. A removed or collected owner forces a new scan.
     */
    private final Map<Level, WeakReference<AbstractContraptionEntity>> owners = new WeakHashMap<>();
    private static final long UNRESOLVED_RETRY_NANOS = 500_000_000L;
    private static final long UNRESOLVED_RETRY_MAX_NANOS = 5_000_000_000L;
    private final ResolutionBackoff<Level> unresolved =
        new ResolutionBackoff<>(UNRESOLVED_RETRY_NANOS, UNRESOLVED_RETRY_MAX_NANOS);

    @Override
    public boolean claims(MediaDisplayBlockEntity display) {
        return display.getLevel() instanceof VirtualRenderWorld;
    }

    @Override
    public @Nullable Object hostKey(MediaDisplayBlockEntity display) {
        AbstractContraptionEntity owner = ownerOf(display);
        // The result is null both when no owner exists and while the backoff is suppressing scans.
        return owner == null ? null : new HostKey(owner.getUUID(), owner.getId());
    }

    @Override
    public @Nullable Vec3 worldCenter(MediaDisplayBlockEntity display) {
        AbstractContraptionEntity owner = ownerOf(display);
        // The display's centre is computed in contraption-local coordinates and converted to world
        // space by the owner with a partial tick of 1.
        return owner == null || owner.isRemoved()
            ? null
            : owner.toGlobalVector(display.displayTransform().worldCenter(display.getBlockPos()), 1);
    }

    @Override
    public @Nullable MediaDisplayBlockEntity find(Level clientLevel, Object hostKey, BlockPos localPosition) {
        // Any one of these rejects the lookup: a foreign key type, no entity at the id, a removed
        // entity, or a UUID mismatch.
        if (!(hostKey instanceof HostKey key)
                || !(clientLevel.getEntity(key.entityId()) instanceof AbstractContraptionEntity owner)
                || owner.isRemoved()
                || !owner.getUUID().equals(key.uuid())) {
            return null;
        }
        var blockEntity = owner.getContraption().getBlockEntityClientSide(localPosition);
        return blockEntity instanceof MediaDisplayBlockEntity display ? display : null;
    }

    private @Nullable AbstractContraptionEntity ownerOf(MediaDisplayBlockEntity display) {
        Level renderLevel = display.getLevel();
        if (!(renderLevel instanceof VirtualRenderWorld)) {
            return null;
        }
        WeakReference<AbstractContraptionEntity> cached = owners.get(renderLevel);
        AbstractContraptionEntity owner = cached == null ? null : cached.get();
        // A cached owner is reused only while it is still present in the world.
        if (owner != null && !owner.isRemoved()) {
            return owner;
        }

        ClientLevel clientLevel = Minecraft.getInstance().level;
        long now = System.nanoTime();
        // The same timestamp is used for both the backoff check and any recorded failure.
        if (clientLevel == null || !unresolved.shouldAttempt(renderLevel, now)) {
            return null;
        }

        BlockPos localPos = display.getBlockPos();
        for (var entity : clientLevel.entitiesForRendering()) {
            // The identity comparison matters because several contraptions can hold blocks at the
            // same local position; only the contraption holding this exact instance matches.
            if (entity instanceof AbstractContraptionEntity contraptionEntity
                    && !contraptionEntity.isRemoved()
                    && contraptionEntity.getContraption() != null
                    && contraptionEntity.getContraption().getBlockEntityClientSide(localPos) == display) {
                owners.put(renderLevel, new WeakReference<>(contraptionEntity));
                // Clearing the backoff means a later loss of the owner starts retrying again at
                // the initial delay.
                unresolved.resolved(renderLevel);
                return contraptionEntity;
            }
        }
        // For example, after the third straight failure the next scan waits 2 s.
        unresolved.failed(renderLevel, now);
        return null;
    }
}
