package com.renvorio.doforms.android.utilities;

import org.json.JSONObject;

/**
 * Stripe field mappings read from JSON. Missing sections become empty objects, so lookups never
 * meet null.
 */
public final class StripePaymentUtils$Config {
    final JSONObject send;
    final JSONObject returned;
    public final String deliver;
    public final boolean isLive;

    /**
     * The public entry requires a token, which only this package can create.
     */
    public StripePaymentUtils$Config(JSONObject raw, StripePaymentConfigToken token) {
        this(raw);
    }

    private StripePaymentUtils$Config(JSONObject raw) {
        JSONObject paths = raw.optJSONObject("sendToStripe");
        JSONObject returnedPaths = raw.optJSONObject("returnedFromStripe");
        this.send = paths == null ? new JSONObject() : paths;
        this.returned = returnedPaths == null ? new JSONObject() : returnedPaths;
        // A missing or empty deliverCheckoutLink falls back to "Email". isLive defaults to false.
        String delivery = raw.optString("deliverCheckoutLink", "Email");
        this.deliver = delivery.length() == 0 ? "Email" : delivery;
        this.isLive = raw.optBoolean("isLive", false);
    }

    /**
     * Returns an empty string when either the API path or the field is absent.
     */
    public String sendPath(String apiPath, String fieldName) {
        JSONObject mapping = this.send.optJSONObject(apiPath);
        return mapping != null ? mapping.optString(fieldName, "") : "";
    }

    public String returnPath(String fieldName) {
        return this.returned.optString(fieldName, "");
    }

    /**
     * Returns the held object itself, so caller changes affect this config.
     */
    public JSONObject returnedPaths() {
        return this.returned;
    }
}
