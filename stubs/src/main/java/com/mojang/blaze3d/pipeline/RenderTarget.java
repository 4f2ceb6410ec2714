// Stand-in for Mojang's RenderTarget: the frame buffer, a blank image since nothing is drawn.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public BufferedImage readPixels() { return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB); }
}
