/*
 * Stand-in for the Shippo Java client's Shippo settings class. The served client
 * (com.goshippo:shippo-java-client 1.1.4, 3.0.5, 3.1.0, 3.2.0) lacks members the code calls
 * (Parcel.getTemplate, Rate.getEstimateDays), so the model classes here take its place; they call
 * Shippo's REST API with the key set here, as the client does, at API_BASE or at the host the
 * system property shippo.api.base names (e.g. the data-center stand-in's /shippo on this machine).
 */
package com.shippo;

public final class Shippo {
    public static final String API_BASE = "https://api.goshippo.com";
    public static volatile String apiKey;

    public static String apiBase() {
        return System.getProperty("shippo.api.base", API_BASE);
    }

    private Shippo() {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static String getApiKey() {
        return apiKey;
    }
}
