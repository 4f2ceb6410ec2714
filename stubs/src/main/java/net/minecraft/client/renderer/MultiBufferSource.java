// Stand-in for Minecraft's MultiBufferSource: where renderers put vertices (nothing is drawn here).
package net.minecraft.client.renderer;

public interface MultiBufferSource {}
