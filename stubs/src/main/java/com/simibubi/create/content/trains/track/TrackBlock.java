// Stand-in for Create's TrackBlock: a piece of track.
package com.simibubi.create.content.trains.track;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class TrackBlock extends Block {
    public static final Property<TrackShape> SHAPE = Property.create("shape", TrackShape.class);

    public TrackBlock(Properties properties) { super(properties); }
}
