/*
 * Estimates the device's position from the serving GSM cell and, when Wi-Fi is connected, the
 * access point. getLocation reads the cell id, area code and operator codes from TelephonyManager
 * and builds a JSON request. It posts the request through the app-wide HTTP client and turns the
 * reply's latitude, longitude and accuracy into a Location. The last successful fix stays in a
 * field and is returned again when a later request fails. The class works through the Context
 * passed to its constructor rather than through its own Activity state.
 */
package com.zalnelix.phone.android.coupon.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.zalnelix.phone.android.coupon.GlobalContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GearLocator extends Activity {
    
    public static final String TAG = "GearLocator";

    public static final int DEFAULT_LOCATION_CODE = 460;

    private Location location = null;

    private TelephonyManager tm;

    private Context ctx = null;

    /**
     * Looks up TelephonyManager once; getLocation returns null if that service is unavailable.
     */
    public GearLocator(Context ctx) {

        this.ctx = ctx;
        tm = (TelephonyManager) this.ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Blocks on an HTTP round trip, so it belongs off the UI thread. It returns null when there is
     * no GSM cell or no usable operator code. On a JSON or network failure it returns whatever
     * earlier fix the field holds, which may be null.
     */
    public Location getLocation() {
        if (tm == null)
            return null;
        CellLocation cl = tm.getCellLocation();
        if (cl == null) {
            Log.e(TAG, "CellLocation=" + cl);
            return null;
        }
        if (!(cl instanceof GsmCellLocation))
            return null;

        GsmCellLocation gcl = (GsmCellLocation) cl;
        int cid = gcl.getCid();
        int lac = gcl.getLac();
        // The operator string's first three characters are the MCC and the rest, two or three
        // digits, the MNC, e.g. "310260" gives 310 and 260. Not registered, it is empty: no fix.
        String operator = tm.getNetworkOperator();
        if (operator == null || operator.length() < 5) {
            return null;
        }
        // Operator text with non-digits makes Integer.valueOf throw NumberFormatException here,
        // outside both try blocks, so the exception reaches the caller.
        int mcc = Integer.valueOf(operator.substring(0, 3));
        int mnc = Integer.valueOf(operator.substring(3));

        JSONObject holder = new JSONObject();
        try {
            holder.put("version", "1.1.0");
            holder.put("host", "maps.google.com");
            holder.put("request_address", false);
            holder.put("home_mobile_country_code", mcc);
            holder.put("home_mobile_network_code", mnc);
            holder.put("radio_type", "gsm");

            JSONArray array = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("cell_id", cid);
            data.put("location_area_code", lac);
            data.put("mobile_country_code", mcc);
            data.put("mobile_network_code", mnc);
            array.put(data);

            holder.put("cell_towers", array);
            WifiManager wifiManager = ((WifiManager) ctx
                    .getSystemService(Context.WIFI_SERVICE));
            // A non-null BSSID means Wi-Fi is associated with an access point; only then is that
            // access point added as a second source.
            if (wifiManager != null
                    && wifiManager.getConnectionInfo().getBSSID() != null) {
                JSONObject data1 = new JSONObject();

                data1.put("mac_address", wifiManager.getConnectionInfo()
                        .getBSSID());
                data1.put("signal_strength", 8);
                data1.put("age", 0);

                JSONArray array2 = new JSONArray();
                array2.put(data1);
                holder.put("wifi_towers", array2);
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            // Returns the field, which holds the previous fix or null.
            return location;
        }
        HttpPost post = new HttpPost("http://www.google.com/loc/json");
        

        try {
            String request = holder.toString();
            StringEntity se = new StringEntity(request);
            
            Log.i(TAG, "send data:" + request);
            post.setEntity(se);
            HttpResponse resp = GlobalContext.getInstance().getHttpClient().execute(post);
            HttpEntity entity = resp.getEntity();
            if (entity != null) {
                String response = EntityUtils.toString(entity);
                Log.i(TAG, "response:" + response);
                JSONObject data = new JSONObject(response);
                // Reads the "location" object. A missing key, a coordinate that is not a Double or
                // an unparsable accuracy throws and lands in the catch below, so the previous fix
                // is kept.
                data = (JSONObject) data.get("location");

                Location fix = new Location(LocationManager.NETWORK_PROVIDER);
                fix.setLatitude((Double) data.get("latitude"));
                fix.setLongitude((Double) data.get("longitude"));
                fix.setAccuracy(Float.parseFloat(data.get("accuracy")
                        .toString()));
                // The fix is stamped with the time of the reply, not the time of the request.
                fix.setTime(System.currentTimeMillis());
                location = fix;
            }
        } catch (Exception e) {
            // Aborts the request so that its connection on the shared client is released.
            post.abort();
            Log.e(TAG, e.getMessage(),e);
        }
        Log.i(TAG, "location:" + location);

        return location;
    }
}
