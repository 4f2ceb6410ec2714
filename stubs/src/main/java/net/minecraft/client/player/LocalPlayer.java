// Stand-in for Minecraft's LocalPlayer: the client's own player; messages go to its screen.
package net.minecraft.client.player;

import java.util.UUID;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public class LocalPlayer extends Player {
    private static final Logger LOGGER = LogUtils.getLogger();

    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            Minecraft.getInstance().gui.setOverlayMessage(message, false);
        } else {
            // Chat text is only logged here; Minecraft shows it in the chat window.
            LOGGER.info("[CHAT] {}", message.getString());
        }
    }
}
