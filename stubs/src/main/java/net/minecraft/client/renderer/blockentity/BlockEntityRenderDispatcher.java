// Stand-in for Minecraft's BlockEntityRenderDispatcher: renders a block entity through the
// renderer registered for its type, made once.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private static final int FULL_BRIGHT = 0xF000F0;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> @Nullable BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityRendererProvider<?> provider = BlockEntityRenderers.PROVIDERS.get(blockEntity.getType());
        return provider == null ? null : (BlockEntityRenderer<E>) renderers.computeIfAbsent(
            blockEntity.getType(), type -> provider.create(new BlockEntityRendererProvider.Context()));
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack,
                                               MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer != null) {
            // Light is fixed at full brightness and distance is not checked; Minecraft reads the
            // light at the block and skips far ones.
            renderer.render(blockEntity, partialTick, poseStack, bufferSource, FULL_BRIGHT, 0);
        }
    }
}
