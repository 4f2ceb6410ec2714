// Stand-in for Minecraft's Screen: an open menu (none is ever opened here).
package net.minecraft.client.gui.screens;

public abstract class Screen {}
