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

    boolean isHeaderStyle();
}
