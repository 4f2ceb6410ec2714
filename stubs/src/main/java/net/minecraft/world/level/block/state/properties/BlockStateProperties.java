// Stand-in for Minecraft's BlockStateProperties: the shared block state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Direction> HORIZONTAL_FACING = Property.create("facing", Direction.class);
    public static final Property<Direction.Axis> HORIZONTAL_AXIS = Property.create("axis", Direction.Axis.class);

    private BlockStateProperties() {}
}
