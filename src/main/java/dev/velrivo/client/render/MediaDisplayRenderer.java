/*
 * Renders a media display by fetching or creating its player and advancing it to the current
 * wall-clock time every frame. Players come into existence here, because
 * ClientMediaRuntime.playerFor creates them lazily.
 */
package dev.velrivo.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.velrivo.client.ClientMediaRuntime;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.time.RealtimeClock;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class MediaDisplayRenderer implements BlockEntityRenderer<MediaDisplayBlockEntity> {
    public MediaDisplayRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(MediaDisplayBlockEntity display, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // This is null while the cache is not ready, when the display has no URL, or when its host
        // gives no key, and then nothing is presented.
        DefaultMediaPlayer player = ClientMediaRuntime.playerFor(display);
        if (player != null) {
            player.present(RealtimeClock.nowMillis());
        }
    }
}
