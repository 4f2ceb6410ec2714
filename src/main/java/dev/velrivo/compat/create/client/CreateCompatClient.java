/*
 * Registers the single shared contraption display host with the display host registry during
 * setup, on client distributions only.
 */
package dev.velrivo.compat.create.client;

import dev.velrivo.api.client.MediaDisplayHosts;
import dev.velrivo.compat.create.CreateCompatMod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = CreateCompatMod.MOD_ID, value = Dist.CLIENT)
public final class CreateCompatClient {
    public static final ContraptionDisplayHost HOST = new ContraptionDisplayHost();

    private CreateCompatClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is queued onto the main thread instead of running on the parallel setup
        // thread.
        event.enqueueWork(() -> MediaDisplayHosts.register(HOST));
    }
}
