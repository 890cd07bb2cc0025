package com.renvorio.doforms.android.listeners;

import java.util.List;
import java.util.Map;

/** Asked while a file downloads: whether to stop, and told the answer's code and headers. */
public interface DownloadListener {
    boolean isDownloadCancelled();

    void setHeader(Map<String, List<String>> headers);

    void setResponseCode(int code);
}
