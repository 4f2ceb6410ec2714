// Stand-in for Minecraft's Component: chat text, literal or translated through the lang files.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

@FunctionalInterface
public interface Component {
    String getString();

    static Component literal(String text) { return () -> text; }

    static Component translatable(String key) { return () -> Language.getInstance().getOrDefault(key); }
}
