/*
 * Checks, in two child game processes, that the test commands are off unless a variable turns them
 * on. Without variables the launcher reaches single-player, rejects the test command as unknown,
 * and logs only the attachment-check line. With CreateAcceptanceCommands.ENABLE_VARIABLE set to
 * true, the child prints the registration token.
 */
package dev.velrivo.compat.create;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.compat.create.scenario.CreateAcceptanceCommands;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CreateCompatModTest {
    @Test
    void startsWithoutTheTestCommandsUnlessTheVariableOptsIn() throws Exception {
        try (Game.Child game = new Game.Child(Map.of())) {
            game.await("Started single-player", 60);
            game.send("velrivo_create test build 0 70 0 http://127.0.0.1:8000/a.png");
            game.await("Unknown or incomplete command", 20);
            assertTrue(game.output().contains("VelriVo: Create compat registered contraption attachment checks"));
            assertFalse(game.output().contains("VELRIVO_CREATE_TEST_COMMANDS_REGISTERED"));
        }
        try (Game.Child game = new Game.Child(Map.of(CreateAcceptanceCommands.ENABLE_VARIABLE, "true"))) {
            game.await("VELRIVO_CREATE_TEST_COMMANDS_REGISTERED", 60);
        }
    }
}
