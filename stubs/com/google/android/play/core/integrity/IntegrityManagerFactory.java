/*
 * Stand-in for Play Integrity's IntegrityManagerFactory (not served). The manager answers as a
 * device without Google Play services would: every request fails with IntegrityServiceException
 * PLAY_SERVICES_NOT_FOUND (-6). Only a test's own call to setAnswerForTest gives another answer.
 */
package com.google.android.play.core.integrity;

import android.content.Context;
import com.google.android.gms.tasks.Task;

public final class IntegrityManagerFactory {
    /** Play Integrity's IntegrityErrorCode.PLAY_SERVICES_NOT_FOUND. */
    public static final int PLAY_SERVICES_NOT_FOUND = -6;

    private static volatile String testToken;
    private static volatile int testErrorCode = PLAY_SERVICES_NOT_FOUND;

    private IntegrityManagerFactory() {
    }

    /** For tests only: a token to hand out, or null to fail with errorCode. */
    public static void setAnswerForTest(String token, int errorCode) {
        testToken = token;
        testErrorCode = errorCode;
    }

    public static IntegrityManager create(Context context) {
        return request -> {
            String token = testToken;
            if (token != null) {
                return Task.forResult(new IntegrityTokenResponse(token));
            }
            return Task.forException(new IntegrityServiceException(testErrorCode));
        };
    }
}
