package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Base64;

import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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

    /**
     * Root, debug-build, Magisk, SELinux, boot-state and emulator indicators, sent as "risk" with
     * the integrity token: the score followed by the flags. No findings give "0*"; su plus
     * test-keys gives "5%$". An emulator resets the score to 0 but keeps the flags.
     */
    public static String computeRiskFlags() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/vendor/bin/su"};
        int score = 0;
        String flags = "*";
        // Only the first su path found counts.
        for (String p : paths) {
            if (new File(p).exists()) {
                score += 3;
                flags = "%";
                break;
            }
        }
        // An unreadable property gives null or "", which matches neither value.
        if ("1".equals(getSystemProperty("ro.debuggable")) || "0".equals(getSystemProperty("ro.secure"))) {
            score += 3;
            flags += "#";
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            score += 2;
            flags += "$";
        }
        // The Magisk, SELinux and boot-state checks add flags but no score.
        try {
            Process process = Runtime.getRuntime().exec("id -Z");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = br.readLine();
            if (line != null && line.contains("magisk")) {
                flags += "!";
            }
        } catch (Exception e) {
            // ignore
        }
        if (new File("/sbin/.magisk").exists() || new File("/data/adb/magisk").exists()) {
            flags += ">";
        }
        boolean isPermissive;
        try {
            Process process = Runtime.getRuntime().exec("getenforce");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = br.readLine();
            isPermissive = line != null && line.equalsIgnoreCase("Permissive");
        } catch (Exception e) {
            isPermissive = false;
        }
        if (isPermissive) {
            flags += "<";
        }
        if ("orange".equals(getSystemProperty("ro.boot.verifiedbootstate"))) {
            flags += "~";
        }
        boolean isEmulator = (Build.FINGERPRINT != null && Build.FINGERPRINT.startsWith("generic"))
                || (Build.MODEL != null && Build.MODEL.contains("sdk"))
                || (Build.PRODUCT != null && Build.PRODUCT.contains("sdk"));
        if (isEmulator) {
            flags += "@";
            score = 0;
        }
        Log.i("IntegrityChecker", "getHighRisk " + score + flags);
        return score + flags;
    }

    /** The first output line of getprop, null when there is none, or "" if it cannot run. */
    public static String getSystemProperty(String property) {
        try {
            Process process = Runtime.getRuntime().exec("getprop " + property);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return br.readLine();
        } catch (Exception e) {
            return "";
        }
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
