package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.util.Base64;

import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import java.security.SecureRandom;

public class IntegrityChecker {
    private final IntegrityManager integrityManager;
    private final long cloudProjectNumber;

    public IntegrityChecker(Context context, long cloudProjectNumber) {
        // The manager is created once and reused for every check.
        this.integrityManager = IntegrityManagerFactory.create(context);
        this.cloudProjectNumber = cloudProjectNumber;
    }

    // Standard request: Just check if device/app is trusted
    public void performStandardCheck(IntegrityCallback callback) {
        IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                .setCloudProjectNumber(cloudProjectNumber)
                .build();

        // Each request ends in exactly one callback, and the token is passed on as returned.
        integrityManager.requestIntegrityToken(request)
                .addOnSuccessListener(response -> callback.onSuccess(response.token()))
                .addOnFailureListener(callback::onFailure);
    }

    // Request with a freshly generated random nonce
    public void performStandardCheckWithNonce(IntegrityCallback callback) {
        // A fresh nonce is made on every call, so no two requests share one.
        String nonce = generateNonce();
        IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                .setCloudProjectNumber(cloudProjectNumber)
                .setNonce(nonce)
                .build();

        integrityManager.requestIntegrityToken(request)
                .addOnSuccessListener(response -> callback.onSuccess(response.token()))
                .addOnFailureListener(callback::onFailure);
    }

    private String generateNonce() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] nonceData = new byte[16]; // 16 secure random bytes
        secureRandom.nextBytes(nonceData);
        // The 16 bytes encode to 24 characters ending in "==" padding. URL_SAFE uses - and _ in
        // place of + and /, and NO_WRAP keeps the string on one line with no newline.
        return Base64.encodeToString(nonceData, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public interface IntegrityCallback {
        void onSuccess(String token);
        void onFailure(Exception e);
    }

    /** The last verdict on this device ("VERIFIED" or "FAILED"), kept encrypted under "scr_stt". */
    public static class SecureState {
        public String status;

        public SecureState(String status) {
            this.status = status;
        }
    }
}
