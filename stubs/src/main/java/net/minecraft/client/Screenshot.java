// Stand-in for Minecraft's Screenshot: writes the frame buffer as a PNG under <game dir>/screenshots.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageReceiver) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(target.readPixels(), "png", file);
            // This sends a plain literal message, unlike Minecraft, which sends a translated one
            // with a clickable file link.
            messageReceiver.accept(Component.literal("Saved screenshot as " + name));
        } catch (IOException e) {
            messageReceiver.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
