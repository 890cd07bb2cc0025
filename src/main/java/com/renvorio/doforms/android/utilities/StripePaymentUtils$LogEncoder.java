package com.renvorio.doforms.android.utilities;

/**
 * Single hook mapping one string to its encoded form.
 */
public interface StripePaymentUtils$LogEncoder {
    String encode(String str);
}
