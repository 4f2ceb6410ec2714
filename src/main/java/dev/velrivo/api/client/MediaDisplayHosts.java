/*
 * Keeps the registered display hosts and finds the one that claims a given display; the runtime
 * treats a display that no host claims as one of the client level.
 */
package dev.velrivo.api.client;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

public final class MediaDisplayHosts {
    /**
     * A copy-on-write list lets register run while hostOf is iterating.
     */
    private static final List<MediaDisplayHost> HOSTS = new CopyOnWriteArrayList<>();

    private MediaDisplayHosts() {}

    public static void register(MediaDisplayHost host) { HOSTS.add(host); }

    /**
     * The first registered host whose claims returns true wins.
     */
    public static @Nullable MediaDisplayHost hostOf(MediaDisplayBlockEntity display) {
        for (MediaDisplayHost host : HOSTS) {
            if (host.claims(display)) {
                return host;
            }
        }
        return null;
    }
}
