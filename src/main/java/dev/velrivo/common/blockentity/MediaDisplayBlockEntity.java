/*
 * Block entity holding one DisplayData. It saves and loads that data as NBT and sends the same NBT
 * to clients, so client copies see the URL and playback state the server set.
 */
package dev.velrivo.common.blockentity;

import dev.velrivo.common.block.MediaDisplayBlock;
import dev.velrivo.common.display.DisplayData;
import dev.velrivo.common.display.DisplayTransform;
import dev.velrivo.common.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MediaDisplayBlockEntity extends BlockEntity {
    private final DisplayData data = new DisplayData();

    public MediaDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MEDIA_DISPLAY.get(), pos, state);
    }

    public DisplayData data() { return data; }

    /**
     * The screen side comes from the block's FACING value and is rebuilt on every call.
     */
    public DisplayTransform displayTransform() {
        return new DisplayTransform(getBlockState().getValue(MediaDisplayBlock.FACING));
    }

    /**
     * setChanged marks the data for saving, and sendBlockUpdated with flag 3 notifies neighbours
     * and pushes the update tag to clients; without a level only the mark happens.
     */
    public void setChangedAndSync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { data.save(tag); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { data.load(tag); }

    /**
     * The update tag is the full saved data, so on the client loadAdditional fills the same
     * DisplayData fields as a world load.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
}
