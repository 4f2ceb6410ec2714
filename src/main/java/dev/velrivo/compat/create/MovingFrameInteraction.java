package dev.velrivo.compat.create;

import com.simibubi.create.AllItems;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * Counts player interactions with a VelriVo block moving on a contraption,
 * per side, and tells the player that the frame is moving.
 */
public final class MovingFrameInteraction extends MovingInteractionBehaviour {
    static final String MESSAGE_KEY = "message.velrivo_create.frame_moving";

    /**
     * The counters are static, so every instance adds to the same totals. They are never reset
     * here, and in single-player both the client and server threads increment them.
     */
    public static final AtomicInteger CLIENT_CALLS = new AtomicInteger();
    public static final AtomicInteger SERVER_CALLS = new AtomicInteger();

    @Override
    public boolean handlePlayerInteraction(Player player, InteractionHand activeHand, BlockPos localPos,
                                           AbstractContraptionEntity contraptionEntity) {
        (player.level().isClientSide ? CLIENT_CALLS : SERVER_CALLS).incrementAndGet();
        // Only show the message when the player is not holding Create's wrench.
        if (!AllItems.WRENCH.isIn(player.getItemInHand(activeHand))) {
            // Passing true shows the message on the action bar instead of in chat.
            player.displayClientMessage(
                Component.translatable(MESSAGE_KEY), true);
        }
        return false; // not handled
    }
}
