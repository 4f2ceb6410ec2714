// Stand-in for Create's AllBlocks: the train blocks and the station's block entity type.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlock;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AllBlocks {
    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("create");
    static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create");

    public static final DeferredBlock<TrackBlock> TRACK = block("track", TrackBlock::new);
    public static final DeferredBlock<StationBlock> TRACK_STATION = block("track_station", StationBlock::new);
    /**
     * Small bogey and railway casing are plain blocks with default properties here, whereas Create
     * gives them their own bogey and casing block classes.
     */
    public static final DeferredBlock<Block> SMALL_BOGEY = block("small_bogey", Block::new);
    public static final DeferredBlock<Block> RAILWAY_CASING = block("railway_casing", Block::new);
    public static final DeferredBlock<ControlsBlock> TRAIN_CONTROLS = block("controls", ControlsBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StationBlockEntity>> STATION =
        BLOCK_ENTITY_TYPES.register("track_station",
            () -> new BlockEntityType<>(StationBlockEntity::new, Set.of(TRACK_STATION.get())));

    private AllBlocks() {}

    private static <B extends Block> DeferredBlock<B> block(String name, Function<Properties, B> factory) {
        return BLOCKS.register(name, () -> factory.apply(Properties.of()));
    }
}
