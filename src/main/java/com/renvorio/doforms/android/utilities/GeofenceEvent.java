/*
 * Holds one geofence event as public fields: the fence keys and text, the position with altitude
 * and accuracy, radius, offset, event date and type. toString renders them as XML-style tags. No
 * equals is defined, so instances compare by identity.
 */
package com.renvorio.doforms.android.utilities;

public final class GeofenceEvent
{

    /**
     * eventId is not written by toString.
     */
    public int eventId;
    public double accuracy;
    public String address;
    public double altitude;
    public String description;
    public String details;
    /**
     * The date is kept as text exactly as set; nothing here parses or checks it.
     */
    public String eventDate;
    public String geofenceKey;
    public double latitude;
    public double longitude;
    public String mobileUnitKey;
    public String name;
    public int offset;
    public int radius;
    public String type;

    public GeofenceEvent()
    {
    }

    /**
     * Tags follow a fixed order from geofenceKey to type. Text values are appended unescaped, and
     * null strings appear as null.
     */
    @Override
    public final String toString()
    {
        StringBuilder stringbuilder = new StringBuilder();
        try
        {
            stringbuilder.append("<geofenceEvent>");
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
            // Doubles use Double.toString, so 12.5 becomes 12.5 and an unset field becomes 0.0.
            stringbuilder.append(latitude);
            stringbuilder.append("</latitude>");
            stringbuilder.append("<longitude>");
            stringbuilder.append(longitude);
            stringbuilder.append("</longitude>");
            stringbuilder.append("<altitude>");
            stringbuilder.append(altitude);
            stringbuilder.append("</altitude>");
            stringbuilder.append("<accuracy>");
            stringbuilder.append(accuracy);
            stringbuilder.append("</accuracy>");
            stringbuilder.append("<radius>");
            stringbuilder.append(radius);
            stringbuilder.append("</radius>");
            stringbuilder.append("<offset>");
            stringbuilder.append(offset);
            stringbuilder.append("</offset>");
            stringbuilder.append("<eventDate>");
            stringbuilder.append(eventDate);
            stringbuilder.append("</eventDate>");
            // type is a free string; no set of allowed values is enforced here.
            stringbuilder.append("<type>");
            stringbuilder.append(type);
            stringbuilder.append("</type>");
            stringbuilder.append("</geofenceEvent>");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return stringbuilder.toString();
    }
}
