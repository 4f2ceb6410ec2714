// Stand-in for Minecraft's RegistryAccess: the level's registry context (it carries nothing here).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
