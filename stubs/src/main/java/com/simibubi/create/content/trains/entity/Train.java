// Stand-in for Create's Train: its carriages and navigation.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.List;
import java.util.UUID;

public class Train {
    public final UUID id = UUID.randomUUID();
    public final List<Carriage> carriages;
    public final Navigation navigation;

    public Train(List<Carriage> carriages, GlobalStation station) {
        this.carriages = carriages;
        navigation = new Navigation(this, station);
    }
}
