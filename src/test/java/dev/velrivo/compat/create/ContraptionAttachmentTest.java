/*
 * Checks, with Create, that a media frame built into a train is carried in the contraption and
 * placed back with its URL, and that a frame turned north, towards its support, is left in the
 * world. Scenario steps return null on success and an error message otherwise.
 */
package dev.velrivo.compat.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.Create;

import dev.velrivo.common.block.MediaDisplayBlock;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.registry.ModBlocks;
import dev.velrivo.compat.create.scenario.CreateTrainScenario;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContraptionAttachmentTest {
    private static final String URL = "http://127.0.0.1:8000/a.png";

    @AfterEach
    void cleanup() { Game.cleanup(); }

    @Test
    void theTrainCarriesTheFrameAndPlacesItBack() {
        ServerLevel level = Game.level();
        assertNull(CreateTrainScenario.build(level, new BlockPos(0, 80, 0), URL));
        BlockPos frame = CreateTrainScenario.frameWorldPos();
        assertNull(CreateTrainScenario.assemble(level, null));
        // The first carriage's contraption must contain a media frame block state.
        assertTrue(Create.RAILWAYS.trains.get(CreateTrainScenario.trainId()).carriages.get(0).entity().getContraption()
            .getBlocks().values().stream().anyMatch(info -> info.state().is(ModBlocks.MEDIA_FRAME.get())));
        assertNull(CreateTrainScenario.disassemble(Game.server()));
        // After disassembly, the block entity at the frame's original position still holds the URL
        // set at build time.
        assertEquals(URL, ((MediaDisplayBlockEntity) level.getBlockEntity(frame)).data().sourceUrl());
    }

    @Test
    void aFrameFacingItsSupportIsNotAttached() {
        ServerLevel level = Game.level();
        assertNull(CreateTrainScenario.build(level, new BlockPos(0, 80, 20), URL));
        BlockPos frame = CreateTrainScenario.frameWorldPos();
        // Turned to face north, the frame is not taken along, so assembly reports that it is still
        // in the world.
        level.setBlockAndUpdate(frame, level.getBlockState(frame).setValue(MediaDisplayBlock.FACING, Direction.NORTH));
        assertEquals("frame is still in the real world after assembly", CreateTrainScenario.assemble(level, null));
    }
}
