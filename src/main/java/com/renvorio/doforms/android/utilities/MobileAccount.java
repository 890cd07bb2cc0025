package com.renvorio.doforms.android.utilities;

import org.json.JSONObject;

/**
 * The mobile account the device is signed in to, as the server last described it: its mobile
 * key, nickname and the account's settings.
 */
public final class MobileAccount {
    public static final MobileAccount current = new MobileAccount();

    public String mobileKey = "";
    public String nickname = "";
    public JSONObject settings = new JSONObject();

    /** Takes the account's fields from a /clientMobileSetup answer; absent fields keep their value. */
    public synchronized void update(JSONObject json) {
        mobileKey = json.optString("MobileKey", mobileKey);
        nickname = json.optString("Nickname", nickname);
        settings = json;
    }
}
