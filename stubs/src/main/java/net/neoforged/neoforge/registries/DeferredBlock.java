// Stand-in for NeoForge's DeferredBlock: a deferred block entry.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
    DeferredBlock(String name, Supplier<? extends T> factory) { super(name, factory); }
}
