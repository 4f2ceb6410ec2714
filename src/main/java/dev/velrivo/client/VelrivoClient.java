/*
 * Client-side wiring: at setup it starts the cache bootstrap and registers the display renderer,
 * and after every client tick it runs ClientMediaRuntime.tick to prune and retarget players.
 */
package dev.velrivo.client;

import dev.velrivo.client.render.MediaDisplayRenderer;
import dev.velrivo.common.registry.ModBlockEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "velrivo", value = Dist.CLIENT)
public final class VelrivoClient {
    private VelrivoClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        ClientMediaBootstrap.start(Minecraft.getInstance().gameDirectory);
        // Renderer registration goes through enqueueWork so that it runs on the main thread rather
        // than during parallel mod setup.
        event.enqueueWork(() -> BlockEntityRenderers.register(ModBlockEntities.MEDIA_DISPLAY.get(), MediaDisplayRenderer::new));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientMediaRuntime.tick();
    }
}
