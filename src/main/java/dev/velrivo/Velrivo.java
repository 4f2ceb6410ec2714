package dev.velrivo;

import dev.velrivo.common.registry.ModBlockEntities;
import dev.velrivo.common.registry.ModBlocks;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** The media-display mod: a frame block that plays an image or a video from a URL. */
@Mod("velrivo")
public final class Velrivo {
    public Velrivo(IEventBus modBus) {
        ModBlocks.BLOCKS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
    }
}
