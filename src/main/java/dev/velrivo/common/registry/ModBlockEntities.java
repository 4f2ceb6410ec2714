/*
 * Registers the media display block entity type under velrivo, allowed only on the media frame
 * block. The type is built lazily, once the frame block exists.
 */
package dev.velrivo.common.registry;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "velrivo");
    /**
     * MediaDisplayBlockEntity's constructor calls MEDIA_DISPLAY.get(), so block entities can only
     * be made after this registration has run.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MediaDisplayBlockEntity>> MEDIA_DISPLAY =
        BLOCK_ENTITIES.register("media_display",
            () -> new BlockEntityType<>(MediaDisplayBlockEntity::new, Set.of(ModBlocks.MEDIA_FRAME.get())));

    private ModBlockEntities() {}
}
