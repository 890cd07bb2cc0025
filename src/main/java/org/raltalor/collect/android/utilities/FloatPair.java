/*
 * Holds a mutable float x and y, plus the starting values they were created with.
 */
package org.raltalor.collect.android.utilities;

public final class FloatPair {
    public final float initialX;
    public final float initialY;

    public float x;
    public float y;

    public FloatPair(float x, float y) {
        initialX = x;
        initialY = y;
        this.x = x;
        this.y = y;
    }
}
