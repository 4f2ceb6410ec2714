// Stand-in for Minecraft's ItemStack: a held item (the stand-in needs no counts).
package net.minecraft.world.item;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final @Nullable Item item;

    public ItemStack(@Nullable Item item) { this.item = item; }

    public boolean isEmpty() { return item == null; }
    public boolean is(Item other) { return item == other; }
}
