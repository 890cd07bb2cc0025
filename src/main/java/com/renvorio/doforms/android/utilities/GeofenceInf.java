/*
 * Holds one geofence's data: identifying keys, descriptive text, a center point with an integer
 * radius, and dispatch settings, exposed through plain getters and setters that do no validation.
 * toString renders most fields as an XML-like element. equals matches instances on their keys and
 * geometry. getLocation turns the stored center into an Android Location.
 */
package com.renvorio.doforms.android.utilities;

import android.location.Location;

public class GeofenceInf {
	public static final String GEOFENCE_CUSTOMER = "customer";
	public static final String GEOFENCE_MOBILE = "mobile";
	public static final String GEOFENCE_DISPATCHED = "dispatched";
	
	private int id;
	private String geofenceKey;
	private String name;
	private String description;
	private String address;
	private double latitude;
	private double longitude;
	private int radius;
	private boolean holdUntilDepart;
	private int sendDispatchAfterMinutes;
	private String geofenceType;
	private String mobileUnitKey;
	private String recordKey;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getGeofenceKey() {
		return geofenceKey;
	}
	public void setGeofenceKey(String geofenceKey) {
		this.geofenceKey = geofenceKey;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public int getRadius() {
		return radius;
	}
	public void setRadius(int radius) {
		this.radius = radius;
	}
	public String getGeofenceType() {
		return geofenceType;
	}
	public void setGeofenceType(String geofenceType) {
		this.geofenceType = geofenceType;
	}
	
	/**
	 * Builds an XML-like element from ten fields. The id, holdUntilDepart and
	 * sendDispatchAfterMinutes fields are left out, values are appended without escaping, and a
	 * null String field is written as the literal text null.
	 */
	public String toString() {
		StringBuilder d = new StringBuilder();
		try {
			d.append("<geofence>");
			d.append("<geofenceKey>").append(this.getGeofenceKey()).append("</geofenceKey>");
			d.append("<mobileUnitKey>").append(this.getMobileUnitKey()).append("</mobileUnitKey>");
			d.append("<name>").append(this.getName()).append("</name>");
			d.append("<description>").append(this.getDescription()).append("</description>");
			d.append("<address>").append(this.getAddress()).append("</address>");
			d.append("<latitude>").append(this.getLatitude()).append("</latitude>");
			d.append("<longitude>").append(this.getLongitude()).append("</longitude>");
			d.append("<radius>").append(this.getRadius()).append("</radius>");
			d.append("<geofenceType>").append(this.getGeofenceType()).append("</geofenceType>");
			d.append("<recordKey>").append(this.getRecordKey()).append("</recordKey>");
			d.append("</geofence>");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return d.toString();
	}
	
	/**
	 * Two instances match when geofenceKey, mobileUnitKey, latitude, longitude and radius are all
	 * equal. Name, description, address, type and recordKey are ignored.
	 */
	public boolean equals(Object o) {
		if ( o instanceof GeofenceInf) {
			GeofenceInf g = (GeofenceInf) o;
			// The argument's geofenceKey and mobileUnitKey must be non-null, because equals is
			// invoked on them. If this object's own keys are null, they simply fail to match.
			// Coordinates are compared with exact double ==, so 45.0 and 45.0000001 differ.
			if ( g.getGeofenceKey().equals(this.geofenceKey) &&
				 g.getMobileUnitKey().equals(this.mobileUnitKey) &&
				 g.getLatitude() == this.latitude &&
				 g.getLongitude() == this.longitude &&
				 g.getRadius() == this.radius ) {
				return true;
			}
		}
		// Reached on any field mismatch or any argument that is not a GeofenceInf; Object.equals
		// then returns true only when o is this very instance.
		return super.equals(o);
	}
	public String getRecordKey() {
		return recordKey;
	}
	public void setRecordKey(String recordKey) {
		this.recordKey = recordKey;
	}
	
	/**
	 * Creates a new Location on every call, passing the name as the provider string and setting
	 * only latitude and longitude. Radius, time and accuracy are not carried over.
	 */
	public Location getLocation() {
		Location loc = new Location(this.getName());
		loc.setLatitude(this.getLatitude());
		loc.setLongitude(this.getLongitude());
		return loc;
	}
	public boolean isHoldUntilDepart() {
		return holdUntilDepart;
	}
	public void setHoldUntilDepart(boolean holdUntilDepart) {
		this.holdUntilDepart = holdUntilDepart;
	}
	public int getSendDispatchAfterMinutes() {
		return sendDispatchAfterMinutes;
	}
	public void setSendDispatchAfterMinutes(int sendDispatchAfterMinutes) {
		this.sendDispatchAfterMinutes = sendDispatchAfterMinutes;
	}
	public String getMobileUnitKey() {
		return mobileUnitKey;
	}
	public void setMobileUnitKey(String mobileUnitKey) {
		this.mobileUnitKey = mobileUnitKey;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
