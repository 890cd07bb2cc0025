/* Stand-in for the Shippo client's Rate model (see com.shippo.Shippo for why): one carrier's price for a shipment. */
package com.shippo.model;

import com.google.gson.annotations.SerializedName;

public class Rate {
    @SerializedName("object_id")
    private String objectId;
    private Object provider;
    private Object servicelevel;
    private Object amount;
    private Object currency;
    private Object days;
    @SerializedName("estimated_days")
    private Object estimateDays;
    @SerializedName("carrier_account")
    private Object carrierAccount;

    public String getObjectId() { return objectId; }
    public Object getProvider() { return provider; }
    public Object getServicelevel() { return servicelevel; }
    public Object getAmount() { return amount; }
    public Object getCurrency() { return currency; }
    public Object getDays() { return days; }
    public Object getEstimateDays() { return estimateDays; }
    public Object getCarrierAccount() { return carrierAccount; }
}
