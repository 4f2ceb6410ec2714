/*
 * The frame block: a horizontally facing block, north by default, each of which gets a
 * MediaDisplayBlockEntity holding its display data.
 */
package dev.velrivo.common.block;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class MediaDisplayBlock extends Block implements EntityBlock {
    /** The side the screen faces. */
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public MediaDisplayBlock(Properties properties) {
        super(properties);
        // Without a placement that sets it, a frame faces north, and DisplayTransform puts the
        // screen on its north face.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every frame block gets its own block entity, so each frame has its own DisplayData.
        return new MediaDisplayBlockEntity(pos, state);
    }
}
