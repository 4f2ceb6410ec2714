// Stand-in for Create's Contraption: the blocks a moving structure carries, at local positions
// with their block entity data, and a client copy of them.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import org.jetbrains.annotations.Nullable;

public class Contraption {
    private final Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();
    private VirtualRenderWorld clientWorld;

    /** Gathers what moves with the start blocks; air, track and stations stay. */
    public Contraption(Level level, List<BlockPos> starts, BlockPos anchor) {
        var open = new ArrayDeque<>(starts);
        // This search has no size cap, unlike Create, which fails assembly once its configured
        // maximum of moved blocks is passed.
        for (BlockPos pos; (pos = open.poll()) != null; ) {
            var state = level.getBlockState(pos);
            var blockEntity = level.getBlockEntity(pos);
            BlockPos local = pos.subtract(anchor);
            if (blocks.containsKey(local)) {
                continue;
            }
            blocks.put(local, new StructureBlockInfo(local, state,
                blockEntity == null ? null : blockEntity.saveWithoutMetadata(level.registryAccess())));
            // A neighbour comes along when either block is sticky or attached towards the other.
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.relative(dir);
                var other = level.getBlockState(next);
                if (!other.isAir() && !(other.getBlock() instanceof TrackBlock) && !other.is(AllBlocks.TRACK_STATION.get())
                        && (state.is(Blocks.SLIME_BLOCK) || other.is(Blocks.SLIME_BLOCK)
                            || BlockMovementChecks.isBlockAttachedTowards(state, level, pos, dir)
                            || BlockMovementChecks.isBlockAttachedTowards(other, level, next, dir.getOpposite()))) {
                    open.add(next);
                }
            }
        }
    }

    public Map<BlockPos, StructureBlockInfo> getBlocks() { return blocks; }

    public VirtualRenderWorld getOrCreateClientContraptionLazy() {
        if (clientWorld == null) {
            clientWorld = new VirtualRenderWorld();
            addBlocksToWorld(clientWorld, BlockPos.ZERO);
        }
        return clientWorld;
    }

    public @Nullable BlockEntity getBlockEntityClientSide(BlockPos localPos) {
        return getOrCreateClientContraptionLazy().getBlockEntity(localPos);
    }

    public void removeBlocksFromWorld(Level world, BlockPos offset) {
        inOrder(true, info -> world.setBlockAndUpdate(info.pos().offset(offset), Blocks.AIR.defaultBlockState()));
    }

    public void addBlocksToWorld(Level world, BlockPos offset) {
        inOrder(false, info -> {
            BlockPos pos = info.pos().offset(offset);
            world.setBlockAndUpdate(pos, info.state());
            var blockEntity = world.getBlockEntity(pos);
            if (blockEntity != null && info.nbt() != null) {
                blockEntity.loadWithComponents(info.nbt(), world.registryAccess());
            }
        });
    }

    private void inOrder(boolean brittleFirst, Consumer<StructureBlockInfo> action) {
        for (boolean brittle : new boolean[]{brittleFirst, !brittleFirst}) {
            blocks.values().stream().filter(info -> BlockMovementChecks.isBrittle(info.state()) == brittle).forEach(action);
        }
    }
}
