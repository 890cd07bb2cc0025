package com.renvorio.doforms.android.utilities;

import org.elrovex.core.model.instance.TreeReference;

public class StripePaymentUtils$InputException extends Exception {
    public final TreeReference contextRef;
    public final String fieldKey;

    /**
     * Message-only form, in which fieldKey and contextRef stay null.
     */
    public StripePaymentUtils$InputException(String message) {
        this(message, null, null);
    }

    public StripePaymentUtils$InputException(String message, String fieldKey, TreeReference contextRef) {
        super(message);
        this.fieldKey = fieldKey;
        this.contextRef = contextRef;
    }
}
