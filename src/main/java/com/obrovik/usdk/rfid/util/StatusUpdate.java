/*
 * Holds integer status codes for a firmware upgrade flow: 0 for success, 11–14 for upgrade and
 * upgrade-mode steps, and 20–22 for read errors and skipped or unsupported upgrades.
 */
package com.obrovik.usdk.rfid.util;

public class StatusUpdate {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_UPGRADE_FAIL = 11;
    public static final int STATUS_UPGRADE_UNDER = 12;
    public static final int STATUS_INTO_UPGRADE_MODE_FAIL = 13;
    public static final int STATUS_INTO_UPGRADE_MODE_SUCCESS = 14;
    public static final int STATUS_READ_DATA_ERROR = 20;
    public static final int STATUS_NO_NEED_UPGRADE = 21;
    public static final int STATUS_NOT_SUPPORT_UPGRADE = 22;
}
