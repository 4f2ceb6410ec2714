// Stand-in for Minecraft's Abilities: a player's flight flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
    public boolean flying;
}
