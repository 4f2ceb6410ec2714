// Stand-in for Create's CarriageContraptionEntity: a train carriage's contraption entity.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class CarriageContraptionEntity extends AbstractContraptionEntity {
    public UUID trainId;

    public CarriageContraptionEntity(Level level, Contraption contraption) { super(level, contraption); }
}
