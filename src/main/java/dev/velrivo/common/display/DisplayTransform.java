package dev.velrivo.common.display;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** The screen lies on the block face towards {@code facing}. */
public record DisplayTransform(Direction facing) {
    public Vec3 worldCenter(BlockPos pos) {
        return Vec3.atCenterOf(pos).add(facing.getStepX() * 0.5, facing.getStepY() * 0.5, facing.getStepZ() * 0.5);
    }
}
