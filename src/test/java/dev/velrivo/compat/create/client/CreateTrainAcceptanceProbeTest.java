/*
 * Runs the acceptance probes as child games set up through environment variables. In single-player
 * the probe must print its pass token, stop the game by itself and leave two screenshots in the
 * child's folder. The observer test starts a remote client, has it build, assemble and follow a
 * train, then departs and disassembles. A second run with returning set also unfollows, waits for
 * the train to leave range, and departs again until the return passes.
 */
package dev.velrivo.compat.create.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.compat.create.Game;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CreateTrainAcceptanceProbeTest {
    @Test
    void theSinglePlayerProbePassesAndStopsTheGame() throws Exception {
        String url = Game.serve("probe.png", Game.png());
        try (Game.Child game = new Game.Child(Map.of("VELRIVO_CREATE_ACCEPTANCE", "true",
                "VELRIVO_CREATE_ACCEPTANCE_URL", url, "VELRIVO_CLIENT_ACCEPTANCE_EXIT", "true"))) {
            game.await("VELRIVO_CREATE_ACCEPTANCE_PASS", 180);
            // The child should stop by itself, since VELRIVO_CLIENT_ACCEPTANCE_EXIT is true; it
            // gets 30 seconds after the pass token.
            assertTrue(game.exited(30));
            assertTrue(game.file("run/screenshots/velrivo-create-train-1.png").isFile());
            assertTrue(game.file("run/screenshots/velrivo-create-train-2.png").isFile());
        }
    }

    @Test
    void theObserverSeesTheTrainDriveAndComeBack() throws Exception {
        String url = Game.serve("observer.png", Game.png());
        try (Game.Child game = observer(url, "false")) {
            game.commandUntilOk("depart", 30);
            game.await("VELRIVO_CREATE_MP_MOVING_PASS", 60);
            game.commandUntilOk("disassemble", 60);
            game.await("VELRIVO_CREATE_MP_ACCEPTANCE_PASS", 60);
        }
        try (Game.Child game = observer(url, "true")) {
            game.commandUntilOk("depart", 30);
            game.await("VELRIVO_CREATE_MP_MOVING_PASS", 60);
            game.send("velrivo_create test unfollow");
            game.await("VELRIVO_CREATE_MP_TRAIN_LEFT_RANGE", 60);
            game.commandUntilOk("depart", 60);
            game.await("VELRIVO_CREATE_MP_RETURN_PASS", 60);
            game.commandUntilOk("disassemble", 60);
            game.await("VELRIVO_CREATE_MP_ACCEPTANCE_PASS", 60);
        }
    }

    /** A remote client observing a train that the operator builds and has the player follow. */
    private static Game.Child observer(String url, String returning) throws Exception {
        // --remote is passed to Main after its class name. The URL points at this JVM's loopback
        // server, which the child can reach because it runs on the same machine.
        Game.Child game = new Game.Child(Map.of("VELRIVO_CREATE_ACCEPTANCE", "true",
            "VELRIVO_CREATE_ACCEPTANCE_ROLE", "observer", "VELRIVO_CREATE_ACCEPTANCE_RETURN", returning,
            "VELRIVO_CREATE_ACCEPTANCE_COMMANDS", "true"), "--remote");
        game.await("Started remote client", 60);
        // Each setup step is resent until its OK line appears, because the first sends may come
        // before the client is ready.
        game.commandUntilOk("build 0 70 0 " + url, 30);
        game.commandUntilOk("assemble", 30);
        game.commandUntilOk("follow Dev", 30);
        game.await("VELRIVO_CREATE_MP_PLAYING_ON_TRAIN", 60);
        return game;
    }
}
