package com.renvorio.doforms.android.utilities;

import org.json.JSONObject;

/**
 * The account of this session: the JSON the last account check (AppUtils.checkAccount) got from
 * the server's /clientMobileSetup.
 */
public final class AccountSession {
    private static final AccountSession instance = new AccountSession();

    public JSONObject accountInfo;

    public static AccountSession getInstance() {
        return instance;
    }
}
