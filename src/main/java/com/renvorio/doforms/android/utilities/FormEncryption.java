/*
 * Encrypts and decrypts form text as hex strings with AES/CBC/PKCS5Padding, and keeps per-account
 * encryption settings in the "EncryptionPref" shared preferences. The static encryptBytes and
 * decryptBytes do the cipher work, hexToBytes and bytesToHex convert to and from hex text,
 * encrypt/decrypt use the instance's cryptoKey, and encryptDefault/decryptDefault use a built-in
 * key string. applyAccountSettings reads accountJson, which setAccountJson must supply first,
 * writes the account's flags and KeyStoreCrypto-encrypted symmetric key, then copies that key
 * under each form key. The is* and key getters read those same preference entries back.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class FormEncryption {
    public static final String TAG;
    /**
     * Lookup table indexed by a 4-bit value 0–15, giving lowercase hex output.
     */
    public static final char[] HEX_CHARS;
    /**
     * Shared instance built in the static block; the constructor is public, so other instances can
     * still be created.
     */
    public static final FormEncryption instance;
    /**
     * Key string used by the instance encrypt and decrypt; it starts empty.
     */
    public String cryptoKey;
    /**
     * Source for applyAccountSettings, which reads it without a null check, so setAccountJson must
     * be called first.
     */
    public JSONObject accountJson;

    static {
        TAG = FormEncryption.class.getSimpleName();
        HEX_CHARS = "0123456789abcdef".toCharArray();
        instance = new FormEncryption();
    }

    public FormEncryption() {
        super();
        this.cryptoKey = "";
    }

    /**
     * Reads two hex characters per byte; an odd trailing character is ignored, so "abc" gives one
     * byte, and null input throws.
     */
    public static byte[] hexToBytes(String hex) {
        int byteCount = hex.length() / 2;
        byte[] bytes = new byte[byteCount];
        int index = 0;
        while(index < byteCount) {
            // Each pair is parsed base 16 as 0–255 and narrowed by byteValue, so "0a" gives 10 and
            // "ff" gives -1; a non-hex pair throws NumberFormatException.
            bytes[index] = Integer.valueOf(hex.substring(index * 2, (index * 2 + 2)), 16).byteValue();
            ++index;
        }

        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        // A null array yields "" instead of throwing, which is what encrypt returns when
        // encryptBytes fails.
        if(bytes != null) {
            char[] hexChars = new char[bytes.length * 2];
            int byteIndex = 0;
            int charIndex;
            for(charIndex = 0; byteIndex < bytes.length; ++byteIndex) {
                int nextCharIndex = charIndex + 1;
                char[] digits = FormEncryption.HEX_CHARS;
                // The byte is sign-extended, so the masks are needed: for -1, value >>> 4 & 15 is
                // 15 and value & 15 is 15, giving "ff".
                int value = bytes[byteIndex];
                hexChars[charIndex] = digits[value >>> 4 & 15];
                hexChars[nextCharIndex] = digits[value & 15];
                charIndex = nextCharIndex + 1;
            }

            return new String(hexChars);
        }

        return "";
    }

    /**
     * decryptBytes already returns "" for a bad key or padding, so this catch handles input that
     * hexToBytes cannot parse, which is returned unchanged.
     */
    public String decrypt(String encryptedHex) {
        try {
            return FormEncryption.decryptBytes(FormEncryption.hexToBytes(encryptedHex), this.cryptoKey);
        }
        catch(Exception e) {
            e.printStackTrace();
            return encryptedHex;
        }
    }

    public String encrypt(String sourceString) {
        try {
            // A failure inside encryptBytes gives null, which bytesToHex turns into "", so callers
            // get "" rather than the plain input in that case.
            String encryptedString = bytesToHex(encryptBytes(sourceString, cryptoKey));
            // Null or empty input is not recorded with LogcatWatcher.
            if ((sourceString != null) && (!sourceString.equals(""))) {
                LogcatWatcher.putEncryptedDataHash(sourceString, encryptedString);
            }
            return encryptedString;
        }
        catch (Exception e) {
            e.printStackTrace();
            return sourceString;
        }
    }

    /**
     * Unlike encrypt, this has no catch of its own and records the pair even for empty input.
     */
    public static String encryptDefault(String sourceString) {
        String encryptedString = bytesToHex(encryptBytes(sourceString, "YOUR_AES_KEY_16B"));
        LogcatWatcher.putEncryptedDataHash(sourceString, encryptedString);
        return encryptedString;
    }

    /**
     * The key is the UTF-8 bytes of cryptoKey, cut to 16 or padded with zero bytes to 16, so a
     * 20-byte key keeps its first 16 bytes and a 3-byte key is followed by 13 zeros.
     */
    public static byte[] encryptBytes(String sourceString, String cryptoKey) {
        try {
            byte[] AES_Key = new byte[16];
            byte[] AES_IV = new byte[16];
            int len = cryptoKey.getBytes("UTF-8").length;
            if (cryptoKey.getBytes("UTF-8").length > 16) {
                len = 16;
            }
            // The IV comes from a fixed 16-byte string, so equal plaintexts under the same key
            // give equal ciphertext.
            int len1 = "abcdefghijklmnop".getBytes("UTF-8").length;
            if ("abcdefghijklmnop".getBytes("UTF-8").length > 16) {
                len1 = 16;
            }
            System.arraycopy(cryptoKey.getBytes("UTF-8"), 0, AES_Key, 0, len);
            System.arraycopy("abcdefghijklmnop".getBytes("UTF-8"), 0, AES_IV, 0, len1);
            Cipher vKeyModifier = Cipher.getInstance("AES/CBC/PKCS5Padding");
            vKeyModifier.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_Key, "AES"), new IvParameterSpec(AES_IV));
            // PKCS5 padding rounds up to the next 16-byte block: 5 input bytes give 16 output
            // bytes (32 hex chars), and 16 give 32.
            byte[] encryptedBytes = vKeyModifier.doFinal(sourceString.getBytes("UTF-8"));
            return encryptedBytes;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, including a null source or key, returns null.
        return null;
    }

    /**
     * Derives the key and IV exactly as encryptBytes does; both must stay in step or earlier
     * output cannot be read back.
     */
    public static String decryptBytes(byte[] encryptedBytes, String cryptoKey) {
        try {
            byte[] keyBytes = new byte[16];
            byte[] ivBytes = new byte[16];
            int keyLength = cryptoKey.getBytes("UTF-8").length;
            if(cryptoKey.getBytes("UTF-8").length > 16) {
                keyLength = 16;
            }

            int ivLength = "abcdefghijklmnop".getBytes("UTF-8").length;
            if(("abcdefghijklmnop".getBytes("UTF-8").length > 16)) {
                ivLength = 16;
            }

            System.arraycopy(cryptoKey.getBytes("UTF-8"), 0, keyBytes, 0, keyLength);
            System.arraycopy("abcdefghijklmnop".getBytes("UTF-8"), 0, ivBytes, 0, ivLength);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, "UTF-8");
        }
        catch(Exception e) {
            e.printStackTrace();
            // A wrong key or altered ciphertext usually fails the padding check and lands here,
            // giving "".
            return "";
        }
    }

    public static String decryptDefault(String encryptedHex) {
        // Reverses encryptDefault; non-hex input throws NumberFormatException here, since nothing
        // catches it.
        return FormEncryption.decryptBytes(FormEncryption.hexToBytes(encryptedHex), "YOUR_AES_KEY_16B");
    }

    /**
     * Reads the entry stored under account + "symmetricKey" and passes it through
     * KeyStoreCrypto.instance.decrypt; a missing entry is read as "".
     */
    public static String getSymmetricKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE);
        return KeyStoreCrypto.instance.decrypt(prefs.getString(key + "symmetricKey", ""));
    }

    public static boolean isFieldEncryption(Context context, String account) {
        // Only the exact string "true" counts; a missing entry reads as "" and gives false.
        boolean enabled = context.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE).getString(account + "fieldEncryption", "").equals("true");
        android.device.StringHelpers.logInfoValueLast("isFieldEncryption ", FormEncryption.TAG, enabled);
        return enabled;
    }

    public static boolean isViewEncryptedFields(Context context, String account) {
        boolean enabled = context.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE).getString(account + "viewEncryptedFields", "").equals("true");
        android.device.StringHelpers.logInfoValueLast("isViewEncryptedFields ", FormEncryption.TAG, enabled);
        return enabled;
    }

    // Anything other than an explicit "false" counts as MFA enabled
    public static boolean isMfaEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE);
        // The key is the MDT account from AppUtils plus "mfa", not an account passed in.
        boolean enabled = !prefs.getString(AppUtils.getMdtAccount(context) + "mfa", "").equals("false");
        android.device.StringHelpers.logInfoValueLast("isMFA ", FormEncryption.TAG, enabled);
        return enabled;
    }

    /**
     * Unlike getSymmetricKey, the key is used as given with no suffix, matching the form-key
     * entries written by setSymmetricKeyByFormKey.
     */
    public static String loadSymmetricKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE);
        String decodedKey = KeyStoreCrypto.instance.decrypt(prefs.getString(key, ""));
        Log.i(TAG, "getSymmetricKeyByFormKey " + key);
        return decodedKey;
    }

    /**
     * Copies the account's key to formKey by decrypting it through getSymmetricKey and encrypting
     * it again with KeyStoreCrypto before storing.
     */
    public static void setSymmetricKeyByFormKey(Context context, String account, String formKey) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE);
            String symKey = getSymmetricKey(context, account);
            String encodedKey = KeyStoreCrypto.instance.encrypt(symKey);
            prefs.edit().putString(formKey, encodedKey).commit();
            Log.i(TAG, "setSymmetricKeyByFormKey " + formKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAccountJson(JSONObject accountJson) {
        this.accountJson = accountJson;
    }

    // Stores the account's encryption settings and copies its symmetric key to every given form key
    public void applyAccountSettings(Context applicationContext, ArrayList formKeys) {
        String tag = TAG;
        JSONObject json = this.accountJson;
        // Each setting is in its own try block, so a failure in one still lets the later settings
        // be written.
        try {
            if (json.has("Account")) {
                if (json.has("viewEncryptedFields")) {
                    Log.i(tag, "setViewEncryptedFields " + json.getString("Account") + ":" + json.getString("viewEncryptedFields"));
                    applicationContext.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE).edit().putString(json.getString("Account") + "viewEncryptedFields", json.getString("viewEncryptedFields")).commit();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        json = this.accountJson;
        try {
            if (json.has("Account")) {
                if (json.has("fieldEncryption")) {
                    Log.i(tag, "setFieldEncryption " + json.getString("Account") + ":" + json.getString("fieldEncryption"));
                    applicationContext.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE).edit().putString(json.getString("Account") + "fieldEncryption", json.getString("fieldEncryption")).commit();
                }
            }
            // An absent fieldEncryption is written as "false", which replaces any earlier "true"
            // for this account.
            if(json.has("Account")) {
                if(!json.has("fieldEncryption")) {
                    Log.i(tag, "setFieldEncryption 2" + json.getString("Account") + " empty ->  false");
                    applicationContext.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE).edit().putString(json.getString("Account") + "fieldEncryption", "false").commit();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject keyJson = this.accountJson;
        try {
            if (keyJson.has("Account")) {
                if (keyJson.has("symmetricKey")) {
                    SharedPreferences prefs = applicationContext.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE);
                    String encryptedKey = keyJson.getString("symmetricKey");
                    // An empty key is skipped, but the log line below still runs.
                    if ((encryptedKey != null) && (!encryptedKey.equals(""))) {
                        byte[] symKey = hexToBytes(encryptedKey);
                        // The incoming key is hex ciphertext under the built-in key; its plain
                        // form is then encrypted with KeyStoreCrypto for storage.
                        String cryptoKeyHex = decryptBytes(symKey, "YOUR_AES_KEY_16B");
                        LogcatWatcher.putEncryptedDataHash(cryptoKeyHex, keyJson.getString("symmetricKey"));
                        cryptoKeyHex = KeyStoreCrypto.instance.encrypt(cryptoKeyHex);
                        prefs.edit().putString(keyJson.getString("Account") + "symmetricKey", cryptoKeyHex).commit();
                    }
                    Log.i(tag, "setSymmetricKey " + keyJson.getString("Account"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        json = this.accountJson;
        try {
            if (json.has("Account")) {
                if (json.has("mfa")) {
                    Log.i(tag, "setMFA " + json.getString("Account") + ":" + json.getString("mfa"));
                    applicationContext.getSharedPreferences("EncryptionPref", Context.MODE_PRIVATE).edit().putString(json.getString("Account") + "mfa", json.getString("mfa")).commit();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Runs after the symmetric key block so that setSymmetricKeyByFormKey copies the key
            // just stored; a missing "Account" throws JSONException and skips the loop.
            String account = this.accountJson.getString("Account");
            // Each element is cast to String[], and its index 3 is used as the form key.
            for (String[] formKey : (ArrayList<String[]>) formKeys) {
                setSymmetricKeyByFormKey(applicationContext, account, formKey[3]);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }
}
