// Stand-in for Minecraft's Blocks: the vanilla blocks the mods use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of());
    public static final Block SLIME_BLOCK = new Block(BlockBehaviour.Properties.of());

    private Blocks() {}
}
