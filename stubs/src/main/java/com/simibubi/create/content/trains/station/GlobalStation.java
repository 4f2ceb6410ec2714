// Stand-in for Create's GlobalStation: a station on the track and the train standing at it.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public class GlobalStation {
    private final StationBlockEntity.TrackTargetingBehaviour edgePoint;
    private @Nullable Train presentTrain;

    GlobalStation(StationBlockEntity.TrackTargetingBehaviour edgePoint) { this.edgePoint = edgePoint; }

    public BlockPos getTrackPosition() { return edgePoint.getGlobalPosition(); }
    public @Nullable Train getPresentTrain() { return presentTrain; }
    public void setPresentTrain(@Nullable Train train) { presentTrain = train; }
}
