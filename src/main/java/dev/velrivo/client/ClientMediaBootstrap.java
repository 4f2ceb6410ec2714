/*
 * Creates the velrivo/cache folder under the game directory on a daemon thread and publishes
 * whether that worked. ClientMediaRuntime reads the result through snapshot and creates players
 * only once it is READY. start must run before cacheDirectory is read, because the field stays
 * null until then.
 */
package dev.velrivo.client;

import com.mojang.logging.LogUtils;

import dev.velrivo.client.media.bootstrap.BootstrapState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Prepares the media cache folder off the client thread. */
public final class ClientMediaBootstrap {
    public record Snapshot(BootstrapState state) {}

    private static volatile BootstrapState state = BootstrapState.PENDING;
    private static volatile File cacheDirectory;

    private ClientMediaBootstrap() {}

    public static void start(File gameDirectory) {
        cacheDirectory = new File(gameDirectory, "velrivo/cache");
        Thread worker = new Thread(() -> {
            try {
                Files.createDirectories(cacheDirectory.toPath());
                state = BootstrapState.READY;
            } catch (IOException | RuntimeException error) {
                LogUtils.getLogger().error("Media cache {} unavailable", cacheDirectory, error);
                state = BootstrapState.FAILED;
            }
        }, "velrivo-bootstrap");
        // As a daemon, this thread never keeps the JVM running at exit.
        worker.setDaemon(true);
        worker.start();
    }

    public static Snapshot snapshot() { return new Snapshot(state); }

    public static File cacheDirectory() { return cacheDirectory; }
}
