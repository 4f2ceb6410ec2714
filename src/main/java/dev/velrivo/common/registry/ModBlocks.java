/*
 * Registers the media frame block under velrivo with default block properties.
 */
package dev.velrivo.common.registry;

import dev.velrivo.common.block.MediaDisplayBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * Velrivo's constructor attaches this register to the mod event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("velrivo");
    public static final DeferredBlock<MediaDisplayBlock> MEDIA_FRAME =
        BLOCKS.register("media_frame", () -> new MediaDisplayBlock(BlockBehaviour.Properties.of()));

    private ModBlocks() {}
}
