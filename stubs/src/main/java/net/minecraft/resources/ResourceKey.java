// Stand-in for Minecraft's ResourceKey: a named key of a registry.
package net.minecraft.resources;

public record ResourceKey<T>(String name) {}
