// Stand-in for Minecraft's DedicatedServer: a server that remote clients connect to.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {}
