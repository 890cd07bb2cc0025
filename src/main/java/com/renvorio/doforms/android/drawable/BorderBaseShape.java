/*
 * Abstract Shape subclass that adds no members of its own.
 */
package com.renvorio.doforms.android.drawable;

import android.graphics.drawable.shapes.Shape;

public abstract class BorderBaseShape extends Shape
{
}
