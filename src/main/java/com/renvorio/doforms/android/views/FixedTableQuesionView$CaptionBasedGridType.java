package com.renvorio.doforms.android.views;

public enum FixedTableQuesionView$CaptionBasedGridType {
    ROW,
    COLUMN,
    NONE
}
