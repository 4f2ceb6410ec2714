/*
 * Hooks VelriVo display blocks into Create's contraption system. The constructor adds a
 * common-setup listener to the mod bus. Only when the acceptance variable enables them does it
 * also add command registration and a post-tick hook to the game bus. During setup, queued work
 * registers the attachment checks and the media frame's moving interaction.
 */
package dev.velrivo.compat.create;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.api.contraption.BlockMovementChecks;

import dev.velrivo.common.block.MediaDisplayBlock;
import dev.velrivo.common.registry.ModBlocks;
import dev.velrivo.compat.create.scenario.CreateAcceptanceCommands;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/** Optional Create integration. */
@Mod(CreateCompatMod.MOD_ID)
public final class CreateCompatMod {
    public static final String MOD_ID = "velrivo_create";

    public static final Logger LOGGER = LogUtils.getLogger();

    public CreateCompatMod(IEventBus modBus) {
        // FMLCommonSetupEvent is a mod lifecycle event, so this listener goes on the mod bus and
        // not on NeoForge.EVENT_BUS.
        modBus.addListener(CreateCompatMod::onCommonSetup);

        // The test commands below are registered only when the env var opts in.
        if (CreateAcceptanceCommands.enabled()) {
            NeoForge.EVENT_BUS.addListener(CreateAcceptanceCommands::register);
            NeoForge.EVENT_BUS.addListener(CreateAcceptanceCommands::onServerTick);
        }
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // The work runs on the main thread after parallel setup. In the attached check, a display
        // facing north succeeds only when asked about its south neighbour, because offset must
        // equal the opposite of FACING. Every other block, offset or check result falls through as
        // PASS.
        event.enqueueWork(() -> {
            // Display blocks attach to the block behind their facing side and are
            // treated as brittle by contraption assembly.
            BlockMovementChecks.registerAttachedCheck((state, level, pos, offset) ->
                state.getBlock() instanceof MediaDisplayBlock
                        && offset == state.getValue(MediaDisplayBlock.FACING).getOpposite()
                    ? BlockMovementChecks.CheckResult.SUCCESS
                    : BlockMovementChecks.CheckResult.PASS);
            // Every display state counts as brittle, with no check on facing.
            BlockMovementChecks.registerBrittleCheck(state -> state.getBlock() instanceof MediaDisplayBlock
                ? BlockMovementChecks.CheckResult.SUCCESS
                : BlockMovementChecks.CheckResult.PASS);
            // The frame block is looked up here, not at construction, because the block registry
            // must already be filled.
            MovingInteractionBehaviour.REGISTRY.register(
                ModBlocks.MEDIA_FRAME.get(), new MovingFrameInteraction());
            LOGGER.info("VelriVo: Create compat registered contraption attachment checks");
        });
    }
}
