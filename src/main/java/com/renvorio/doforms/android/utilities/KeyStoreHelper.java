/*
 * Encrypts and decrypts strings with a 256-bit AES key kept in the Android KeyStore under a fixed
 * alias, producing Base64 text made of a 12-byte IV followed by the GCM ciphertext and tag. The
 * constructor loads the keystore and makes sure a working key exists, creating or replacing it
 * when it is missing or fails a round-trip test. The public encrypt and decrypt methods return
 * null, empty and already-handled values unchanged, using isDataEncrypted as the gate. When an
 * operation fails, recovery replaces the key and clears this class's own SharedPreferences file.
 * init must be called before getInstance returns anything but null.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyStoreException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeyStoreHelper {
    private static final String TAG = KeyStoreHelper.class.getSimpleName();
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Changing this alias makes the helper create a fresh key, so values encrypted under the old
     * alias no longer decrypt and are treated as plaintext.
     */
    private static final String KEY_ALIAS = "com.renvorio.doforms.android.unique_install_key_v4";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decryptWithKey takes exactly this many leading bytes as the IV, because no length is stored;
     * it has to match the IV length that the cipher produces in encryptWithKey.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * In bits, so each ciphertext carries a 16-byte tag and a valid payload is at least 12 + 16 =
     * 28 bytes.
     */
    private static final int GCM_TAG_LENGTH = 128;

    private final KeyStore keyStore;
    private final SharedPreferences prefs;
    private static final String PREFS_NAME = "keystore_prefs_v4";

    /**
     * Stays null until init runs; each call to init builds a new helper and replaces the previous
     * one.
     */
    private static KeyStoreHelper instance;
    public static KeyStoreHelper getInstance() {
        return instance;
    }
    public static synchronized void init(Context context) {
        instance = new KeyStoreHelper(context);
    }
    /**
     * Any failure while loading the keystore or preparing the key is rethrown as a
     * RuntimeException, so a helper only exists once a usable key is in place.
     */
    public KeyStoreHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // The AndroidKeyStore must be loaded, with no input stream, before its aliases can be
            // queried.
            keyStore.load(null);
            initializeKeyStore();
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize KeyStore", e);
        }
    }

    // ============= Key Management =============
    private void initializeKeyStore() {
        try {
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                generateNewKey();
            } else {
                // Test if existing key is working
                if (!testExistingKey()) {
                    Log.w(TAG, "Existing key failed test, generating new one");
                    generateNewKey();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Initialization failed", e);
            // If anything fails, generate new key
            generateNewKey();
        }
    }

    /**
     * The timestamp makes each test string different, and a null key, an exception or a mismatched
     * result all count as failure.
     */
    private boolean testExistingKey() {
        try {
            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            if (key == null) return false;

            // Test encrypt/decrypt
            String testData = "test_" + System.currentTimeMillis();
            String encrypted = encryptWithKey(testData, key);
            String decrypted = decryptWithKey(encrypted, key);

            return testData.equals(decrypted);
        } catch (Exception e) {
            Log.e(TAG, "Key test failed", e);
            return false;
        }
    }

    /**
     * Deleting the alias first means there is only ever one key. Because randomized encryption is
     * required, the keystore refuses an IV supplied by the caller, which is why encryptWithKey
     * lets the cipher choose one and reads it back.
     */
    private void generateNewKey() {
        try {
            // Delete existing key if present
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }

            // Generate new AES key in the Android KeyStore
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE
            );

            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setKeySize(256)
                    .build();

            keyGenerator.init(spec);
            keyGenerator.generateKey();

            Log.i(TAG, "New key generated successfully");

        } catch (Exception e) {
            throw new RuntimeException("Failed to generate new key", e);
        }
    }

    /**
     * Creates the key on demand if the alias has disappeared, for example after a recovery that
     * failed partway.
     */
    private SecretKey getSecretKey() {
        try {
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                generateNewKey();
            }

            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);

            if (key == null) {
                throw new IllegalStateException("Key is null after generation");
            }

            return key;

        } catch (Exception e) {
            throw new RuntimeException("Failed to get secret key", e);
        }
    }

    // ============= Encryption Methods =============
    public String encryptData(String data) {
        // If encryption fails, a single retry follows recovery, and a second failure propagates.
        // Recovery replaces the key, so anything encrypted earlier can no longer be decrypted.
        try {
            return encryptWithKey(data, getSecretKey());
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed, attempting recovery", e);
            recoverFromError();
            return encryptWithKey(data, getSecretKey());
        }
    }

    /**
     * Values that already decrypt under the current key come back unchanged, so encrypting twice
     * does not wrap a value twice. Example: 5 bytes of UTF-8 give 12 IV bytes plus 5 + 16 cipher
     * bytes, which is 33 bytes, encoded as 44 Base64 characters.
     */
    private String encryptWithKey(String data, SecretKey key) {
        try {
            if (!StringUtils.isNullOrEmpty(data)){
                if(!isDataEncrypted(data)) {

                    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    byte[] iv = cipher.getIV();
                    byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));

                    // Combine IV and encrypted data
                    byte[] combined = new byte[iv.length + encrypted.length];
                    System.arraycopy(iv, 0, combined, 0, iv.length);
                    System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);

                    // NO_WRAP gives a single line; the DEFAULT flag used when decoding accepts it.
                    data = Base64.encodeToString(combined, Base64.NO_WRAP);
                }

                return data;
            }
            return data;
        }catch(Exception e) {
            Log.e(TAG, "Failed to encrypt:: " + e.getMessage());
            throw new RuntimeException("Failed to encrypt:", e);
        }
    }

    /**
     * Input that does not decrypt under the current key is returned as it is and treated as
     * plaintext, so the catch block mostly runs when a check succeeds but the second decryption
     * fails.
     */
    public String decryptData(String encryptedData) {
        try {
            if (!StringUtils.isNullOrEmpty(encryptedData)){
                if(isDataEncrypted(encryptedData)) {
                    return decryptWithKey(encryptedData, getSecretKey());
                }
            }
            return encryptedData;
        } catch (Exception e) {
            Log.e(TAG, "Decryption failed: " + e.getMessage(), e);

            // Only handle MAC verification failures, not all BAD_DECRYPT errors
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && e.getCause() instanceof KeyStoreException
                    && e.getMessage().contains("Signature/MAC verification failed")) {

                Log.w("KeyStore", "MAC verification failed, attempting recovery");
                // The key is replaced and the preferences are cleared before the throw, so the
                // caller receives an error and later calls run against the new key.
                recoverFromError();

                // Don't retry, let caller handle it
                throw new RuntimeException("Data encrypted with previous key. Please reset data.", e);
            }

            throw new RuntimeException("Decryption failed", e);
        }
    }

    /**
     * doFinal checks the GCM tag and throws on a wrong key or altered bytes. Invalid Base64 or a
     * short payload also ends up wrapped in a RuntimeException, while null or empty input is
     * returned unchanged.
     */
    private String decryptWithKey(String encryptedData, SecretKey key) throws Exception {
        try {
            if (!StringUtils.isNullOrEmpty(encryptedData)){
                byte[] combined = Base64.decode(encryptedData, Base64.DEFAULT);

                // Payloads of 12 to 27 bytes pass this check but still fail in doFinal, because no
                // complete 16-byte tag follows the IV.
                if (combined.length < GCM_IV_LENGTH) {
                    throw new IllegalArgumentException("Invalid encrypted data format");
                }

                byte[] iv = new byte[GCM_IV_LENGTH];
                System.arraycopy(combined, 0, iv, 0, GCM_IV_LENGTH);

                byte[] encrypted = new byte[combined.length - GCM_IV_LENGTH];
                System.arraycopy(combined, GCM_IV_LENGTH, encrypted, 0, encrypted.length);

                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));

                byte[] decryptedBytes = cipher.doFinal(encrypted);
                return new String(decryptedBytes, "UTF-8");

            }
            return encryptedData;
        }catch(Exception e) {
            Log.e(TAG, "Failed to encrypt:: " + e.getMessage());
            throw new RuntimeException("Failed to encrypt:", e);
        }
    }

    // ============= Error Recovery =============


    private void recoverFromError() {
        // Exceptions are only logged, so a caller that retries afterwards relies on getSecretKey
        // to create the key again or to throw.
        try {
            Log.w(TAG, "Attempting KeyStore recovery");

            // Step 1: Delete corrupted key
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }

            // Step 2: Generate new key
            generateNewKey();

            // Step 3: Clear any corrupted stored data
            clearAllStoredData();

            Log.i(TAG, "KeyStore recovery completed");

        } catch (Exception e) {
            Log.e(TAG, "Recovery failed", e);
        }
    }

    /**
     * Only clears the keystore_prefs_v4 file, and apply writes to storage asynchronously.
     */
    private void clearAllStoredData() {
        // Clear all encrypted data that can't be decrypted
        prefs.edit().clear().apply();
    }

    // ============= Utility Methods =============
    public boolean isKeyStoreHealthy() {
        // Goes through the public methods, so a failure here can set off recovery inside
        // encryptData or decryptData, replacing the key and clearing the preferences as a side
        // effect.
        try {
            // Test encrypt/decrypt cycle
            String testData = "health_check_" + System.currentTimeMillis();
            String encrypted = encryptData(testData);
            String decrypted = decryptData(encrypted);

            return testData.equals(decrypted);

        } catch (Exception e) {
            Log.e(TAG, "KeyStore health check failed", e);
            return false;
        }
    }

    public void logKeyInfo() {
        try {
            Log.d(TAG, "Key exists: " + keyStore.containsAlias(KEY_ALIAS));

            if (keyStore.containsAlias(KEY_ALIAS)) {
                SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
                Log.d(TAG, "Key algorithm: " + (key != null ? key.getAlgorithm() : "null"));
                Log.d(TAG, "Key format: " + (key != null ? key.getFormat() : "null"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to log key info", e);
        }
    }
    /**
     * Returns true only if the value decodes as Base64, passes GCM tag verification under the
     * current key, and yields text with no control characters other than tab, newline and
     * carriage return. Any failure, including a key mismatch, reports false.
     */
    public boolean isDataEncrypted(String value) {
        if (value == null || !isBase64Encoded(value)) {
            return false;
        }

        // Each check runs a full GCM decryption, so decryptData decrypts its input twice.
        // Plaintext that happens to be valid Base64, such as "abcd", fails the tag check and
        // therefore gets encrypted.
        try {
            SecretKey decryptKey = getSecretKey();
            String decrypted = decryptWithKey(value, decryptKey);

            // Check if decrypted value looks like plaintext, not random bytes
            return isReasonablePlaintext(decrypted);
        } catch (Exception e) {
            // If decryption fails, it's likely plaintext, not encrypted
            return false;
        }
    }

    /**
     * Rejects null and empty results, since an encrypted empty string decrypts to empty and is
     * reported as not encrypted.
     */
    private boolean isReasonablePlaintext(String decrypted) {
        if (decrypted == null || decrypted.isEmpty()) {
            return false;
        }

        // Check if string looks like readable text
        // - Contains only printable characters, tabs and line breaks
        // - Non-empty
        // - No other control characters
        boolean hasReasonableLength = decrypted.length() > 0;
        // Characters from 32 upwards pass, as do tab, newline and carriage return, so long values
        // and non-ASCII text are accepted.
        boolean hasPrintableChars = decrypted.chars().allMatch(c -> c >= 32 || c == '\t' || c == '\n' || c == '\r');
        boolean hasNoExcessiveControlChars = !decrypted.matches(".*[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F].*");

        return hasReasonableLength && hasPrintableChars && hasNoExcessiveControlChars;
    }

    /**
     * Only confirms that decoding does not throw; whether the value is really ciphertext is left
     * to the decryption in isDataEncrypted.
     */
    private boolean isBase64Encoded(String value) {
        try {
            android.util.Base64.decode(value, android.util.Base64.DEFAULT);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
