/*
 * Drives the velrivo_create test commands through Game.test, whose replies start with
 * VELRIVO_CREATE_TEST_OK or VELRIVO_CREATE_TEST_FAIL followed by the step name. The tests cover a
 * full build, assemble, depart and disassemble run, refusal for non-operators, failure reports,
 * and the follow camera that keeps a player in front of the frame.
 */
package dev.velrivo.compat.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.compat.create.scenario.CreateTrainScenario;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CreateAcceptanceCommandsTest {
    private static final String URL = "http://127.0.0.1:8000/a.png";

    @AfterEach
    void cleanup() throws CommandSyntaxException {
        // Unfollow runs first so that a test which left following on does not keep moving the dev
        // player in later tests.
        Game.test("unfollow");
        Game.cleanup();
    }

    @Test
    void drivesTheTrainToTheOtherStationAndTearsItDown() throws CommandSyntaxException {
        assertEquals("VELRIVO_CREATE_TEST_OK build", Game.test("build 0 70 0 " + URL));
        BlockPos frame = CreateTrainScenario.frameWorldPos();
        assertEquals("VELRIVO_CREATE_TEST_OK assemble", Game.test("assemble"));
        assertEquals("VELRIVO_CREATE_TEST_OK depart", Game.test("depart"));
        Game.tick(20);
        // After only 20 ticks, disassembly is reported as failed; after 100 more it succeeds, with
        // the frame now 55 blocks east.
        assertTrue(Game.test("disassemble").startsWith("VELRIVO_CREATE_TEST_FAIL disassemble"));
        Game.tick(100);
        assertEquals("VELRIVO_CREATE_TEST_OK disassemble", Game.test("disassemble"));
        MediaDisplayBlockEntity display = (MediaDisplayBlockEntity) Game.level().getBlockEntity(frame.east(55));
        assertEquals(URL, display.data().sourceUrl());
        assertTrue(display.data().playback().playing());
        assertEquals("VELRIVO_CREATE_TEST_OK cleanup", Game.test("cleanup"));
        // Cleanup must remove the frame from its new spot as well.
        assertTrue(Game.level().isEmptyBlock(frame.east(55)));
    }

    @Test
    void refusesNonOperatorsAndReportsFailedSteps() throws CommandSyntaxException {
        // Running the command at permission level 1 is refused with a syntax exception.
        assertThrows(CommandSyntaxException.class, () -> Game.command("velrivo_create test cleanup", 1));
        // The ftp URL fails the SET_URL check, and the reply names that step.
        assertTrue(Game.test("build 0 70 20 ftp://example/a.png").contains("SET_URL rejected"));
        // A second build at the same origin is refused because the volume there is not all loaded
        // air.
        assertTrue(Game.test("build 0 70 20 " + URL).contains("build volume is not all loaded air"));
        Game.cleanup();
        // After cleanup nothing is built, so assembly fails.
        assertTrue(Game.test("assemble").startsWith("VELRIVO_CREATE_TEST_FAIL assemble"));
    }

    @Test
    void followKeepsThePlayerInFrontOfTheFrameUntilUnfollow() throws CommandSyntaxException {
        Game.test("build 0 70 40 " + URL);
        Vec3 center = Vec3.atCenterOf(CreateTrainScenario.frameWorldPos());
        ServerPlayer dev = Game.dev();
        assertEquals("VELRIVO_CREATE_TEST_OK follow", Game.test("follow Dev"));
        Game.tick(1);
        // Follow places the eye at the frame centre offset by 0.9, 0.35 and 2.5 and aims the look
        // straight at the centre.
        assertEquals(0, dev.getEyePosition().distanceTo(center.add(0.9, 0.35, 2.5)), 1e-6);
        Vec3 look = center.subtract(dev.getEyePosition());
        assertEquals(0, dev.getLookAngle().distanceTo(look.scale(1 / look.length())), 1e-4);
        Game.test("unfollow");
        dev.teleportTo(0.5, 64, 0.5);
        dev.lookAt(EntityAnchorArgument.Anchor.FEET, Vec3.ZERO);
        Game.tick(1);
        // After unfollow, a teleport made before the tick stays in place.
        assertEquals(new BlockPos(0, 64, 0), dev.blockPosition());
    }
}
