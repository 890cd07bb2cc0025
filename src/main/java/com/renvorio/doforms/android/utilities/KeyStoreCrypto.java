/*
 * Encrypts and decrypts strings, files and serialized objects with AES, through two kinds of
 * instance that share the same fields. An instance built with a Context keeps a 256-bit AES-GCM
 * key in the Android keystore under a fixed alias. It makes sure a working key exists while it is
 * being constructed, and its encrypt/decrypt pair exchanges Base64 text, either header-tagged
 * (magic, 12-byte IV, ciphertext) or bare (IV then ciphertext). The instance from getInstance
 * instead loads raw key bytes from an asset into a SecretKeySpec and uses the provider-default
 * "AES" cipher for hex strings, streams, files and object files. Because storage and keyStore are
 * typed Object and hold different things per kind, each method casts them and only works on the
 * kind it was written for; assetContext must be set before getInstance, and appContext enables
 * writeLog's file output.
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreCrypto {

    /**
     * Alias that generateKey creates and getSecretKey reads; if it changes, getSecretKey finds no
     * entry and generates a fresh key, so data encrypted under the old alias no longer decrypts.
     */
    private static final String KEYSTORE_ALIAS = "com.renvorio.doforms.android.unique_install_key_v4";
    /**
     * Name of the private preferences file opened by the Context constructor and emptied by
     * recoverKeyStore.
     */
    private static final String PREFS_NAME = "keystore_prefs_v4";
    /**
     * Filled on the first getInstance call and returned as is on every later call, even when its
     * key failed to load.
     */
    public static KeyStoreCrypto cachedInstance;
    // SharedPreferences for the keystore instance, raw key bytes for the legacy instance
    public Object storage;
    // KeyStore for the keystore instance, SecretKeySpec for the legacy instance
    public Object keyStore;
    /**
     * Lower-case alphabet used by encryptBytesToHex; decryptHexString parses with radix 16 and so
     * also accepts upper-case digits.
     */
    public static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public static KeyStoreCrypto instance;
    /**
     * When null, writeLog only writes to logcat and skips the log file.
     */
    public static Context appContext;
    /**
     * Source of the cipher.cp asset read by loadKeyBytes; if it is null the open throws inside the
     * try and the key bytes stay null.
     */
    public static Context assetContext;
    public static boolean migrationEnabled = true;
    public static boolean keyFileFlag = true;

    // Magic header to identify encrypted data
    public static final byte[] encMagic = new byte[]{0x45, 0x4E, 0x43, 0x01, 0, 0, 0, 0};
    /**
     * Eight bytes: three marker letters, version 1, then four zero bytes; encryptV1 writes all
     * eight, decryptV1 checks only the first four, and the IV therefore starts at offset 8.
     */
    private static final int MAGIC_LEN = encMagic.length;

    /**
     * Ensures a usable key: creates one if the alias is absent and regenerates it if the verifyKey
     * round trip fails or the check throws. Each regeneration replaces the key, so anything
     * encrypted with the previous key can no longer be decrypted. Failures outside the inner
     * block, including generateKey throwing from the inner catch, surface as RuntimeException.
     */
    public KeyStoreCrypto(Context context) {
        storage = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyStore ks = (KeyStore) keyStore;
            // An AndroidKeyStore instance must be loaded, with null parameters, before
            // containsAlias or getKey can be called.
            ks.load(null);

            try {
                // First check if key exists
                if (!ks.containsAlias(KEYSTORE_ALIAS)) {
                    generateKey();
                } else {
                    // Try to verify key validity with test encryption
                    if (!verifyKey()) {
                        Log.w("w", "Existing key failed test, generating new one");
                        generateKey();
                    }
                }
            } catch (Exception e) {
                // If anything goes wrong, try to recover
                Log.e("w", "Initialization failed", e);
                // generateKey deletes any existing entry first, so this also replaces a key that
                // is present but unreadable.
                generateKey();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize KeyStore", e);
        }
    }

    /**
     * Deletes the key, creates a new one and empties the preferences file; any exception is only
     * logged, so callers cannot tell whether recovery succeeded.
     */
    public void recoverKeyStore() {
        KeyStore ks = (KeyStore) keyStore;
        try {
            Log.w("w", "Attempting KeyStore recovery");

            // Delete existing key
            if (ks.containsAlias(KEYSTORE_ALIAS)) {
                ks.deleteEntry(KEYSTORE_ALIAS);
            }

            // Generate new key
            generateKey();

            // Clear stored preferences
            ((SharedPreferences) storage).edit()
                    .clear()
                    .apply();

            Log.i("w", "KeyStore recovery completed");
        } catch (Exception e) {
            Log.e("w", "Recovery failed", e);
        }
    }

    /**
     * Round-trips a timestamped string through encryptWithKey and decryptLegacy; the two agree
     * because both use the bare IV-plus-ciphertext layout and standard Base64. Returns false for a
     * missing key or any exception, which makes the constructor regenerate.
     */
    public boolean verifyKey() {
        try {
            KeyStore ks = (KeyStore) keyStore;
            SecretKey key = (SecretKey) ks.getKey(KEYSTORE_ALIAS, null);
            if (key == null) return false;

            String testValue = "test_" + System.currentTimeMillis();
            String encrypted = encryptWithKey(testValue, key);
            String decrypted = decryptLegacy(encrypted, key);

            return testValue.equals(decrypted);
        } catch (Exception e) {
            Log.e("w", "Key test failed", e);
            return false;
        }
    }

    /**
     * Generates the key on demand if the alias has vanished since construction; every failure,
     * including a null key after generation, is rethrown as RuntimeException.
     */
    public SecretKey getSecretKey() {
        KeyStore ks = (KeyStore) keyStore;
        try {
            if (!ks.containsAlias(KEYSTORE_ALIAS)) {
                generateKey();
            }
            SecretKey key = (SecretKey) ks.getKey(KEYSTORE_ALIAS, null);
            if (key == null) {
                throw new IllegalStateException("Key is null after generation");
            }
            return key;
        } catch (Exception e) {
            throw new RuntimeException("Failed to get secret key", e);
        }
    }

    /**
     * Writes the header-tagged format; if that throws, it falls back to the bare format, which
     * decrypt still reads through decryptWithKey. A failure in the fallback propagates. Null or
     * empty input comes back unchanged from encryptV1.
     */
    public String encrypt(String data) {
        try {
            return encryptV1(data, getSecretKey());
        } catch (Exception e) {
            // If encryption fails, re-encrypt with the existing key
            Log.e("w", "Encryption failed, retrying", e);
            return encryptWithKey(data, getSecretKey());
        }
    }

    /**
     * Picks the reader from the decoded bytes: a length of at least 8 and a leading 'E','N','C'
     * selects decryptV1, otherwise decryptWithKey, and any failure retries with decryptLegacy. If
     * that retry also fails, the input string is returned unchanged rather than thrown.
     * getSecretKey is called outside the try, so key errors do propagate.
     */
    public String decrypt(String encryptedData) {
        SecretKey key = getSecretKey();
        try {
            if (StringUtils.isNullOrEmpty(encryptedData)) {
                return encryptedData;
            }

            boolean hasHeader;
            try {
                // Text that is not Base64 sets hasHeader to false; decryptWithKey then fails to
                // decode as well, and control reaches the decryptLegacy retry.
                byte[] src = java.util.Base64.getDecoder().decode(encryptedData);
                hasHeader = src.length >= 8 && src[0] == 'E' && src[1] == 'N' && src[2] == 'C';
            } catch (Exception e) {
                hasHeader = false;
            }
            // Bare data whose random IV starts with the three marker bytes (about 1 in 2^24) also
            // lands here; decryptV1 then fails and the decryptLegacy retry, which reads the IV
            // from offset 0, decrypts it.
            if (hasHeader) {
                return decryptV1(encryptedData, key);
            }

            return decryptWithKey(encryptedData, key);
        } catch (Exception e) {
            Log.e("w", "Decryption failed: Try with old method" + e.getMessage(), e);
            try {
                return decryptLegacy(encryptedData, key);
            } catch (Exception re) {
                // Tests the first exception e, not the retry's exception re, and requires API 33
                // or later. Recovery replaces the key, so all data encrypted under the old key
                // stays undecryptable afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && e.getCause() instanceof KeyStoreException
                        && e.getMessage().contains("Signature/MAC verification failed")) {
                    Log.w("KeyStore", "MAC verification failed, attempting recovery");
                    recoverKeyStore();
                    writeLog("decryptData Exception: Data encrypted with previous key. Please reset data.");
                }
                // The input is passed through FormEncryption.encryptDefault before it goes to
                // logcat and the log file.
                writeLog("decryptData Exception:" + e.getMessage() +
                        ", encryptedData:" + FormEncryption.encryptDefault(encryptedData));
                return encryptedData;
            }
        }
    }

    /**
     * Produces Base64(IV ‖ ciphertext ‖ GCM tag). The key requires randomized encryption, so init
     * takes no parameters and the cipher picks the IV, which getIV returns. The readers take the
     * first 12 bytes as IV. Example: "hello" is 5 bytes, becoming 21 with the 16-byte tag, plus 12
     * for the IV, giving 33 bytes and 44 Base64 characters. Null or empty input is returned as is.
     */
    public static String encryptWithKey(String data, SecretKey key) {
        try {

            if (StringUtils.isNullOrEmpty(data)) {
                return data;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);

            return java.util.Base64.getEncoder().encodeToString(combined);
        } catch (Exception e) {
            Log.e("w", "Failed to encrypt:: " + e.getMessage());
            throw new RuntimeException("Failed to encrypt:", e);
        }
    }

    /**
     * Produces Base64(8-byte magic ‖ 12-byte IV ‖ ciphertext ‖ tag). Example: "hello" gives 8 + 12
     * + 21 = 41 bytes, which encode to 56 Base64 characters. Null or empty input skips the block
     * and is returned unchanged after a log line.
     */
    public static String encryptV1(String plainData, SecretKey key) {
        try {
            if (!StringUtils.isNullOrEmpty(plainData)) {

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                byte[] iv = cipher.getIV();
                // decryptV1 slices the IV at fixed offsets 8 to 20, so any other IV length would
                // misalign every later byte.
                if (iv == null || iv.length != 12) {
                    Log.e("w", "encryptV1 Unexpected IV length: " + (iv == null ? -1 : iv.length));
                    throw new RuntimeException("Unexpected IV length: " + (iv != null ? iv.length : -1));
                }

                byte[] ciphertext = cipher.doFinal(plainData.getBytes(StandardCharsets.UTF_8));
                byte[] out = new byte[MAGIC_LEN + iv.length + ciphertext.length];
                System.arraycopy(encMagic, 0, out, 0, MAGIC_LEN);
                System.arraycopy(iv, 0, out, MAGIC_LEN, iv.length);
                System.arraycopy(ciphertext, 0, out, MAGIC_LEN + iv.length, ciphertext.length);

                // Logs the plaintext only through FormEncryption.encryptDefault, next to the
                // Base64 result.
                Log.i("w", "encryptV1 " + FormEncryption.encryptDefault(plainData) + " -> " + java.util.Base64.getEncoder().encodeToString(out));

                return java.util.Base64.getEncoder().encodeToString(out);
            }
        } catch (Exception e) {
            Log.e("w", "encryptV1 Failed to encrypt:: " + e.getMessage());
            throw new RuntimeException("Failed to encrypt:", e);
        }
        Log.i("w", "encryptV1 not changed:" + FormEncryption.encryptDefault(plainData));
        return plainData;
    }

    /**
     * Reverses encryptWithKey: the first 12 bytes are the IV and the rest is ciphertext plus a
     * 128-bit tag. Input of exactly 12 bytes passes the length check but leaves no room for the
     * tag, so doFinal throws. Every error is rewrapped as RuntimeException, which makes decrypt
     * move on to decryptLegacy.
     */
    public static String decryptWithKey(String encryptedData, SecretKey key) {
        try {
            Log.i("w", "decryptWithKey: encryptedData = " + encryptedData);

            if (StringUtils.isNullOrEmpty(encryptedData)) {
                return encryptedData;
            }
            byte[] combined = java.util.Base64.getDecoder().decode(encryptedData);
            if (combined.length < 12) {
                throw new IllegalArgumentException("Invalid encrypted data format");
            }

            // Extract IV (first 12 bytes for GCM)
            byte[] iv = new byte[12];
            System.arraycopy(combined, 0, iv, 0, 12);

            // Extract ciphertext
            byte[] ciphertext = new byte[combined.length - 12];
            System.arraycopy(combined, 12, ciphertext, 0, ciphertext.length);

            // Init cipher
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

            byte[] plainBytes = cipher.doFinal(ciphertext);
            return new String(plainBytes, StandardCharsets.UTF_8);

        } catch (Exception e) {
            Log.e("w", "Failed to decrypt:: " + e.getMessage());
            throw new RuntimeException("Failed to decrypt:", e);
        }
    }

    /**
     * Requires at least 36 bytes: the 8-byte header, the 12-byte IV and the 16-byte tag, so even a
     * one-character plaintext (37 bytes) passes. Bytes 4 to 7 are never examined. A tag mismatch
     * is reported without its cause, and every other error keeps its cause.
     */
    public static String decryptV1(String encryptedData, SecretKey key) {
        byte[] src;
        try {
            src = java.util.Base64.getDecoder().decode(encryptedData);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid Base64 format");
        }
        // decrypt sends any decoded input of 8 or more bytes starting with the marker here, so 8
        // to 35 byte inputs throw at this point and fall back to decryptLegacy.
        if (src.length < 36) {
            throw new RuntimeException("Data too short to be encrypted");
        }

        // check magic header (ENC + version)
        if (src[0] != 0x45 || src[1] != 0x4E || src[2] != 0x43) { // "ENC"
            throw new RuntimeException("Missing ENC magic header");
        }
        int version = src[3] & 0xFF;
        if (version != 1) {
            throw new RuntimeException("Unsupported encryption version: " + version);
        }

        String decryptData;
        try {
            byte[] iv = Arrays.copyOfRange(src, 8, 20);
            byte[] ciphertext = Arrays.copyOfRange(src, 20, src.length);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

            byte[] plainBytes = cipher.doFinal(ciphertext);
            decryptData = new String(plainBytes, StandardCharsets.UTF_8);

        } catch (AEADBadTagException e) {
            throw new RuntimeException("Wrong key or corrupted data");
        } catch (Exception e) {
            throw new RuntimeException("Decrypt V1 error", e);
        }
        Log.i("w", "decryptWithPrefix decryptV1:" + encryptedData + " -> " + FormEncryption.encryptDefault(decryptData));
        return decryptData;
    }

    /**
     * Same IV-first layout and 128-bit tag as decryptWithKey; it differs only in using the Android
     * Base64 decoder and in its error messages. verifyKey and the decrypt fallback both depend on
     * it.
     */
    public static String decryptLegacy(String encryptedData, SecretKey key) {
        try {

            if (StringUtils.isNullOrEmpty(encryptedData)) {
                return encryptedData;
            }
            byte[] combined = Base64.decode(encryptedData, Base64.DEFAULT);
            if (combined.length < 12) {
                throw new IllegalArgumentException("Invalid encrypted data format");
            }

            // Extract IV (first 12 bytes for GCM)
            byte[] iv = new byte[12];
            System.arraycopy(combined, 0, iv, 0, 12);

            // Extract ciphertext
            byte[] ciphertext = new byte[combined.length - 12];
            System.arraycopy(combined, 12, ciphertext, 0, ciphertext.length);

            // Init cipher
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

            byte[] plainBytes = cipher.doFinal(ciphertext);
            return new String(plainBytes, "UTF-8");

        } catch (Exception e) {
            Log.e("w", "Failed to encrypt:: " + e.getMessage());
            throw new RuntimeException("Failed to encrypt:", e);
        }
    }

    /**
     * Returns true when the data is empty or starts with the ENC magic header.
     */
    public static boolean hasMagicHeader(String data) {
        // Unlike decrypt's three-byte test, this compares all eight header bytes, including the
        // version and the zero padding.
        try {
            if (StringUtils.isNullOrEmpty(data)) {
                return true;
            }
            // Text that is not Base64 throws here and yields false through the catch below.
            byte[] src = java.util.Base64.getDecoder().decode(data);
            if (src == null || src.length < MAGIC_LEN) {
                return false;
            }
            for (int i = 0; i < MAGIC_LEN; i++) {
                if (src[i] != magicHeader[i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends one line per call to migratesens_log.txt in the app's files directory: a
     * month/day/time stamp with milliseconds, the letter w, the process id in parentheses, then
     * the message. Write errors are ignored, and the logcat copy is written first either way.
     */
    public static void writeLog(String msg) {
        Log.i("w", msg);
        if (appContext == null) return;
        String sdf = (new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.getDefault())).format(new Date());
        String logMsg = sdf + " " + 'w' + "(" + android.os.Process.myPid() + ") " + msg;

        try (FileWriter fw = new FileWriter(new File(appContext.getFilesDir(), "migratesens_log.txt"), true)) {
            fw.write(logMsg + "\n");
        } catch (IOException e) { }
    }

    /**
     * The same array object as encMagic, not a copy, so a change to one shows in the other;
     * encMagic is initialized earlier in the class, so this is never null once the class is
     * loaded.
     */
    public static final byte[] magicHeader = encMagic;

    /**
     * Builds an instance with the no-argument constructor, so there is no keystore or preferences,
     * and then puts a SecretKeySpec over the asset key bytes into keyStore. If loading or the spec
     * fails, keyStore stays null, yet the instance is still cached and later calls never retry.
     */
    public static KeyStoreCrypto getInstance(){
        if(cachedInstance == null) {
            cachedInstance = new KeyStoreCrypto();
            try {
                cachedInstance.keyStore = new SecretKeySpec(cachedInstance.loadKeyBytes(), "AES");
            } catch (Exception e) {
                System.out.println("init AES secret key spec error");
            }
        }
        return cachedInstance;
    }

    /**
     * Leaves storage and keyStore null; getInstance fills keyStore afterwards.
     */
    public KeyStoreCrypto(){

    }

    /**
     * Sizes the buffer with available() and fills it with one read, keeping the array in storage.
     * If opening the asset fails, storage keeps its earlier value, null for a fresh instance, and
     * that value is returned. For an AES cipher to accept the key, the asset must be 16, 24 or 32
     * bytes.
     */
    public byte[] loadKeyBytes() {
        System.out.println("getKeyGene1rator KEYFILE_FLAG: true");
        byte[] keyBytes = null;
        try{
            InputStream is = assetContext.getAssets().open("cipher.cp");
            keyBytes = new byte[is.available()];
            storage = keyBytes;
            is.read(keyBytes);
            is.close();
            System.out.println("loadKey successfully");
        }catch (Exception e){e.printStackTrace();}

        return (byte[])storage;
    }

    /**
     * Deserializes an object from a file written by writeEncryptedObject, returning null on any
     * failure. Both streams are closed in the finally block whether or not reading succeeded.
     */
    public Object readEncryptedObject(String path){
        Object object = null;
        Cipher cipher;
        FileInputStream fis = null;
        CipherInputStream cis = null;
        try {
            // The bare "AES" transformation uses the provider's default mode and padding;
            // writeEncryptedObject uses the same string, which is what lets the two read each
            // other's files.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, (SecretKeySpec) keyStore);
            fis = new FileInputStream(path);
            cis = new CipherInputStream(fis, cipher);
            object = org.raltalor.collect.android.utilities.FileUtils.readObjectFromStream(cis);
        } catch (Exception e) {
            System.out.println("decryptFile error");
        } finally {
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return object;
    }

    /**
     * Reads two hex characters per byte, and an odd trailing character is dropped, so "0a1F"
     * becomes the bytes 0x0a and 0x1f. Non-hex text, or a decryption failure, returns the input
     * unchanged, so a caller cannot tell plaintext from a failed decrypt. The result uses the
     * platform default charset.
     */
    public String decryptHexString(String str){
        byte[] srcBytes;
        try {
            srcBytes = new byte[str.length()/2];
            for(int i=0;i<srcBytes.length;i++){
                srcBytes[i] = Integer.valueOf(str.substring(i*2,i*2+2),16).byteValue();
            }
        }catch (Exception e){
            System.out.println("decryptFromHexStr AES decryption error");
            return str;
        }
        byte[] decrypted = null;
        try{
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, (SecretKeySpec) keyStore);
            decrypted = cipher.doFinal(srcBytes);
        }catch (Exception e){
            // On failure the input string is returned unchanged
        }

        String decryptedString = str;
        if(decrypted!=null){
            decryptedString = new String(decrypted);
        }
        return decryptedString;
    }


    /**
     * Reads the whole file as text in 1 KB chunks, which suits the ASCII hex written by
     * writeHexFile, and returns the bytes of decryptHexString's result. That result is the input
     * text itself when decryption fails, and the method returns null if the file cannot be read.
     */
    public byte[] decryptXmlFileBytes(String path){
        byte[] body = null;
        FileInputStream fis = null;
        try{
            File file = new File(path);
            fis = new FileInputStream(file);

            int length;
            byte[] buffer = new byte[1024];
            StringBuffer content = new StringBuffer("");
            while ((length = fis.read(buffer)) != -1) content.append(new String(buffer,0,length));

            body = decryptHexString(content.toString()).getBytes();
        }catch (Exception e){
            System.out.println("decryptXMLFile error");
        }finally {
            if(fis!=null){
                try {
                    fis.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        return body;
    }

    /**
     * Returns null when cipher setup fails, for example when keyStore is null or holds a KeyStore
     * instead of a SecretKeySpec (the cast throws inside the try), so callers must check before
     * writing.
     */
    public CipherOutputStream openEncryptStream(FileOutputStream fos) {
        CipherOutputStream cos = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKeySpec) keyStore);
            cos = new CipherOutputStream(fos, cipher);

        } catch (Exception e) {
            System.out.println("getEncryptOutputStream error");
        }

        return cos;
    }

    /**
     * Same null-on-failure rule as openEncryptStream, for reading.
     */
    public CipherInputStream openDecryptStream(FileInputStream fis){
        CipherInputStream cis = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, (SecretKeySpec) keyStore);
            cis = new CipherInputStream(fis, cipher);

        } catch (Exception e) {
            System.out.println("getDecryptInputStream error");
        }

        return cis;
    }

    /**
     * When outputFile is absent it is written directly; otherwise a sibling named with ".tmp" plus
     * the current milliseconds (retried until unused) is written and then renamed over it. An
     * Exception is only printed, and the cleanup at the end then deletes whatever file was being
     * written, including outputFile itself when it was the target. An Error also deletes it and is
     * rethrown.
     */
    public void encryptFileTo(File inputFile, File outputFile) {

        FileInputStream fis;
        CipherOutputStream cos;

        File tempFile = null;

        try {
            fis = new FileInputStream(inputFile);
            byte[] data = new byte[32768];
            int len = 0;
            tempFile = outputFile;
            while(tempFile.exists()){
                tempFile = new File(outputFile.getPath()+".tmp"+System.currentTimeMillis());
            }
            FileOutputStream fos = new FileOutputStream(tempFile);
            cos = openEncryptStream(fos);

            while ((len = fis.read(data)) != -1) {
                cos.write(data, 0, len);
            }

            fis.close();
            // Closing the CipherOutputStream runs doFinal and writes the final padded block; the
            // file is incomplete without it.
            cos.close();
            // Written straight to the output file, nothing to clean up
            if (tempFile == outputFile) {
                return;
            }
            if(outputFile.exists()){
                outputFile.delete();
            }
            tempFile.renameTo(outputFile);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            if (tempFile != null && tempFile.exists()) {
                Log.i("", "Delete temp file: " + tempFile);
                tempFile.delete();
            }
            throw t;
        }
        // Reached after a successful rename, when the temp file no longer exists, after a failed
        // rename, or after a caught Exception.
        if (tempFile != null && tempFile.exists()) {
            Log.i("", "Delete temp file: " + tempFile);
            tempFile.delete();
        }
    }

    /**
     * Mirrors encryptFileTo: it reads through openDecryptStream, uses the same temp-file naming
     * and rename, and cleans up in the same way. A null stream from openDecryptStream raises an
     * exception that is caught, after which the partial file is deleted.
     */
    public void decryptFileTo(File inputFile, File outputFile) {

        File tempFile = null;

        try {
            CipherInputStream cis = openDecryptStream(new FileInputStream(inputFile));
            byte[] data = new byte[32768];
            int len = 0;
            tempFile = outputFile;
            while(tempFile.exists()){
                tempFile = new File(outputFile.getPath()+".tmp"+System.currentTimeMillis());
            }
            FileOutputStream fos = new FileOutputStream(tempFile);

            while ((len = cis.read(data)) != -1) {
                fos.write(data, 0, len);
            }

            cis.close();
            fos.close();
            // Written straight to the output file, nothing to clean up
            if (tempFile == outputFile) {
                return;
            }
            if(outputFile.exists()){
                outputFile.delete();
            }
            tempFile.renameTo(outputFile);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            if (tempFile != null && tempFile.exists()) {
                Log.i("", "Delete temp file: " + tempFile);
                tempFile.delete();
            }
            throw t;
        }
        if (tempFile != null && tempFile.exists()) {
            Log.i("", "Delete temp file: " + tempFile);
            tempFile.delete();
        }
    }

    /**
     * Serializes the object through ObjectOutputStream, then CipherOutputStream, then the file.
     * Closing oos closes the whole chain, and that close is what makes the cipher write its final
     * block. Failures are only printed.
     */
    public void writeEncryptedObject(Object object, String path){
        FileOutputStream fos = null;
        CipherOutputStream cos = null;
        ObjectOutputStream oos = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKeySpec) keyStore);
            fos = new FileOutputStream(path);
            cos = new CipherOutputStream(fos, cipher);
            oos = new ObjectOutputStream(cos);
            oos.writeObject(object);
        } catch (Exception e) {
            System.out.println("encryptFile error");
        } finally {
            if (oos != null){
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Encrypts with the provider-default "AES" cipher and hex-encodes each byte high nibble first:
     * 0x0a gives "0a", and -1 (v = 255) gives "ff". If encryption fails, the result is the empty
     * string. decryptHexString performs the reverse.
     */
    public String encryptBytesToHex(byte[] srcBytes){

        byte[] encrypted = null;
        try{
            Cipher cipher =  Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKeySpec) keyStore);
            encrypted = cipher.doFinal(srcBytes);
        }catch (Exception e) {
            System.out.println("encrypt AES encryption error");
        }

        String encryptedString = "";
        if(encrypted!=null){
            char[] hex = new char[encrypted.length * 2];
            int index = 0;
            for (byte b : encrypted) {
                int v = b & 0xFF;
                hex[index++] = hexDigits[v >>> 4];
                hex[index++] = hexDigits[v & 0xF];
            }
            encryptedString = new String(hex);
        }
        return encryptedString;
    }


    /**
     * Overwrites the file at path, since FileWriter is not in append mode, with the hex produced
     * by encryptBytesToHex; when encryption failed, that is an empty file.
     */
    public void writeHexFile(byte[] srcBytes, String path){
        String content = encryptBytesToHex(srcBytes);
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(path));
            bw.write(content);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes any entry under the alias, then creates a 256-bit AES key limited to GCM without
     * padding. It only works on the keystore kind of instance, because keyStore is cast before the
     * try. Randomized encryption being required means callers cannot supply an IV when encrypting,
     * which is why the encrypt methods initialize without parameters and read getIV.
     */
    public void generateKey(){
        KeyStore ks = (KeyStore) keyStore;
        try {
            if (ks.containsAlias(KEYSTORE_ALIAS)) {
                ks.deleteEntry(KEYSTORE_ALIAS);
            }
            // A KeyGenerator from the AndroidKeyStore provider stores the generated key under the
            // spec's alias by itself, so no setEntry call is needed.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
                    KEYSTORE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setKeySize(256)
                    .build();

            keyGenerator.init(keySpec);
            keyGenerator.generateKey();
            Log.i("w", "New key generated successfully");
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate new key", e);
        }
    }
}
