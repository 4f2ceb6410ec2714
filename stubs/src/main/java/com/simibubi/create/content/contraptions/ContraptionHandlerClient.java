// Stand-in for Create's client contraption handlers: use clicks on moving blocks, and rendering of
// contraption block entities.
package com.simibubi.create.content.contraptions;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "create", value = Dist.CLIENT)
public final class ContraptionHandlerClient {
    /** Marches the view ray up to 5 blocks; the first contraption block hit takes the click. */
    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        if (!event.isUseItem() || player == null || minecraft.level == null) {
            return;
        }
        // This stub marches a fixed 5-block ray with no rotation, unlike Create, which ray-traces
        // the contraption using the player's reach.
        for (double d = 0; d <= 5; d += 0.05) {
            var point = player.getEyePosition().add(player.getLookAngle().scale(d));
            for (var entity : minecraft.level.entitiesForRendering()) {
                BlockPos local = BlockPos.containing(point.subtract(entity.position()));
                if (!(entity instanceof AbstractContraptionEntity contraption)
                        || !contraption.getContraption().getBlocks().containsKey(local)) {
                    continue;
                }
                var behaviour = MovingInteractionBehaviour.REGISTRY.get(
                    contraption.getContraption().getBlocks().get(local).state().getBlock());
                if (behaviour != null) {
                    var hand = event.getHand();
                    behaviour.handlePlayerInteraction(player, hand, local, contraption);
                    var server = minecraft.getConnectedServer();
                    // The server side runs directly on the server's task queue, unlike Create,
                    // which sends an interaction packet to the server.
                    server.execute(() -> {
                        var serverPlayer = server.getPlayerList().getPlayer(player.getUUID());
                        if (serverPlayer != null) {
                            behaviour.handlePlayerInteraction(serverPlayer, hand, local, contraption);
                        }
                    });
                    event.setCanceled(true);
                }
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        for (var entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof AbstractContraptionEntity contraption) {
                for (var blockEntity : contraption.getContraption().getOrCreateClientContraptionLazy().blockEntities()) {
                    minecraft.getBlockEntityRenderDispatcher().render(blockEntity, event.getPartialTick(),
                        new PoseStack(), new MultiBufferSource() {});
                }
            }
        }
    }
}
