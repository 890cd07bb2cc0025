/* Stand-in for the Shippo client's Transaction model (see com.shippo.Shippo for why): POST /transactions/ buys a label. */
package com.shippo.model;

import com.google.gson.annotations.SerializedName;
import com.shippo.Shippo;
import com.shippo.exception.ShippoException;
import java.util.Map;

public class Transaction {
    @SerializedName("object_id")
    private String objectId;
    private Object status;
    @SerializedName("label_url")
    private Object labelUrl;
    @SerializedName("tracking_number")
    private Object trackingNumber;
    @SerializedName("tracking_url_provider")
    private Object trackingUrlProvider;
    private Object rate;
    private Object messages;

    public static Transaction create(Map<String, Object> params) throws ShippoException {
        return ShippoRequest.post("/transactions/", params, Transaction.class);
    }

    public String getObjectId() { return objectId; }
    public Object getStatus() { return status; }
    public Object getLabelUrl() { return labelUrl; }
    public Object getTrackingNumber() { return trackingNumber; }
    public Object getTrackingUrlProvider() { return trackingUrlProvider; }
    public Object getRate() { return rate; }
    public Object getMessages() { return messages; }

    public String getInstanceURL() {
        return Shippo.apiBase() + "/transactions/" + objectId;
    }
}
