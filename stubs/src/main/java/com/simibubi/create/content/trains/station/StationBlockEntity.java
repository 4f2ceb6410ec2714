// Stand-in for Create's StationBlockEntity: a station pointing at a track; it assembles the train
// standing in its assembly zone and takes a present train apart again.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.track.TrackBlock;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class StationBlockEntity extends BlockEntity {
    public final TrackTargetingBehaviour edgePoint = new TrackTargetingBehaviour();
    private final GlobalStation station = new GlobalStation(edgePoint);
    private boolean targetDirection; // true: the assembly zone runs east along the track, false: west
    private boolean assemblyMode;
    private int[] bogeyLocations = {};
    private int bogeyCount;
    private int assemblyLength;
    private Direction assemblyDirection;

    public StationBlockEntity(BlockPos pos, BlockState state) { super(AllBlocks.STATION.get(), pos, state); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("TargetTrack", NbtUtils.writeBlockPos(edgePoint.targetTrack));
        tag.putBoolean("TargetDirection", targetDirection);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        edgePoint.targetTrack = NbtUtils.readBlockPos(tag, "TargetTrack").orElse(BlockPos.ZERO);
        targetDirection = tag.getBoolean("TargetDirection");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    public @Nullable GlobalStation getStation() { return edgePoint.hasValidTrack() ? station : null; }

    public boolean enterAssemblyMode(@Nullable ServerPlayer player) {
        return assemblyMode = edgePoint.hasValidTrack() && station.getPresentTrain() == null;
    }

    public void exitAssemblyMode() { assemblyMode = false; }

    public void assemble(UUID playerUUID) {
        if (!assemblyMode) {
            return;
        }
        // The bogeys standing on the zone's track.
        BlockPos track = edgePoint.getGlobalPosition();
        assemblyDirection = targetDirection ? Direction.EAST : Direction.WEST;
        for (assemblyLength = 0; assemblyLength < 64
                && level.getBlockState(track.relative(assemblyDirection, assemblyLength)).getBlock() instanceof TrackBlock;
                assemblyLength++) {}
        bogeyLocations = IntStream.range(0, assemblyLength).filter(i -> level.getBlockState(
            track.relative(assemblyDirection, i).above()).is(AllBlocks.SMALL_BOGEY.get())).toArray();
        bogeyCount = bogeyLocations.length;
        if (bogeyCount == 0) {
            return;
        }
        // All bogeys become one carriage and no controls are needed, unlike Create, which splits
        // carriages between bogeys and rejects a train without forward-facing controls.
        List<BlockPos> bogeys = IntStream.of(bogeyLocations).mapToObj(i -> track.relative(assemblyDirection, i).above()).toList();
        BlockPos anchor = bogeys.get(0);
        Contraption contraption = new Contraption(level, bogeys, anchor);
        contraption.removeBlocksFromWorld(level, anchor);
        CarriageContraptionEntity entity = new CarriageContraptionEntity(level, contraption);
        entity.setPos(anchor.getX(), anchor.getY(), anchor.getZ());
        Train train = new Train(List.of(new Carriage(entity)), station);
        entity.trainId = train.id;
        level.addFreshEntity(entity);
        Create.RAILWAYS.trains.put(train.id, train);
        station.setPresentTrain(train);
        Create.LOGGER.info("Assembled train {} of {} blocks at {}", train.id, contraption.getBlocks().size(), anchor);
    }

    public boolean tryDisassembleTrain(@Nullable ServerPlayer sender) {
        Train train = station.getPresentTrain();
        if (train == null) {
            return false;
        }
        for (Carriage carriage : train.carriages) {
            carriage.entity().getContraption().addBlocksToWorld(level, carriage.entity().blockPosition());
            carriage.entity().discard();
        }
        Create.RAILWAYS.removeTrain(train.id);
        station.setPresentTrain(null);
        return true;
    }

    /** The track the station points at, relative to it. */
    public class TrackTargetingBehaviour {
        BlockPos targetTrack = BlockPos.ZERO;

        BlockPos getGlobalPosition() { return worldPosition.offset(targetTrack); }

        public boolean hasValidTrack() { return level.getBlockState(getGlobalPosition()).getBlock() instanceof TrackBlock; }
    }
}
