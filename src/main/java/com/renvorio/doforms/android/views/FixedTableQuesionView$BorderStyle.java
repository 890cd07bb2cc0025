package com.renvorio.doforms.android.views;

public enum FixedTableQuesionView$BorderStyle {
    ALL,
    ABOVE,
    BELOW
}
