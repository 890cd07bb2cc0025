/* Play services result listing strings (Play services client internals, not served): the values its parcel carries. */
package app.result;

import java.util.ArrayList;

public class StringListResult {
    public final String status;
    public final ArrayList<String> strings;

    public StringListResult(String status, ArrayList<String> strings) {
        this.status = status;
        this.strings = strings;
    }
}
