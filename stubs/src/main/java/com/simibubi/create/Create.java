// Stand-in for Create's mod class: registers its blocks, moves its trains each server tick.
package com.simibubi.create;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.GlobalRailwayManager;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod("create")
public class Create {
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    public Create(IEventBus modBus) {
        AllBlocks.BLOCKS.register(modBus);
        AllBlocks.BLOCK_ENTITY_TYPES.register(modBus);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> RAILWAYS.tick());
    }
}
