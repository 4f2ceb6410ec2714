/*
 * Server-side entry point for changing a display: apply runs one action on the display's data,
 * then marks it for saving and syncs it to clients.
 */
package dev.velrivo.common.control;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.network.DisplayAction;

import java.net.URI;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Applies display actions on the server; a null actor is the server itself. */
public final class DisplayController {
    private DisplayController() {}

    public static void apply(@Nullable ServerPlayer actor, MediaDisplayBlockEntity display, DisplayAction action,
                             String value) {
        switch (action) {
            // checkedUrl throws before any state changes, so a rejected URL leaves the display
            // unchanged and unsynced.
            case SET_URL -> display.data().setSourceUrl(checkedUrl(value));
        }
        display.setChangedAndSync();
    }

    private static String checkedUrl(String value) {
        String url = value.trim();
        URI uri = URI.create(url);
        if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null) {
            throw new IllegalArgumentException("not an http(s) URL with a host: " + url);
        }
        return url;
    }
}
