/*
 * Maps each media display to one DefaultMediaPlayer, keyed by the display's host, host key and
 * block position. The renderer calls playerFor, which creates a player lazily. tick, run after
 * every client tick, closes and drops the players whose display vanished or changed its source
 * URL, and points the rest at the block entity instance it just found. The map is a plain HashMap,
 * so every call has to come from the client thread.
 */
package dev.velrivo.client;

import dev.velrivo.api.client.MediaDisplayHost;
import dev.velrivo.api.client.MediaDisplayHosts;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.client.media.bootstrap.BootstrapState;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** One player per display, on the client thread only. */
public final class ClientMediaRuntime {
    /** host and hostKey are null for a display of the client level. */
    private record Key(@Nullable MediaDisplayHost host, @Nullable Object hostKey, BlockPos pos) {}

    private static final Map<Key, DefaultMediaPlayer> PLAYERS = new HashMap<>();

    private ClientMediaRuntime() {}

    public static @Nullable DefaultMediaPlayer playerFor(MediaDisplayBlockEntity display) {
        // There is no player until the cache folder is ready, nor for a display whose source URL
        // is empty.
        if (ClientMediaBootstrap.snapshot().state() != BootstrapState.READY || display.data().sourceUrl().isEmpty()) {
            return null;
        }
        Key key = keyOf(display);
        // A hosted display whose host gives no key never gets a player.
        return key == null ? null
            : PLAYERS.computeIfAbsent(key, k -> new DefaultMediaPlayer(display, ClientMediaBootstrap.cacheDirectory()));
    }

    public static @Nullable DefaultMediaPlayer existingPlayerFor(MediaDisplayBlockEntity display) {
        Key key = keyOf(display);
        return key == null ? null : PLAYERS.get(key);
    }

    /** Drops the players whose display is gone or shows another source; the others follow their display. */
    public static void tick() {
        Level level = Minecraft.getInstance().level;
        PLAYERS.entrySet().removeIf(entry -> {
            Key key = entry.getKey();
            // Hosted displays are looked up through their host and level displays by position;
            // with no client level, every player is dropped.
            MediaDisplayBlockEntity display = level == null ? null
                : key.host() != null ? key.host().find(level, key.hostKey(), key.pos())
                : level.getBlockEntity(key.pos()) instanceof MediaDisplayBlockEntity found ? found : null;
            DefaultMediaPlayer player = entry.getValue();
            // Comparing URLs makes a SET_URL change close the old player, so the next render
            // creates a fresh one for the new source.
            if (display == null || !display.data().sourceUrl().equals(player.sourceUrl())) {
                player.close();
                return true;
            }
            // The found instance may differ from the one the player holds, so the player switches
            // to it for its playback reads.
            player.follow(display);
            return false;
        });
    }

    private static @Nullable Key keyOf(MediaDisplayBlockEntity display) {
        MediaDisplayHost host = MediaDisplayHosts.hostOf(display);
        // Displays no host claims are keyed by position alone, with a null host and a null
        // hostKey.
        if (host == null) {
            return new Key(null, null, display.getBlockPos());
        }
        Object hostKey = host.hostKey(display);
        return hostKey == null ? null : new Key(host, hostKey, display.getBlockPos());
    }
}
