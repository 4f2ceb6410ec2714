// Stand-in for Create's GlobalRailwayManager: the world's trains.
package com.simibubi.create.content.trains;

import com.simibubi.create.content.trains.entity.Train;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GlobalRailwayManager {
    public final Map<UUID, Train> trains = new HashMap<>();

    public void removeTrain(UUID id) { trains.remove(id); }

    /**
     * Only navigation advances here; Create ticks whole trains.
     */
    public void tick() { trains.values().forEach(train -> train.navigation.tick()); }
}
