/*
 * Checks, on the in-process game, that right-clicking a frame carried by an assembled train is
 * intercepted. The use-key event is canceled, MovingFrameInteraction's client and server counters
 * each rise by one, and the overlay explains that the frame is moving. With Create's wrench in
 * hand the click is still canceled and counted on the client, but the overlay is left alone.
 * cleanup removes what the scenario built and empties both players' hands so later tests start
 * clear.
 */
package dev.velrivo.compat.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllItems;

import dev.velrivo.compat.create.scenario.CreateTrainScenario;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MovingFrameInteractionTest {
    @AfterEach
    void cleanup() {
        Game.cleanup();
        Game.dev().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Game.client().player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void aClickOnTheMovingFrameIsCountedAndExplainedUnlessTheWrenchIsHeld() {
        assertNull(CreateTrainScenario.build(Game.level(), new BlockPos(-4, 66, 60), "http://127.0.0.1:8000/a.png"));
        Vec3 frame = Vec3.atCenterOf(CreateTrainScenario.frameWorldPos());
        assertNull(CreateTrainScenario.assemble(Game.level(), null));
        Minecraft minecraft = Game.client();
        // Subtracting 1.62, the standing eye height, puts the eyes level with the frame's center,
        // 1 block to the side and 3 in front.
        Game.dev().teleportTo(frame.x + 1, frame.y - 1.62, frame.z + 3);
        // One tick so the client player takes the server-side teleport before it aims.
        Game.tick(1);
        LocalPlayer player = minecraft.player;
        player.lookAt(EntityAnchorArgument.Anchor.EYES, frame);
        // Counters are read before the click, so the asserts check increments rather than totals
        // left by other tests.
        int client = MovingFrameInteraction.CLIENT_CALLS.get();
        int server = MovingFrameInteraction.SERVER_CALLS.get();
        assertTrue(click().isCanceled());
        Game.tick(1);
        assertEquals(client + 1, MovingFrameInteraction.CLIENT_CALLS.get());
        assertEquals(server + 1, MovingFrameInteraction.SERVER_CALLS.get());
        assertEquals("This frame is moving: stop the contraption to use it", minecraft.gui.getOverlayMessage().getString());

        ItemStack wrench = new ItemStack(AllItems.WRENCH.item());
        player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        Game.dev().setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // A marker message: finding "none" after the click shows that no explanation was posted.
        minecraft.gui.setOverlayMessage(Component.literal("none"), false);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, frame);
        assertTrue(click().isCanceled());
        Game.tick(1);
        assertEquals(client + 2, MovingFrameInteraction.CLIENT_CALLS.get());
        assertEquals("none", minecraft.gui.getOverlayMessage().getString());
    }

    /**
     * Posts the event a use-key press fires, with 1 as the mouse button; isCanceled shows whether
     * a handler stopped vanilla use.
     */
    private static InputEvent.InteractionKeyMappingTriggered click() {
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
            1, Game.client().options.keyUse, InteractionHand.MAIN_HAND));
    }
}
