package app.lifecycle;

import android.os.IInterface;

/**
 * Binder interface of a remote click callback; the proxy only gives it its type.
 */
public interface ButtonClickHandler extends IInterface {
}
