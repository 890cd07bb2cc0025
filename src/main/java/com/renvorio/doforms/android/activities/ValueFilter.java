/*
 * Predicate whose behaviour depends on mode: string checks against one code, non-null checks, an
 * intent action match, or an unconditional throw.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;

import java.util.Objects;
import java.util.function.Predicate;

public final class ValueFilter implements Predicate {


    public final int mode; //0 and 1 reject code "17", 2 always throws, 3 and 4 non-null checks, otherwise tracking event intents


    public ValueFilter(int mode) {
        this.mode = mode;
    }


    @Override
    public final boolean test(Object o) {
        switch (this.mode) {

            case 2: {
                // Always ends in a NullPointerException
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }

            case 3: {
                return Objects.nonNull(o);
            }

            case 4: {
                // A non-null object that is not a CharSequenceTranslator throws
                // ClassCastException.
                return Objects.nonNull((org.apache.commons.text.translate.CharSequenceTranslator) o);
            }

            // Modes 0 and 1 cast to String, so a non-string input throws.
            case 0: {
                return forTestAppFinish((String) o);
            }

            case 1: {
                return forTestAppResult((String) o);
            }

            // Every mode outside 0 to 4 lands here; an intent with a null action throws
            // NullPointerException.
            default: {
                return forTrackingEvent((Intent) o);
            }
        }
    }

    private static boolean forTestAppFinish(String result) {
        // A null result passes, since equals on the literal returns false.
        return !"17".equals(result);
    }

    private static boolean forTestAppResult(String result) {
        return !"17".equals(result);
    }

    private static boolean forTrackingEvent(Intent intent) {
        return intent.getAction().equals("com.renvorio.doforms.android.services.trackingevent");
    }


}
