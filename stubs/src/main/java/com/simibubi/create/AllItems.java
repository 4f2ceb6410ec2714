// Stand-in for Create's AllItems: the wrench (a plain item; no item registry here).
package com.simibubi.create;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AllItems {
    public static final Entry WRENCH = new Entry(new Item(new Item.Properties()));

    public record Entry(Item item) {
        public boolean isIn(ItemStack stack) { return stack.is(item); }
    }
}
