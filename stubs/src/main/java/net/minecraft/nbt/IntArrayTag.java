// Stand-in for Minecraft's IntArrayTag: an NBT int array.
package net.minecraft.nbt;

public record IntArrayTag(int[] values) implements Tag {
    @Override
    public Tag copy() { return new IntArrayTag(values.clone()); }
}
