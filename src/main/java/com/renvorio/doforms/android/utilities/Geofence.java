/*
 * Holds one geofence as public fields: keys, descriptive text, a centre point and an integer
 * radius. It converts the centre to an Android Location, compares fences by key, position and
 * radius, and serialises all fields as XML-style tags.
 */
package com.renvorio.doforms.android.utilities;

import android.location.Location;

public final class Geofence
{

	public String address;
	public String description;
	public String geofenceKey;
	public String geofenceType;
	public String mobileUnitKey;
	public String name;
	public String recordKey;
	public double latitude;
	public double longitude;
	public int radius;

	public Geofence()
	{
	}

	/**
	 * The name is used as the Location provider, and only latitude and longitude are copied; the
	 * radius and keys are left out.
	 */
	public final Location toLocation()
	{
		Location location = new Location(name);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Two fences are equal when both keys, latitude, longitude and radius match, even if name or
	 * address differ. Otherwise it falls back to identity. The other object's geofenceKey and
	 * mobileUnitKey must be non-null, or String.equals is called on null.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if ((obj instanceof Geofence))
		{
			Geofence geofence = (Geofence)obj;
			if (geofence.geofenceKey.equals(geofenceKey) && geofence.mobileUnitKey.equals(mobileUnitKey) && geofence.latitude == latitude && geofence.longitude == longitude && geofence.radius == radius)
				return true;
		}
		return super.equals(obj);
	}

	/**
	 * Writes every field inside its own tag. Values are appended unescaped, and null strings
	 * appear as the text null.
	 */
	@Override
	public final String toString()
	{
		StringBuilder stringbuilder = new StringBuilder();
		try
		{
			stringbuilder.append("<geofence>");
			stringbuilder.append("<geofenceKey>");
			stringbuilder.append(geofenceKey);
			stringbuilder.append("</geofenceKey>");
			stringbuilder.append("<mobileUnitKey>");
			stringbuilder.append(mobileUnitKey);
			stringbuilder.append("</mobileUnitKey>");
			stringbuilder.append("<name>");
			stringbuilder.append(name);
			stringbuilder.append("</name>");
			stringbuilder.append("<description>");
			stringbuilder.append(description);
			stringbuilder.append("</description>");
			stringbuilder.append("<address>");
			stringbuilder.append(address);
			stringbuilder.append("</address>");
			stringbuilder.append("<latitude>");
			stringbuilder.append(latitude);
			stringbuilder.append("</latitude>");
			stringbuilder.append("<longitude>");
			stringbuilder.append(longitude);
			stringbuilder.append("</longitude>");
			stringbuilder.append("<radius>");
			stringbuilder.append(radius);
			stringbuilder.append("</radius>");
			stringbuilder.append("<geofenceType>");
			stringbuilder.append(geofenceType);
			stringbuilder.append("</geofenceType>");
			stringbuilder.append("<recordKey>");
			stringbuilder.append(recordKey);
			stringbuilder.append("</recordKey>");
			stringbuilder.append("</geofence>");
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return stringbuilder.toString();
	}
}
