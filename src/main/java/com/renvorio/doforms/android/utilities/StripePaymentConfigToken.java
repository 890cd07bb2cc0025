/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.renvorio.doforms.android.utilities;

class StripePaymentConfigToken {
}
