// Stand-in for Minecraft's Gui: keeps the action bar message (nothing is drawn) and logs it.
package net.minecraft.client.gui;

import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class Gui {
    private static final Logger LOGGER = LogUtils.getLogger();
    private @Nullable Component overlayMessage;

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        LOGGER.info("[ACTION BAR] {}", message.getString());
    }

    public @Nullable Component getOverlayMessage() { return overlayMessage; }
}
