package com.eltalia.barcode;

/** The barcode type a data formatting rule is limited to; None applies the rule to every type. */
public enum DataFormattingCodeType {
    None
}
