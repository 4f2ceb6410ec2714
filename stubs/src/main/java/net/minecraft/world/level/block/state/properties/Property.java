// Stand-in for Minecraft's block state Property: a named value type of block states.
package net.minecraft.world.level.block.state.properties;

public record Property<T extends Comparable<T>>(String name, Class<T> type) {
    public static <T extends Comparable<T>> Property<T> create(String name, Class<T> type) {
        return new Property<>(name, type);
    }
}
