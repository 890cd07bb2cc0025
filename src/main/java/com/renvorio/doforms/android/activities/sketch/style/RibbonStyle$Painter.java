package com.renvorio.doforms.android.activities.sketch.style;

/**
 * One thread of the ribbon brush: its position (dx, dy), its step (ax, ay), how strongly it is
 * pulled toward the anchor (div) and how much of its step it keeps (ease).
 */
public final class RibbonStyle$Painter {
    public float dx;
    public float dy;
    public float ax;
    public float ay;
    public final float div;
    public final float ease;

    public RibbonStyle$Painter(RibbonStyle style, Object unused) {
        // Each painter gets its own pull and damping, so the threads spread into a ribbon.
        this.div = 0.1F;
        this.ease = (float) (Math.random() * 0.2 + 0.6);
    }
}
