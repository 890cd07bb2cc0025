/* Stand-in for the MediaUtil library's IFD (not on Maven Central): an Exif directory of tagged entries and sub-directories. */
package android.mediautil.image.jpeg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IFD {
    private final int tag;
    private final int type;
    private final Map<Integer, Object> entries = new LinkedHashMap<>();
    private final List<IFD> ifds = new ArrayList<>();

    public IFD(int tag, int type) {
        this.tag = tag;
        this.type = type;
    }

    public Map<Integer, Object> getEntries() {
        return entries;
    }

    public void addIFD(IFD ifd) {
        ifds.add(ifd);
    }

    /** The sub-directories, or null when there are none. */
    public IFD[] getIFDs() {
        return ifds.isEmpty() ? null : ifds.toArray(new IFD[0]);
    }
}
