/* Stand-in for the Shippo client's Shipment model (see com.shippo.Shippo for why): POST /shipments/ answers with its rates. */
package com.shippo.model;

import com.google.gson.annotations.SerializedName;
import com.shippo.exception.ShippoException;
import java.util.List;
import java.util.Map;

public class Shipment {
    @SerializedName("object_id")
    private String objectId;
    private List<Rate> rates;
    private Object messages;

    public static Shipment create(Map<String, Object> params) throws ShippoException {
        return ShippoRequest.post("/shipments/", params, Shipment.class);
    }

    public String getObjectId() { return objectId; }
    public List<Rate> getRates() { return rates; }
    public Object getMessages() { return messages; }
}
