// Stand-in for Create's AbstractContraptionEntity: an entity carrying a contraption, never rotated.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    private final Contraption contraption;

    protected AbstractContraptionEntity(Level level, Contraption contraption) {
        super(level);
        this.contraption = contraption;
    }

    public Contraption getContraption() { return contraption; }

    /**
     * partialTicks and rotation are ignored here, unlike Create, which also rotates the vector.
     */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) { return localVec.add(position()); }
}
