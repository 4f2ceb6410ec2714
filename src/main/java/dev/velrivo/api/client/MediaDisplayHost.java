package dev.velrivo.api.client;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Holds displays outside the client level; the runtime keys their players by hostKey and local position. */
public interface MediaDisplayHost {
    boolean claims(MediaDisplayBlockEntity display);

    @Nullable Object hostKey(MediaDisplayBlockEntity display);

    @Nullable Vec3 worldCenter(MediaDisplayBlockEntity display);

    @Nullable MediaDisplayBlockEntity find(Level clientLevel, Object hostKey, BlockPos localPosition);
}
