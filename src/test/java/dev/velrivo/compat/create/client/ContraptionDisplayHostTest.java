/*
 * Tests CreateCompatClient.HOST against a real train in the in-process game, and the backoff used
 * for failed scans. The first test builds and assembles a train that shows a served PNG. It takes
 * the display block entity from the client copy of the carriage's contraption by its local
 * position, then checks that the host claims it, finds it by key, places its center in world
 * space, and that a media player appears. After disassembly the key must no longer resolve, even
 * when another entity or a newly assembled carriage takes the old entity id.
 */
package dev.velrivo.compat.create.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import dev.velrivo.client.ClientMediaRuntime;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.compat.create.Game;
import dev.velrivo.compat.create.scenario.CreateTrainScenario;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContraptionDisplayHostTest {
    private static final ContraptionDisplayHost HOST = CreateCompatClient.HOST;

    @AfterEach
    void cleanup() { Game.cleanup(); }

    @Test
    void resolvesACarriedFrameAndKeysItsPlayerUntilTheTrainIsGone() throws Exception {
        assertNull(CreateTrainScenario.build(Game.level(), new BlockPos(-4, 66, 80), Game.serve("host.png", Game.png())));
        BlockPos frame = CreateTrainScenario.frameWorldPos();
        assertNull(CreateTrainScenario.assemble(Game.level(), null));
        Game.dev().teleportTo(frame.getX(), frame.getY(), frame.getZ() + 3);
        Game.tick(1);
        CarriageContraptionEntity carriage = carriage();
        // The frame's offset from the carriage's block position, the position passed both to
        // getBlockEntity and to find.
        BlockPos local = frame.subtract(carriage.blockPosition());
        MediaDisplayBlockEntity display =
            (MediaDisplayBlockEntity) carriage.getContraption().getOrCreateClientContraptionLazy().getBlockEntity(local);
        assertTrue(HOST.claims(display));
        Object key = HOST.hostKey(display);
        Level level = Game.client().level;
        assertSame(display, HOST.find(level, key, local));
        assertNull(HOST.find(level, "another key", local));
        // The display's local center turned into world space by the carriage at partial tick 1;
        // the host must agree to within 1e-9.
        Vec3 expected = carriage.toGlobalVector(display.displayTransform().worldCenter(local), 1);
        assertEquals(0, HOST.worldCenter(display).distanceTo(expected), 1e-9);
        // Up to 200 ticks for the client to create a player for the display; the loop stops early
        // once one exists.
        for (int i = 0; i < 200 && ClientMediaRuntime.existingPlayerFor(display) == null; i++) {
            Game.tick(1);
        }
        assertNotNull(ClientMediaRuntime.existingPlayerFor(display));

        assertNull(CreateTrainScenario.disassemble(Game.server()));
        Game.tick(1);
        assertNull(HOST.find(level, key, local));
        assertNull(ClientMediaRuntime.existingPlayerFor(display));
        // An item entity given the old carriage's id and position, so a lookup that matched on id
        // alone would wrongly resolve the key.
        ItemEntity sameId = new ItemEntity(Game.level());
        sameId.setId(carriage.getId());
        sameId.setPos(carriage.getX(), carriage.getY(), carriage.getZ());
        Game.level().addFreshEntity(sameId);
        assertNull(HOST.find(level, key, local));
        sameId.discard();
        assertNull(CreateTrainScenario.assemble(Game.level(), null));
        // The same check for a newly assembled carriage forced onto the old id.
        carriage().setId(carriage.getId());
        assertNull(HOST.find(level, key, local));
    }

    @Test
    void failedScansBackOffDoublingUpToTheCap() {
        // Base 500 and cap 5000: by the asserted table, zero and one failures both wait 500, each
        // further failure doubles, and five would give 8000, clamped to 5000.
        ResolutionBackoff<String> backoff = new ResolutionBackoff<>(500, 5_000);
        long[] delays = new long[6];
        for (int failures = 0; failures < 6; failures++) {
            delays[failures] = backoff.delayFor(failures);
        }
        assertArrayEquals(new long[]{500, 500, 1_000, 2_000, 4_000, 5_000}, delays);
        // Two failures, the last at 100; the asserted threshold of 1100 is 100 plus delayFor(2) =
        // 1000.
        backoff.failed("world", 0);
        backoff.failed("world", 100);
        assertFalse(backoff.shouldAttempt("world", 1_099));
        assertTrue(backoff.shouldAttempt("world", 1_100));
        // Resolving clears the key's record, so it may be tried again at once, even at time 0.
        backoff.resolved("world");
        assertTrue(backoff.shouldAttempt("world", 0));
    }

    private static CarriageContraptionEntity carriage() {
        // First carriage entity of the scenario's current train; read again after reassembly
        // because that is a new entity.
        return Create.RAILWAYS.trains.get(CreateTrainScenario.trainId()).carriages.get(0).entity();
    }
}
