package com.renvorio.doforms.android.utilities;

/** Value transformations applied to form data before it is sent (StripePaymentUtils). */
public final class FormTransforms {

    private FormTransforms() {
    }

    /** What a transformation pass carries down into nested JSON values: the form it runs for. */
    public static final class FormTransformContext {
        public String formKey;
    }
}
