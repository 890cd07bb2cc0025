package com.renvorio.doforms.android.data;

/**
 * One industry of the server's industry list (LibrarySkinTemplateServlet list_industry):
 * name is shown, value is sent back. copyData fills both from the list's JSON entries.
 */
public class IndustryModel extends DataRecord {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public IndustryModel() {
        super();
    }

    /** A placeholder entry, shown as name, with no value. */
    public IndustryModel(String name) {
        super();
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
