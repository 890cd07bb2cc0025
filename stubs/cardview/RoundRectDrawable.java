package cardview;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for cardview's rounded background (androidx.cardview keeps it package-private): its
 * corner radius a, shadow padding e, whether the padding and the radius inset it (f, g), and b,
 * which sets its shape from the given bounds (its own when null).
 */
public abstract class RoundRectDrawable extends Drawable {
    public float a;
    public float e;
    public boolean f;
    public boolean g;

    public abstract void b(Rect bounds);
}
