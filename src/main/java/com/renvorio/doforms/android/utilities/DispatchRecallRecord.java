package com.renvorio.doforms.android.utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recalled dispatch record as stored in the DISPATCH_RECALL_PREFS_NAME preferences: one JSON
 * object per record, keyed by its smskey (see AppUtils.createDispatchRecallRecord).
 */
public final class DispatchRecallRecord {
    private final JSONObject json;

    public DispatchRecallRecord(JSONObject json) {
        this.json = json;
    }

    private String get(String key) {
        return json.optString(key, "");
    }

    private void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRecordKey() { return get("smskey"); }
    public String getProjectId() { return get("projectId"); }
    public String getRecordName() { return get("recordName"); }
    public String getFormId() { return get("formId"); }
    public String getFormName() { return get("formName"); }
    public String getRecallBy() { return get("recalledBy"); }
    public String getStatus() { return get("status"); }
    public void setStatus(String status) { put("status", status); }
    public String getNotificationID() { return get("notificationID"); }
    public void setNotificationID(String id) { put("notificationID", id); }
    public String getFilePath() { return get("filePath"); }
    public void setFilePath(String path) { put("filePath", path); }
    public String getKeyID() { return get("keyID"); }
    public void setKeyID(String keyId) { put("keyID", keyId); }
    public String getMobileKey() { return get("mobileKey"); }
    public void setMobileKey(String mobileKey) { put("mobileKey", mobileKey); }

    /** The stored form: the JSON text that getDispatchRecallRecord reads back. */
    @Override
    public String toString() {
        return json.toString();
    }
}
