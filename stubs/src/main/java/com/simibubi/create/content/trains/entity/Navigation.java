// Stand-in for Create's Navigation: finds a straight run of track (along x) to a station and drives
// the train there, 0.5 block a tick.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.track.TrackBlock;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public class Navigation {
    private final Train train;
    private GlobalStation station;
    private @Nullable GlobalStation destination;
    /** Blocks still to go along x, signed. */
    private double remaining;

    Navigation(Train train, GlobalStation station) {
        this.train = train;
        this.station = station;
    }

    public @Nullable DiscoveredPath findPathTo(GlobalStation destination, double maxCost) {
        BlockPos from = station.getTrackPosition();
        int dx = destination.getTrackPosition().getX() - from.getX();
        // Only the blocks on the straight x run between the two track positions are checked, for
        // dx = -3 east(0) through east(-3); real Create searches its track graph instead, so
        // curved or z-running track never gives a path here.
        for (int i = 0; i <= Math.abs(dx); i++) {
            if (!(train.carriages.get(0).entity().level().getBlockState(from.east(i * Integer.signum(dx))).getBlock()
                    instanceof TrackBlock)) {
                return null;
            }
        }
        return from.east(dx).equals(destination.getTrackPosition()) && Math.abs(dx) <= maxCost
            ? new DiscoveredPath(destination, Math.abs(dx)) : null;
    }

    public double startNavigation(@Nullable DiscoveredPath path) {
        if (path == null) {
            return -1;
        }
        destination = path.destination();
        remaining = destination.getTrackPosition().getX() - station.getTrackPosition().getX();
        if (station.getPresentTrain() == train) {
            station.setPresentTrain(null);
        }
        return path.distance();
    }

    public void tick() {
        if (destination == null) {
            return;
        }
        double dx = Math.max(-0.5, Math.min(0.5, remaining));
        remaining -= dx;
        train.carriages.forEach(c -> c.entity().setPos(c.entity().getX() + dx, c.entity().getY(), c.entity().getZ()));
        if (remaining == 0) {
            station = destination;
            station.setPresentTrain(train);
            destination = null;
        }
    }
}
