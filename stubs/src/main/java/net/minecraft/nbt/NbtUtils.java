// Stand-in for Minecraft's NbtUtils: block positions as NBT int arrays.
package net.minecraft.nbt;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public final class NbtUtils {
    private NbtUtils() {}

    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[]{pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        return tag.get(key) instanceof IntArrayTag array && array.values().length == 3
            ? Optional.of(new BlockPos(array.values()[0], array.values()[1], array.values()[2]))
            : Optional.empty();
    }
}
