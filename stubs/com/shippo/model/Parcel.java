/* Stand-in for the Shippo client's Parcel model (see com.shippo.Shippo for why). */
package com.shippo.model;

import com.google.gson.annotations.SerializedName;

public class Parcel {
    private Object length;
    private Object width;
    private Object height;
    @SerializedName("distance_unit")
    private Object distanceUnit;
    private Object weight;
    @SerializedName("mass_unit")
    private Object massUnit;
    private Object template;

    public Object getLength() { return length; }
    public Object getWidth() { return width; }
    public Object getHeight() { return height; }
    public Object getDistanceUnit() { return distanceUnit; }
    public Object getWeight() { return weight; }
    public Object getMassUnit() { return massUnit; }
    public Object getTemplate() { return template; }
}
