// Stand-in for Create's ControlsBlock: train controls, facing forward.
package com.simibubi.create.content.contraptions.actors.trainControls;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class ControlsBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ControlsBlock(Properties properties) { super(properties); }
}
