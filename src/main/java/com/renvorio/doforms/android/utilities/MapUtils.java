/*
 * Reads a pipe-delimited route spec from a form, resolves each stop to a coordinate or address
 * (through XPath or the stored current location), and uses the stops to query the Google
 * Directions web service, open directions in a maps app, or fetch static map images. The getRouteX
 * parsers split the spec into a travel mode, stop paths, unit/path pairs for distance and travel
 * time, a map path and an arrival-time path. Directions JSON is cached in SharedPreferences under
 * a hash of the request URL. Distance, duration and arrival time all come from summing the legs of
 * its first route and are shaped to the dataType of the target tree element. Static images are
 * cached on external storage and copied next to the form instance, and the last known location
 * lives in its own preferences file that getAddressFromPath reads for the stop current(). Route
 * consumers other than getRouteSummary and getRoutPolylinePoints call checkRoute first, and most
 * methods catch exceptions instead of propagating them.
 */
package com.renvorio.doforms.android.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.renvorio.doforms.android.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.json.JSONArray;
import org.json.JSONObject;
import paths.StoragePaths;
import org.raltalor.collect.android.utilities.FileUtils;

public class MapUtils {
    private static final String TAG = "MapUtils";
    /**
     * Eagerly created single instance; loadMapImage is the only instance method, so getInstance
     * matters just for that call.
     */
    private static MapUtils sInstance = new MapUtils();
    /**
     * Key, inside the MAP_REF preferences file, of the last saved location string that
     * getAddressFromPath reads when a stop is current().
     */
    private static final String CURRENT_LOCATION = "current_location";
    private static final String MAP_REF = "map_utils_ref";
    /**
     * Preferences file mapping an md5-derived key of a Directions request URL to the JSON body
     * returned for it.
     */
    private static final String ROUTE_SUMMARY_PREFS_NAME = "routeSummaryRef";
    /**
     * Preferences file mapping a static-map URL, used verbatim as the key, to the local path of
     * its cached JPEG.
     */
    private static final String ROUTE_IMAGE_PREFS_NAME = "routeImageRef";
    /**
     * Static so that showCustomToast can see a dialog from an earlier call and refuse to stack a
     * second one while it is showing.
     */
    private static AlertDialog alertDialog;

    public static MapUtils getInstance() {
        return sInstance;
    }

    /**
     * Returns field 0 of the spec, the travel mode that getRouteSummary sends as mode and
     * openMapOfRoute as travelmode; "driving|/data/a,/data/b|km,/data/dist" gives "driving". The
     * length check matters because String.split drops trailing empty fields, so a spec made only
     * of separators such as "||" yields a zero-length array and the method returns "".
     */
    public static String getRouteType(String route) {
        Log.i("TreeElement", "getRouteType: " + route);
        String retVal = "";
        if (route != null && !route.equals("")) {
            String[] p = route.split("\\|");
            if (p != null && p.length > 0) {
                retVal = p[0];
            }
        }
        Log.i("TreeElement", "getRouteType: " + retVal);
        return retVal;
    }

    /**
     * Returns field 1 split on commas; each element is an XPath expression or the literal
     * current(). Elements are not trimmed, so a space after a comma stays in the path handed to
     * XPathConditional. Returns null, not an empty array, when the route is null or empty or field
     * 1 is missing or blank, and every caller checks for null.
     */
    public static String[] getRoutePoints(String route) {
        Log.i(TAG, "getRoutePoints: " + route);
        String[] retVal = null;
        if (route != null && !route.equals("")) {
            String[] p = route.split("\\|");
            if (p != null && p.length > 1) {
                // The trimmed test rejects a whitespace-only field, so "driving| |km,/data/d"
                // gives null.
                if (p[1] != null && !p[1].trim().equals(""))
                    retVal = p[1].split("\\,");
            }
        }
        return retVal;
    }

    /**
     * Field 2 holds a unit,path pair for the distance result; this returns its first part, e.g.
     * "km" from "km,/data/dist", or "" when the field is absent or blank. getRouteDistance
     * recognises miles, km, feet and m and leaves any other value in metres.
     */
    public static String getRouteDistanceUnit(String route) {
        Log.i(TAG, "getRouteDistanceUnit: " + route);
        String retVal = "";
        if (route != null && !route.equals("")) {
            String[] p = route.split("\\|");
            if (p != null && p.length > 2) {
                if (p[2] != null && !p[2].trim().equals("")) {
                    String[] d = p[2].split("\\,");
                    if ( d != null && d.length > 0 )
                        retVal = d[0];
                }
            }
        }
        Log.i(TAG, "getRouteDistanceUnit: " + retVal);
        return retVal;
    }

    /**
     * Returns the second part of field 2, the XPath of the element that receives the distance;
     * getRouteDistance resolves it only to read that element's dataType. A field holding just "km"
     * with no comma gives "".
     */
    public static String getRouteDistancePath(String route) {
        Log.i(TAG, "getRouteDistancePath: " + route);
        String retVal = "";
        if (route != null && !route.equals("")) {
            String[] p = route.split("\\|");
            if (p != null && p.length > 2) {
                if (p[2] != null && !p[2].trim().equals("")) {
                    String[] d = p[2].split("\\,");
                    if ( d != null && d.length > 1 )
                        retVal = d[1];
                }
            }
        }
        Log.i(TAG, "getRouteDistancePath: " + retVal);
        return retVal;
    }

    /**
     * Field 3 mirrors field 2 for travel time: its first part is one of hours, minutes, hh:mm or
     * hh:mm:ss as understood by getRouteDuration, and any other value keeps raw seconds.
     */
    public static String getRouteTravelTimeUnit(String route) {
        Log.i(TAG, "getRouteTravelTimeUnit: " + route);
        String retVal = "";
        if (route != null && !route.equals("")) {
            String[] p = route.split("\\|");
            if (p != null && p.length > 3) {
                if (p[3] != null && !p[3].trim().equals("")) {
                    String[] tt = p[3].split("\\,");
                    if ( tt != null && tt.length > 0 )
                        retVal = tt[0];
                }
            }
        }
        Log.i(TAG, "getRouteTravelTimeUnit: " + retVal);
        return retVal;
    }

    /**
     * Second part of field 3, the XPath whose element's dataType decides how getRouteDuration
     * shapes its value.
     */
    public static String getRouteTravelTimePath(String route) {
        Log.i(TAG, "getRouteTravelTimePath: " + route);
        String retVal = "";
        if (route != null && !route.equals("")) {
            String[] p = route.split("\\|");
            if (p != null && p.length > 3) {
                if (p[3] != null && ! p[3].trim().equals("")){
                    String[] tt = p[3].split("\\,");
                    if ( tt != null && tt.length > 1 )
                        retVal = tt[1];
                }
            }
        }
        Log.i(TAG, "getRouteTravelTimePath: " + retVal);
        return retVal;
    }

    /**
     * Returns field 4 untrimmed; only the blank test uses the trimmed copy, so " /data/map" comes
     * back with its leading space.
     */
    public static String getRouteMapPath(String route) {
        Log.i(TAG, "getRouteMapPath: " + route);
        String retVal = "";
        if (route != null && !route.equals("")) {
            String[] p = route.split("\\|");
            if (p != null && p.length > 4) {
                if (p[4] != null && !p[4].trim().equals(""))
                    retVal = p[4];
            }
        }
        Log.i(TAG, "getRouteMapPath: " + retVal);
        return retVal;
    }

    /**
     * Field 5, the XPath of the element whose dataType getRouteArrivalTime consults when building
     * the arrival value.
     */
    public static String getRouteArrivalTimePath(String route) {
        Log.i(TAG, "getRouteArrivalTimePath: " + route);
        String retVal = "";
        if (route != null && !route.equals("")) {
            String[] p = route.split("\\|");
            if (p != null && p.length > 5) {
                if (p[5] != null && !p[5].trim().equals(""))
                    retVal = p[5];
            }
        }
        Log.i(TAG, "getRouteArrivalTimePath: " + retVal);
        return retVal;
    }

    /**
     * Builds a Directions request from the resolved stops and returns its JSON body. The body is
     * read from the routeSummaryRef cache when present, and a downloaded body is stored only when
     * its status is OK. A null route, no usable points, an HTTP failure, a non-OK status or any
     * exception all leave the result as "" or as what the cache gave. Because the request URL (map
     * key included) is the cache key, a changed key or a changed stop value means a fresh lookup.
     */
    public static String getRouteSummary(Context context, FormInstance fdm, EvaluationContext ec, String route) {
        String sRouteJSON = "";
        if (route == null)
            return sRouteJSON;
        try {
            if (!route.equals("")) {

                String[] addressPoints = getRoutePoints(route);
                if (addressPoints != null && addressPoints.length > 0) {
                    String sURL = "";
                    String sOrigin = "";
                    String sDestination = "";
                    String sWaypoints = "";
                    String sWaypointsSep = "";
                    String sType = getRouteType(route);
                    int waypoints = 0;
                    int paths = addressPoints.length;
                    List<String> addresses = new ArrayList<>();

                    for (int icounter = 0; icounter < paths; icounter++) {
                        // Each stop is evaluated and URL-encoded before being kept; stops that
                        // resolve to an empty string are dropped, so four paths with one blank
                        // answer yield three addresses.
                        String sPoint = getAddressFromPath(context, addressPoints[icounter], fdm, ec);
                        sPoint = URLEncoder.encode(sPoint);
                        if (!StringUtils.isNullOrEmpty(sPoint)) {
                            addresses.add(sPoint);
                        }
                    }
                    waypoints = addresses.size();
                    // A single resolved stop becomes both origin and destination. Otherwise the
                    // first is origin, the last is destination and the rest are joined with a raw
                    // pipe: addresses A, B, C, D give origin=A, destination=D, waypoints=B|C.
                    if (waypoints == 1) {
                        sOrigin = addresses.get(0);
                        sDestination = addresses.get(0);
                    } else {
                        for (int icounter = 0; icounter < waypoints; icounter++) {
                            if (icounter == 0) {
                                sOrigin = addresses.get(icounter);
                            } else if (icounter == (waypoints - 1)) {
                                sDestination = addresses.get(icounter);
                            } else {
                                sWaypoints = sWaypoints + sWaypointsSep + addresses.get(icounter);
                                sWaypointsSep = "|";
                            }

                        }
                    }
                    // Only the addresses were encoded; mode goes in as given by field 0, and the
                    // waypoint separators stay literal pipes.
                    sURL = "mode=" + sType;
                    sURL = sURL + "&origin=" + sOrigin;
                    sURL = sURL + "&destination=" + sDestination;

                    if (!sWaypoints.equals("")) {
                        sURL = sURL + "&waypoints=" + sWaypoints;
                    }

                    sURL = "https://maps.googleapis.com/maps/api/directions/json?" + sURL;
                    // The map key is appended last and so forms part of the cache key derived from
                    // sURL.
                    sURL = sURL + "&key=" + URLEncoder.encode(CustomLayoutUtils.getInstance().getGoogleMapKey(context));
                    Log.d(TAG, "getRouteSummary - url : " + sURL);

                    // Retrieve the cached route summary if it exists. Otherwise, download it.
                    sRouteJSON = getCachedRouteSummary(context, sURL);
                    // Null and empty both count as a miss; getCachedRouteSummary returns "" when
                    // the key is absent.
                    if (sRouteJSON == null || sRouteJSON.equals("")) {
                        HttpConnUtil connection;
                        connection = new HttpConnUtil(sURL);
                        connection.excecute();
                        // 2. get response
                        int resCode;
                        resCode = connection.getReponseCode();
                        Log.d(TAG, "getRouteSummary - responseCode : " + resCode);
                        Log.d(TAG, "getRouteSummary - responseJSON : " + connection.getOuputStr());
                        // Only a 200 response with a non-empty body is parsed; getString throws
                        // when the body has no status field, and the catch then leaves sRouteJSON
                        // empty.
                        if (resCode == HttpURLConnection.HTTP_OK && !StringUtils.isNullOrEmpty(connection.getOuputStr())) {
                            JSONObject jsonSummary = new JSONObject(connection.getOuputStr());
                            String sResult = jsonSummary.getString("status");

                            // Any other status is neither returned nor cached, so the next call
                            // with the same URL goes to the network again.
                            if ("OK".equalsIgnoreCase(sResult)) {
                                sRouteJSON = connection.getOuputStr();
                                // Cache the summary under this route URL
                                setCachedRouteSummary(context, sURL, sRouteJSON);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRouteJSON;
    }

    /**
     * Sums distance.value, which the service reports in metres, over every leg of the first route,
     * converts it to the unit from field 2 and shapes it to the target element's dataType. Returns
     * "" when checkRoute fails and when there are no routes or legs. It also returns "" when the
     * summary is empty, because the JSONObject constructor throws on "" and the catch keeps the
     * default.
     */
    public static Object getRouteDistance(Context context, FormInstance fdm, EvaluationContext ec, String route) {
        Object oDistance = "";
        
        try {

            // checkRoute runs first because it is what shows the user a message when no stop
            // resolves; it evaluates every stop, and getRouteSummary then evaluates them again.
            if (!checkRoute(context, fdm, ec, route)) {
                return oDistance;
            }

            String sRouteJSON = getRouteSummary(context, fdm, ec, route);
            if (sRouteJSON == null || route.equals("")) {
                return oDistance;
            }
            // Only routes[0] is read; any further routes in the response are ignored, here and in
            // the other consumers.
            JSONObject jsonSummary = new JSONObject(sRouteJSON);
            JSONArray arrRoutes = jsonSummary
                    .getJSONArray("routes");
            if (arrRoutes != null && arrRoutes.length() > 0) {
                JSONArray arrLegs = arrRoutes.getJSONObject(0).getJSONArray(
                        "legs");
                if (arrLegs != null && arrLegs.length() > 0) {
                    // Example: legs of 1500 and 2500 give 4000 metres; km turns that into 4.0,
                    // miles into about 2.4855 and feet into about 13123.36.
                    double totalDistance = 0;
                    for (int iCounter = 0; iCounter < arrLegs.length(); iCounter++) {
                        JSONObject objDistance = arrLegs.getJSONObject(iCounter)
                                .getJSONObject("distance");
                        totalDistance = totalDistance
                                + objDistance.getDouble("value");
                    }
                    // The element is looked up only for its dataType; if the lookup throws or
                    // yields null, the exception is caught and "" is returned.
                    TreeElement tElement = fdm.resolveReference(XPathReference
                            .getPathExpr(getRouteDistancePath(route))
                            .getReference());
                    String sUnit = getRouteDistanceUnit(route);
                    if ("miles".equals(sUnit)) {
                        totalDistance = totalDistance * 0.000621371192;
                    } else if ("km".equals(sUnit)) {
                        totalDistance = totalDistance * 0.001;
                    } else if ("feet".equals(sUnit)) {
                        totalDistance = totalDistance * 3.28083990;
                    } else if ("m".equals(sUnit)) {
                        // no convert
                    }
                    // A dataType of 2 stores the value truncated to an int, so 2.4855 miles
                    // becomes 2; a dataType of 3 keeps the full double; any other type gets the
                    // string from formatNumber(0, 2, ...).
                    if (tElement.dataType == 2) {
                        Double iDistan = new Double(totalDistance);
                        oDistance = new LongData(
                                iDistan.intValue());
                    } else if (tElement.dataType == 3) {
                        oDistance = new BigDecimalData(
                                BigDecimal.valueOf(totalDistance));
                    }else {
                        oDistance = AppUtils.getInstance().formatNumber(0, 2, totalDistance);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return oDistance;
    }

    /**
     * Follows the same pipeline as getRouteDistance but sums duration.value, which the service
     * gives in seconds. Both the scaling and the output form are picked from the unit in field 3
     * and the target element's dataType. Every failure path returns "".
     */
    public static Object getRouteDuration(Context context, FormInstance fdm, EvaluationContext ec, String route) {
        Object oDuration = "";
        
        try {

            if (!checkRoute(context, fdm, ec, route)) {
                return oDuration;
            }


            String sRouteJSON = getRouteSummary(context, fdm, ec, route);
            if (sRouteJSON == null || route.equals("")) {
                return oDuration;
            }
            JSONObject jsonSummary = new JSONObject(sRouteJSON);
            JSONArray arrRoutes = jsonSummary
                    .getJSONArray("routes");
            if (arrRoutes != null && arrRoutes.length() > 0) {
                JSONArray arrLegs = arrRoutes.getJSONObject(0).getJSONArray(
                        "legs");
                if (arrLegs != null && arrLegs.length() > 0) {
                    double totalDuration = 0;
                    for (int iCounter = 0; iCounter < arrLegs.length(); iCounter++) {
                        JSONObject objDuration = arrLegs.getJSONObject(iCounter)
                                .getJSONObject("duration");
                        totalDuration = totalDuration
                                + objDuration.getDouble("value");
                    }
                    TreeElement tElement = fdm.resolveReference(XPathReference
                            .getPathExpr(getRouteTravelTimePath(route))
                            .getReference());
                    String sUnit = getRouteTravelTimeUnit(route);
                    // hours divides by 3600: 5400 s becomes 1.5, stored as 1 for dataType 2, as
                    // 1.5 for dataType 3, or formatted with formatNumber otherwise.
                    if ("hours".equals(sUnit)) {
                        totalDuration = totalDuration / (60 * 60);
                        if (tElement.dataType == 2) {
                            Double iDuration = new Double(totalDuration);
                            oDuration = new LongData(
                                    iDuration.intValue());
                        } else if (tElement.dataType == 3) {
                            oDuration = new BigDecimalData(
                                    BigDecimal.valueOf(totalDuration));
                        } else{
                            oDuration = AppUtils.getInstance().formatNumber(0, 2, totalDuration);
                        }
                    } else if ("minutes".equals(sUnit)) {
                        // minutes divides by 60, so 5400 s becomes 90 in every branch.
                        totalDuration = totalDuration / 60;
                        if (tElement.dataType == 2) {
                            Double iDuration = new Double(totalDuration);
                            oDuration = new LongData(
                                    iDuration.intValue());
                        } else if (tElement.dataType == 3){
                            oDuration = new BigDecimalData(
                                    BigDecimal.valueOf(totalDuration));
                        }else{
                            oDuration = AppUtils.getInstance().formatNumber(0, 2, totalDuration);
                        }
                    } else if ("hh:mm".equals(sUnit)) {
                        if (tElement.dataType == 2) {
                            Double iDuration = new Double(totalDuration);
                            oDuration = new LongData(
                                    iDuration.intValue());
                        } else if (tElement.dataType == 3){
                            oDuration = new BigDecimalData(
                                    BigDecimal.valueOf(totalDuration));
                        }else{
                            double dDuration = totalDuration / (60 * 60);
                            // new BigDecimal(double) carries the exact binary expansion of
                            // dDuration, not a rounded decimal, into the formatter.
                            oDuration = DateUtils.formatHourAsHM(new BigDecimal(dDuration));
                        }
                    } else if ("hh:mm:ss".equals(sUnit)) {
                        if (tElement.dataType == 2) {
                            Double iDuration = new Double(totalDuration);
                            oDuration = new LongData(
                                    iDuration.intValue());
                        } else if (tElement.dataType == 3){
                            oDuration = new BigDecimalData(
                                    BigDecimal.valueOf(totalDuration));
                        }else{
                            double dDuration = totalDuration / (60 * 60);
                            oDuration = DateUtils.formatHourAsHMS(new BigDecimal(dDuration));
                        }
                    } else { 
                        if (tElement.dataType == 2) {
                            Double iDuration = new Double(totalDuration);
                            oDuration = new LongData(
                                    iDuration.intValue());
                        } else if (tElement.dataType == 3) {
                            oDuration = new BigDecimalData(
                                    BigDecimal.valueOf(totalDuration));
                        } else {
                            oDuration = AppUtils.getInstance().formatNumber(0, 2, totalDuration);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return oDuration;
    }

    /**
     * Returns the encoded overview_polyline.points string of the first route, which
     * generateRouteImage draws as a static-map path. Unlike the other consumers it does not call
     * checkRoute and shows no message. Every exception is caught silently, so an empty summary, a
     * missing field or a null route all yield "" without logging.
     */
    public static String getRoutPolylinePoints(Context context, FormInstance fdm, EvaluationContext ec, String route) {
        String sRouteJSON = "";
        String sPolyLinePoints = "";
        try {
            sRouteJSON = getRouteSummary(context, fdm, ec, route);
            if (sRouteJSON == null || route.equals("")) {
                return sPolyLinePoints;
            }
            JSONObject jsonSummary = new JSONObject(sRouteJSON);
            JSONArray arrRoutes = jsonSummary
                    .getJSONArray("routes");
            if (arrRoutes != null && arrRoutes.length() > 0) {
                JSONObject objPolyline = arrRoutes.getJSONObject(0).getJSONObject("overview_polyline");
                if (objPolyline != null) {
                    sPolyLinePoints = objPolyline.getString("points");
                }
            }
        } catch (Exception e) {
        }
        return sPolyLinePoints;
    }
    
    /**
     * Turns one stop into a string usable in a maps URL: the saved location for the literal
     * current(), otherwise the evaluated XPath value. Returns "" on any exception, including a
     * null path. If resolving the element throws after ret.toString() was assigned, that raw value
     * is returned.
     */
    public static String getAddressFromPath(Context context, String path, FormInstance mDataModel, EvaluationContext ec) {
        String result = "";
        try{
            String sCurrentLocation = getCurrentLocation(context);
            // current() falls through to XPath evaluation when no location has been saved, so the
            // stored value is preferred but not required.
            if(path.equals("current()") && sCurrentLocation != null && !sCurrentLocation.equals("")){
                sCurrentLocation = AppUtils.getInstance().normalizeLocationString(sCurrentLocation);
                // After normalisation the string is split on spaces and its first two tokens
                // joined: "45.5 -73.6 20 5" becomes "45.5,-73.6"; fewer than two tokens leave the
                // result empty.
                String[] d = sCurrentLocation.split(" ");
                if (2 <= d.length){
                    result = d[0] + "," + d[1];
                }
            }else{
                XPathConditional xpc = new XPathConditional(path);
                Object ret;
                // These two fields are set on the caller's EvaluationContext and not restored, so
                // the same object carries them into later evaluations by any caller.
                ec.isConstraint = true;
                ec.candidateValue = null;
                ret = xpc.evalRaw(mDataModel,ec);
                Log.i(TAG, "getAddressFromPath: " + path + "=" + ret);
                if (ret != null) {
                    // A Location result is written latitude first, comma-separated, without
                    // spaces, the same shape the geopoint branch produces.
                    if(ret instanceof Location){
                        String sLocation = ((Location)ret).getLatitude() + "," + ((Location)ret).getLongitude();
                        result = sLocation;
                    }else{
                        result = ret.toString();
                        // The path is contextualised against the form's current index so a
                        // relative path resolves to the element at the question being shown.
                        TreeReference absRef = XPathReference.getPathExpr(path).getReference().contextualize(mDataModel.getRoot().model.getCurrentIndex().getReference());
                        // A null tElement skips the geopoint conversion and leaves the plain
                        // ret.toString() value.
                        TreeElement tElement = mDataModel.getRoot().model.getFormDef().getInstance().resolveReference(absRef);
                        // Geopoint answers are "lat lon ..." and become "lat,lon"
                        if(tElement != null && tElement.dataType == 10 ){
                            String[] d = result.split(" ");
                            if (d.length > 1){
                                result = d[0] + "," + d[1];
                            }
                        }
                    }
                    
                }
            }
        }catch(Exception ex){
            ex.getStackTrace();
        }
        return result;
    }
    
    /**
     * Builds the same origin, destination and waypoints as getRouteSummary but as a maps
     * directions link with travelmode, and opens it with an ACTION_VIEW intent. Nothing happens
     * when checkRoute fails. Errors such as no activity handling the intent are caught and only
     * printed.
     */
    public static void openMapOfRoute(Context context, FormInstance fdm, EvaluationContext ec, String route) {
        try {

            if (!checkRoute(context, fdm, ec, route)) {
                return;
            }

            String[] addressPoints = getRoutePoints(route);
            if (addressPoints != null && addressPoints.length > 0) {
                String sOrigin = "";
                String sDestination = "";
                String sWaypoints = "";
                String sWaypointsSep = "";
                int waypoints = 0;
                String sType = getRouteType(route);
                int paths = addressPoints.length;
                List<String> addresses = new ArrayList<String>();
                for (int iCounter = 0; iCounter < paths; iCounter++) {
                    String sPoint = getAddressFromPath(context, addressPoints[iCounter], fdm, ec);
                    sPoint = URLEncoder.encode(sPoint);
                    if (!StringUtils.isNullOrEmpty(sPoint)) {
                        addresses.add(sPoint);
                    }
                }
                waypoints = addresses.size();
                // One resolved stop gives identical origin and destination; with three or more,
                // the middle ones become pipe-joined waypoints exactly as in getRouteSummary.
                if (waypoints == 1) {
                    sOrigin = addresses.get(0);
                    sDestination = addresses.get(0);
                } else {
                    for (int iCounter = 0; iCounter < waypoints; iCounter++) {
                        if (iCounter == 0) {
                            sOrigin = addresses.get(iCounter);
                        } else if (iCounter == (waypoints - 1)) {
                            sDestination = addresses.get(iCounter);
                        } else {
                            sWaypoints = sWaypoints + sWaypointsSep + addresses.get(iCounter);
                            sWaypointsSep = "|";
                        }
                    }
                }

                String sURL = "travelmode=" + sType;
                sURL = sURL + "&origin=" + sOrigin;
                sURL = sURL + "&destination=" + sDestination;
                if (!sWaypoints.equals("")) {
                    sURL = sURL + "&waypoints=" + sWaypoints;
                }
                Log.d(TAG, "openMapOfRoute: " + sURL);
                sURL = "https://www.google.com/maps/dir/?api=1&" + sURL;
                sURL = sURL + "&key=" + URLEncoder.encode(CustomLayoutUtils.getInstance().getGoogleMapKey(context));

                Log.d(TAG, "openMapOfRoute: " + sURL);
                String sMapURL = sURL;
                Uri gmmIntentUri = Uri.parse(sMapURL);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Prefer the Google Maps app when it is installed
                if (AppUtils.getInstance().isPackageInstalled(context, "com.google.android.apps.maps")) {
                    mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                }
                // Without the explicit class, the system chooses any handler able to view the
                // https link.
                context.startActivity(mapIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the JSON under the md5 of the full request URL plus "_RouteSummary". commit writes
     * synchronously, so a read right after sees the value. Nothing in this class removes these
     * entries.
     */
    private static void setCachedRouteSummary(Context context, String sURL, String sSummary) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(ROUTE_SUMMARY_PREFS_NAME,
                Context.MODE_PRIVATE);
        String sKey = AppUtils.md5Hash(sURL) + "_RouteSummary";
        Log.i(TAG, "setCachedRouteSummary: " + sKey + "=" + sSummary);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(sKey, sSummary);
        editor.commit();

    }

    /**
     * Derives the same key as setCachedRouteSummary, so the two formulas must stay in step;
     * returns "" when no entry exists.
     */
    private static String getCachedRouteSummary(Context context, String sURL) {
        String sResult = "";
        String sKey = AppUtils.md5Hash(sURL) + "_RouteSummary";
        SharedPreferences mSharedPreferences = context.getSharedPreferences(ROUTE_SUMMARY_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (mSharedPreferences.contains(sKey)) {
            sResult = mSharedPreferences.getString(sKey, "");
        }
        Log.i(TAG, "getCachedRouteSummary: " + sKey + "=" + sResult);
        return sResult;
    }

    /**
     * Evaluates every stop and returns true when at least one resolves to a non-empty string; a
     * single usable stop is enough, and callers then route from and to that same point. Otherwise,
     * including for a null or empty route, it shows the start-or-end-empty message for one second
     * and returns false.
     */
    public static boolean checkRoute(Context context, FormInstance fdm, EvaluationContext ec, String route){
        if(route != null && !route.equals("")){
            String[] points = getRoutePoints(route);
            if (points != null && points.length >= 1) {
                int pointCounter = 0;
                for (String point : points) {
                    String sPoint = getAddressFromPath(context, point, fdm, ec);
                    sPoint = URLEncoder.encode(sPoint);
                    if (!StringUtils.isNullOrEmpty(sPoint)) {
                        pointCounter++;
                    }
                }
                if (pointCounter >= 1) {
                    Log.i(TAG, "checkRoute: return true");
                    return true;
                }
            }
        }

        // The 1 is seconds, which showCustomToast turns into a 1000 ms dismiss delay; this needs a
        // context able to show a dialog and a calling thread with a Looper for the Handler.
        showCustomToast(context,context.getResources().getString(R.string.validate_route_start_or_end_empty_msg), 1, null);
        Log.e(TAG, "checkRoute failed!");
        return false;
    }
    
    /**
     * Fetches a square static map of the route's encoded polyline, caches it, and places a copy in
     * the form instance's folder under a name from getNewMediaFilePathForRecord. Only that file
     * name is returned. Returns "" when checkRoute fails, when the final file is empty or missing,
     * or on any exception.
     */
    public static Object generateRouteImage(Context context, FormInstance fdm, EvaluationContext ec, String route) {
        String result = "";

        try {
            if (!checkRoute(context, fdm, ec, route)) {
                return result;
            }
            String formId = fdm.getRoot().model.getFormDef().getFormID();
            String instancePath = fdm.getRoot().model.getFormDef().getInstancePath();
            String sURL = "";
            // Max length a picture can be
            int h = Math.min(AppUtils.getInstance().getContentWidth(context),1280);
            int defaultZoomAdjust = 14;
            double iZoomAdjust = Math.log(h) / Math.log(2) - 9
                    + defaultZoomAdjust;
            // Round the results
            iZoomAdjust = (double) Math.round(iZoomAdjust * 100) / 100;
            // Clamp the zoom to 0.0 .. 20.0
            iZoomAdjust = Math.min(iZoomAdjust, 20.0);
            double zoom = Math.max(iZoomAdjust, 0.0);

            if (route != null && !route.equals("")) {
                String sPolyLinePoints = getRoutPolylinePoints(context, fdm, ec, route);
                String sPolyLineParams = "";
                if (sPolyLinePoints != null && !sPolyLinePoints.equals("")) {
                    // The colon of enc: is pre-encoded as %3A, while the polyline is appended
                    // exactly as the Directions response gave it.
                    sPolyLineParams = "&path=enc%3A" + sPolyLinePoints;
                }
                // h serves as both width and height: a 1080-pixel content width gives
                // size=1080x1080, and anything wider is capped at 1280x1280.
                sURL = "https://maps.google.com/maps/api/staticmap?size=" + h + "x" + h + "&sensor=false&key="
                        + URLEncoder.encode(CustomLayoutUtils.getInstance().getGoogleMapKey(context)) + sPolyLineParams;
                // The image cache is keyed by this exact URL, so a different size, key or polyline
                // is a separate entry.
                String localPath = getCachedRouteImagePath(context, sURL);
                Bitmap bitmap;
                // A hit needs both a recorded path and an existing file; a recorded path whose
                // file was deleted falls through to the download branch.
                if (isRouteImageExist(context,sURL)) {
                    // The cached file is copied to a timestamped .jpg in the instance folder
                    // first, so the cache copy survives the rename that follows.
                    File file = new File((instancePath.substring(0,instancePath.lastIndexOf("/") + 1)) + "/" + System.currentTimeMillis() + ".jpg");
                    File f = new File(localPath);
                    FileUtils.copyFile(f, file);
                    String sGPSImagePath = file.getPath();
                    sGPSImagePath = AppUtils.getInstance().getNewMediaFilePathForRecord(context, "P", instancePath, sGPSImagePath.substring(sGPSImagePath.lastIndexOf('/') + 1),formId, false);
                    f = new File(sGPSImagePath);
                    // If renaming to the record path fails and the paths differ, a second rename
                    // keeps the new name but stays in the original folder; further failures are
                    // only logged.
                    if (!file.renameTo(f)) {
                        Log.i(TAG, "Failed to rename " + file.getPath() + " -> " + sGPSImagePath);
                        if (!file.getPath().equalsIgnoreCase(f.getPath()) ) {
                            Log.w(TAG,"Both files may not be in the same location!");
                            String sFilePath = file.getParent();
                            File fileWithinString  = new File(sFilePath, f.getName());
                            if (!file.renameTo(fileWithinString)) {
                                if(!file.canRead()){
                                    Log.e(TAG, file.getPath() + " can't be read!");
                                }
                                else{
                                    if(f.exists()){
                                        Log.e(TAG, f.getPath() + " had already existed!");
                                    }
                                }
                            }
                        }else{
                            Log.w(TAG,"Unknow error!");
                        }
                    }
                    // File.length is 0 for a missing file, so the name is returned only when the
                    // record path actually holds data.
                    if(f.length() > 0){
                        result =  sGPSImagePath.substring(sGPSImagePath.lastIndexOf('/') + 1);
                        Log.i(TAG, "generateRouteImage:"+result);
                    }
                    return result;
                }else{
                    InputStream inputStream = null;
                    BufferedInputStream bufInputStream = null;
                    // Download branch: the whole response is buffered in memory, 10240 bytes per
                    // read, before being decoded into a bitmap.
                    URL url = new URL(sURL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    inputStream = urlConnection.getInputStream();
                    bufInputStream = new BufferedInputStream(inputStream,10240);
                    ByteArrayOutputStream buff = new ByteArrayOutputStream();
                    int nRead=0;
                    byte[] data = new byte[10240];

                    while((nRead = bufInputStream.read(data)) > 0){
                        buff.write(data, 0 ,nRead);
                    }
                    // Convert the download data into bitmap
                    bitmap = AppUtils.getInstance().loadBitmapFromBytes(buff.size(), buff.toByteArray());
                    buff.close();
                    bufInputStream.close();
                    bufInputStream.close();
                }
                // setCachedRouteImage writes the bitmap into the geo cache and records the URL; it
                // returns "" when external storage is not mounted or the directory cannot be
                // ensured.
                String sImagePath = setCachedRouteImage(context, bitmap, sURL);
                // From here the steps match the cache-hit branch: timestamped copy, rename to the
                // record path, fallback rename, then the non-empty check.
                File file = new File((instancePath.substring(0,instancePath.lastIndexOf("/") + 1)) + "/" + System.currentTimeMillis() + ".jpg");
                File f = new File(sImagePath);
                FileUtils.copyFile(f, file);
                String sGPSImagePath = file.getPath();
                sGPSImagePath = AppUtils.getInstance().getNewMediaFilePathForRecord(context, "P", instancePath, sGPSImagePath.substring(sGPSImagePath.lastIndexOf('/') + 1),formId, false);
                f = new File(sGPSImagePath);
                if (!file.renameTo(f)) {
                    Log.i(TAG, "Failed to rename " + file.getPath() + " -> " + sGPSImagePath);
                    if (!file.getPath().equalsIgnoreCase(f.getPath()) ) {
                        Log.w(TAG,"Both files may not be in the same location!");
                        String sFilePath = file.getParent();
                        File fileWithinString  = new File(sFilePath, f.getName());
                        if (!file.renameTo(fileWithinString)) {
                            if(!file.canRead()){
                                Log.e(TAG, file.getPath() + " can't be read!");
                            }
                            else{
                                if(f.exists()){
                                    Log.e(TAG, f.getPath() + " had already existed!");
                                }
                            }
                        }
                    }else{
                        Log.w(TAG,"Unknow error!");
                    }
                }
                if(f.length() > 0){
                    result =  sGPSImagePath.substring(sGPSImagePath.lastIndexOf('/') + 1);
                    Log.i(TAG, "generateRouteImage:"+result);
                    return result;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    } 
    
    /**
     * Saves the bitmap as a quality-100 JPEG, named from the md5 of the URL plus _route, under
     * StoragePaths.geoDir, and maps the URL to that path in routeImageRef. Returns the path, or ""
     * when external storage is not mounted or the directory cannot be ensured.
     */
    public static String setCachedRouteImage(Context context, Bitmap bitmap,
            String sURL) {
        if(!FileUtils.isExternalStorageMounted()){
            return "";
        }
        String sImageName = "";
        String route = "_route";
        String sDirectory = StoragePaths.geoDir;
        String sIndex = AppUtils.md5Hash(sURL) + route;
        String sURINoCacheFlag = sDirectory + sIndex + ".jpg";
        String sImagePath = sURINoCacheFlag;
        boolean bRetVal = FileUtils.ensureDirectory(sDirectory);
        if (bRetVal) {
            try {
                // A null or recycled bitmap writes no file, but the path is still recorded below,
                // so later lookups depend on isRouteImageExist checking the file itself.
                if (bitmap != null) {
                    if(!bitmap.isRecycled()){
                        FileOutputStream out = new FileOutputStream(sImagePath);
                        // A failed write is logged in the catch, and the URL-to-path mapping is
                        // stored regardless.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "seteGeoPointImage error :");
                e.printStackTrace();
            }

            // 设置已缓存图片标志
            SharedPreferences mSharedPreferences = context.getSharedPreferences(
                    ROUTE_IMAGE_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(sURL, sImagePath);
            editor.commit();
            sImageName = sImagePath;
        }
        return sImageName;
    }
    
    /**
     * Returns the path recorded by setCachedRouteImage for this URL, or "" when none was recorded.
     */
    public static String getCachedRouteImagePath(Context context, String sURL) {
        String sImageUrl = "";
        String route = "_route";
        String sURINoCacheFlag = sURL;
        String sIndex = AppUtils.md5Hash(sURINoCacheFlag) + route;
        
        // The cached image path is stored under the URL itself
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                ROUTE_IMAGE_PREFS_NAME, Context.MODE_PRIVATE);
        if (mSharedPreferences.contains(sURINoCacheFlag)) {
            sImageUrl = mSharedPreferences.getString(sURINoCacheFlag, "");
        }
        Log.i(TAG, "getCachedRouteImagePath: " + sURL + "=" + sImageUrl);
        return sImageUrl;
    }

    /**
     * True only when a path is recorded for the URL and a file exists there now; any error,
     * OutOfMemoryError included, is logged and reported as false.
     */
    public static boolean isRouteImageExist(Context context, String sURL) {

        try {
            String sFilePath = getCachedRouteImagePath(context, sURL);
            File imgFile = new File(sFilePath);
            if (imgFile.exists()) {
                return true;
            }
        } catch (OutOfMemoryError ex) {
            Log.i(TAG, "isRouteImageExist error :");
            ex.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "isRouteImageExist error :");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows sMessage as the title of a plain AlertDialog, dismisses it after iWaitingSeconds
     * seconds and then runs callBack if one is given. While a dialog from an earlier call is still
     * showing, the new message is dropped and its callBack never runs.
     */
    private static void showCustomToast(Context context, final String sMessage, final int iWaitingSeconds, final Runnable callBack) {
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(sMessage);
            alertDialog.show();
            // new Handler() binds to the calling thread's Looper, so the dismissal and callback
            // run on that same thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertDialog.dismiss();
                    if (callBack != null) {
                        callBack.run();
                    }
                }
            }, iWaitingSeconds * 1000);
        }
    }

    /**
     * Returns the local path of a square static street map centred on the point with a marker,
     * downloading and saving it when the recorded file is missing. When the file is missing and
     * the download or decode fails, the previously recorded path, or "", comes back unchanged.
     */
    public String loadMapImage(Context context, double iLat, double iLong,
            int iZoomAdjust) {
    	String sImagePath = "";
    	AppUtils.getInstance().elapsedTimer.start("loadMapImage");
        Log.i(TAG, "loadMapImage:  iLat: " + iLat + " ; iLong: " + iLong);
        Log.i(TAG, "loadMapImage request geo map");

        // Max length a picture can be
        int h = Math.min(AppUtils.getInstance().getContentWidth(context),1280);
        // zoom is log2(h) - 9 + iZoomAdjust, rounded to two decimals and clamped to 0..20: h=1024
        // with iZoomAdjust 14 gives 15.0, while h=1080 gives 15.0768, rounded to 15.08.
        double zoom =  Math.max(  Math.min( Math.round( ((Math.log(h)/Math.log(2) - 9.0 + iZoomAdjust  )) * 100) / 100.0 ,  20.0), 0.0);
        System.out.println("h:" + String.valueOf(h) + " z:" + String.valueOf(zoom));
        // The marker takes longitude before latitude, matching the order of the centre segment in
        // the template.
        String sMapMarkerParam = "pin-s+3e7aee(" + iLong + "," + iLat + ")";
        String sURL = "https://api.mapbox.com/styles/v1/mapbox/streets-v10/static/#marker#/#longitude#,#latitude#,#zoomLevel#/#width#x#height#?access_token=#key#".replace("#longitude#",  String.valueOf(iLong)).replace("#latitude#",String.valueOf(iLat)).replace("#width#", String.valueOf(h)).replace("#height#", String.valueOf(h)).replace("#key#", context.getResources().getString(R.string.mapbox_staticimage_key)).replace("#marker#",sMapMarkerParam )
                .replace("#zoomLevel#", String.valueOf(zoom));
        // The cache key is the md5 of the full URL, so any change in size, zoom, coordinates or
        // access token gives a new entry in the GeopointImage preferences.
        String sKey = AppUtils.md5Hash(sURL);
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "GeopointImage", Context.MODE_PRIVATE);
        sImagePath = mSharedPreferences.getString(sKey, "");
        if(new File(sImagePath).exists()){
            //该照片文件已经存在,直接使用
            Log.i(TAG, "loadMapImage: Load saved map image");
        }else{
            // Download the map image, save it locally and update the image path
            Log.i(TAG, "loadMapImage: Load map image from URL: " + sURL);
            try{
                //1 根据图片地址获取HttpURLConnection
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(sURL).openConnection();

                InputStream inputStream = null;
                BufferedInputStream bufInputStream = null;
                inputStream = urlConnection.getInputStream();
                bufInputStream = new BufferedInputStream(inputStream,10240);
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                int nRead=0;
                byte[] data = new byte[10240];

                while((nRead = bufInputStream.read(data)) > 0){
                buff.write(data, 0 ,nRead);
                }
                // Convert the download data into bitmap
                Bitmap bitmap = AppUtils.getInstance().loadBitmapFromBytes(buff.size(), buff.toByteArray());
                if (bitmap != null)
                {
                    // saveGeopointImage gets the same key, and the path is re-read afterwards, so
                    // the result is whatever that call stored under sKey.
                    AppUtils.getInstance().saveGeopointImage(context,bitmap,sKey);
                    sImagePath = mSharedPreferences.getString(sKey, "");
                    // The bitmap is recycled once saved and must not be used after this point.
                    bitmap.recycle();
                }
                buff.close();
                bufInputStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Reached on every path because exceptions are caught inside, so each start of the timer
        // is paired with this end.
        AppUtils.getInstance().elapsedTimer.end();
        return sImagePath;
    }

    /**
     * True when any stop is exactly current() and no location string is stored, the case where
     * getAddressFromPath would fall back to XPath for that stop. The match is exact, so "
     * current()" with a leading space does not count.
     */
    public static boolean needCaptureLocation(Context context, String route) {
        boolean bReturn = false;
        if (route != null && !route.equals("")) {
            String[] points = getRoutePoints(route);
            if (points != null && points.length >= 1) {
                for (String point : points) {
                    if (point != null && point.equals("current()")) {
                        String sCurrentLocation = MapUtils
                                .getCurrentLocation(context);
                        if (sCurrentLocation == null
                                || sCurrentLocation.equals("")) {
                            bReturn = true;
                            break;
                        }
                    }
                }
            }
        }
        return bReturn;
    }

    /**
     * Overwrites the single stored location; getAddressFromPath normalises it and uses its first
     * two space-separated tokens as the coordinate pair.
     */
    public static void saveCurrentLocationString(Context context, String sPointString) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(MAP_REF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        Log.i(TAG, "saveCurrentLocationString: " + sPointString);
        editor.putString(CURRENT_LOCATION, sPointString);
        editor.commit();
    }

    /**
     * Returns "" when nothing is stored or the read fails; errors are logged, not thrown.
     */
    public static String getCurrentLocation(Context context) {
        String sLocation = "";
        try {
            SharedPreferences mSharedPreferences = context.getSharedPreferences(
                    MAP_REF, Context.MODE_PRIVATE);
            if (mSharedPreferences.contains(CURRENT_LOCATION)) {
                sLocation = mSharedPreferences.getString(CURRENT_LOCATION, "");
            }
        } catch (OutOfMemoryError ex) {
            Log.i(TAG, "getCurrentLocation error :");
            ex.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getCurrentLocation error :");
            e.printStackTrace();
        }
        Log.i(TAG, "getCurrentLocation ret :" + sLocation);
        return sLocation;
    }
    
    /**
     * Removes only the location key, leaving the route caches in the other preference files
     * untouched; afterwards current() no longer resolves from storage.
     */
    public static void clearCurrentLocationString(Context context){
        SharedPreferences mSharedPreferences = context.getSharedPreferences(MAP_REF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(CURRENT_LOCATION);
        Log.i(TAG, "clearCurrentLocationString");
        editor.commit();
    }
    
    /**
     * Adds the summed leg durations to the current clock time and shapes the arrival instant to
     * the dataType of the element at field 5. Returns null, not "", when checkRoute fails or
     * anything throws, for example on an empty summary.
     */
    public static Object getRouteArrivalTime(Context context, FormInstance fdm, EvaluationContext ec, String route) {
        Object oResult = null;
        try {
            if (checkRoute(context, fdm, ec, route)) {
                String sRouteJSON = getRouteSummary(context, fdm, ec, route);
                if (sRouteJSON != null && !route.equals("")) {
                    JSONObject jsonSummary = new JSONObject(sRouteJSON);
                    JSONArray arrRoutes = jsonSummary
                            .getJSONArray("routes");
                    if (arrRoutes != null && arrRoutes.length() > 0) {
                        JSONArray arrLegs = arrRoutes.getJSONObject(0).getJSONArray(
                                "legs");
                        if (arrLegs != null && arrLegs.length() > 0) {
                            double totalDuration = 0;
                            for (int iCounter = 0; iCounter < arrLegs.length(); iCounter++) {
                                JSONObject objDuration = arrLegs.getJSONObject(iCounter)
                                        .getJSONObject("duration");
                                totalDuration = totalDuration
                                        + objDuration.getDouble("value");
                            }
                            TreeElement tElement = fdm.resolveReference(XPathReference
                                    .getPathExpr(getRouteArrivalTimePath(route))
                                    .getReference());

                            Date dTimeNow = Calendar.getInstance().getTime();
                            long iTimeNow = dTimeNow.getTime();
                            // The cast binds before the multiplication, so fractional seconds are
                            // dropped first: 5400.7 s adds 5,400,000 ms.
                            iTimeNow = iTimeNow + ((long) totalDuration * 1000);
                            Date dTimeArrival = new Date(iTimeNow);
                            // A dataType of 1 gets a string from formatDateTime, 6 a TimeData, 5 a
                            // DateTimeData, and any other type the Date itself.
                            if (tElement.dataType == 1) {
                                oResult = AppUtils.getInstance().formatDateTime(dTimeArrival, tElement);
                            } else if (tElement.dataType == 6) {
                                oResult = new TimeData(dTimeArrival);
                            } else if (tElement.dataType == 5) {
                                oResult = new DateTimeData(dTimeArrival);
                            } else {
                                oResult = dTimeArrival;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getRouteArrivalTime: " + oResult);
        return oResult;
    }
   
}
