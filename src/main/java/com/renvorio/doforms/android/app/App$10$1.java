/*
 * Records the server's verdict on an integrity token for the enclosing App. It stores a VERIFIED
 * or FAILED state, encrypted, in default shared preferences under "scr_stt", and closes the whole
 * app one second later when the verdict is not valid. App$10 creates instances after a token
 * arrives, and the App instance is reached through that outer object.
 */
package com.renvorio.doforms.android.app;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.renvorio.doforms.android.tasks.VerifyIntegrityTokenTask;
import com.renvorio.doforms.android.utilities.ActivityTracker;
import com.renvorio.doforms.android.utilities.IntegrityChecker;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

class App$10$1 implements VerifyIntegrityTokenTask.VerifyCallback {
    final App$10 this$1;

    public App$10$1(App$10 outer) {
        this$1 = outer;
    }

    @Override
    public void onVerificationComplete(VerifyIntegrityTokenTask.VerifyResult result) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("checkIntegrity onVerificationComplete: result "),
                result != null ? result.isValid : "null", "App");

        App app = this$1.this$0;
        IntegrityChecker.SecureState state = new IntegrityChecker.SecureState(result.isValid ? "VERIFIED" : "FAILED");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Gson gson = new Gson();
        // The state is turned into JSON with Gson and encrypted through KeyStoreCrypto, so the
        // stored preference holds ciphertext rather than the readable state.
        String json = gson.toJson(state);
        String encryptedValue = KeyStoreCrypto.instance.encrypt(json);
        prefs.edit().putString("scr_stt", encryptedValue).apply();

        if (!result.isValid) {
            Handler handler1_t = new Handler(Looper.getMainLooper());
            // finishApp is posted with a 1000 ms delay on the main looper, so it runs on the main
            // thread after this callback has returned, not inside it.
            handler1_t.postDelayed(App$10$1::runCleanupAfterVerify, 1000);
        }
    }

    static void runCleanupAfterVerify() {
        ActivityTracker.instance.finishApp();
    }
}
