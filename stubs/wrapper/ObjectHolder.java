package wrapper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for Play services' object wrapper (Play services client internals): hands a local
 * object to a remote module as a binder.
 */
public class ObjectHolder extends Binder implements IInterface {
    private final Object wrapped;

    public ObjectHolder(Object wrapped) {
        this.wrapped = wrapped;
    }

    public Object get() {
        return wrapped;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
