package com.renvorio.doforms.android.views;

/**
 * Border edges and widths of a cell, with header and selected styling.
 */
public interface BorderedCell {
    int getAboveBorderWidth();

    int getBelowBorderWidth();

    String getName();

    boolean hasLeftBorder();

    boolean hasRightBorder();

    boolean hasTopBorder();

    boolean hasBottomBorder();

    void setHeaderStyle(boolean headerStyle);

    void setSelectedStyle(boolean selected);

    /** Shows or hides the bottom edge of this cell. */
    void setBelowBorderVisible(boolean visible);

    boolean isHeaderStyle();

    /** Whether this cell takes part in the shared-border pass at all. */
    boolean isBorderEnabled();

    /** Whether this cell's border is drawn on screen now. */
    boolean isBorderVisible();

    /** Whether this cell is a table nested inside another table. */
    boolean isSubTable();
}
