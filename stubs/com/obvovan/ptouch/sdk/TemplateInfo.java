/* Stand-in for the label printer SDK's TemplateInfo (vendor SDK, not served): a template stored in the printer. */
package com.obvovan.ptouch.sdk;

public class TemplateInfo {
    public int key;
    public String fileName;
    public long fileSize;
    public long checksum;
    public String modifiedDate;

    @Override
    public String toString() {
        return key + ":" + fileName;
    }
}
