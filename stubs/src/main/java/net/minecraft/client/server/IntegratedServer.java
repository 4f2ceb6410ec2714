// Stand-in for Minecraft's IntegratedServer: the server inside the single-player client.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {}
