package cardview;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for cardview's delegate of a card view (androidx.cardview keeps it package-private): the
 * card's background and its padding settings.
 */
public interface CardViewDelegate {
    Drawable getCardBackground();

    boolean getUseCompatPadding();

    boolean getPreventCornerOverlap();

    void setShadowPadding(int left, int top, int right, int bottom);
}
