// Stand-in for Create's VirtualRenderWorld: a client-side level of a contraption's blocks.
package com.simibubi.create.foundation.virtualWorld;

import net.minecraft.world.level.Level;

public class VirtualRenderWorld extends Level {
    public VirtualRenderWorld() { super(true); }
}
