/* Play services location's request tagged with its clients (Play services client internals, not served): the values its parcel carries. */
package app.parcel;

import android.os.Parcelable;
import app.model.RequestOptions;
import java.util.Collections;
import java.util.List;

public class ClientTaggedRequest {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(4);
    public static final RequestOptions DEFAULT_OPTIONS = null;
    public static final List DEFAULT_CLIENTS = Collections.emptyList();
    public final RequestOptions options;
    public final List clients;
    public final String tag;

    public ClientTaggedRequest(RequestOptions options, List clients, String tag) {
        this.options = options;
        this.clients = clients;
        this.tag = tag;
    }
}
