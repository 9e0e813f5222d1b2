/*
 * Two ways to adjust a raw GPS position. correct sends transformed coordinates to a correction
 * service and reads the corrected pair from its JSON reply. correctToAddress asks the map API
 * geocoder for addresses near the position and picks one. Both block on the network, swallow every
 * exception and return null when no result is available.
 */
package com.zalnelix.phone.android.coupon.util;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import com.autonavi.mapapi.Geocoder;
import com.zalnelix.phone.android.coupon.Constants;
import com.zalnelix.phone.android.coupon.GlobalContext;
import com.zalnelix.phone.android.coupon.R;

import java.text.MessageFormat;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LatLngCorrector {

	public static final String TAG = "LatLngCorrector";
	public static final int CORRECTION_A = 188;
	public static final int CORRECTION_B = 1888;

	/**
	 * Returns {lat, lng} only when the JSON has status 0 and a result object. A non-zero status, a
	 * missing entity, unparsable JSON or a network error all give null.
	 */
	public static double[] correct(double lat, double lng) {
		String url = "http://203.0.113.10:8080/interface/map/correct?longitude={0}&latitude={1}";
		// Longitude fills {0} and latitude {1}. The arguments are already Strings, so
		// MessageFormat inserts them as they are, without locale number grouping.
		url = MessageFormat.format(url, encrypt(lng), encrypt(lat));
		Log.i(TAG, "url=" + url);

		GlobalContext application = GlobalContext.getInstance();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = application.getHttpClient().execute(
					httpGet);
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				String result = EntityUtils.toString(entity, "UTF-8");
				Log.i(TAG, "response=" + result);
				JSONObject object = new JSONObject(result);
				int status = object.getInt("status");
				if (status == 0) {
					double[] arr = new double[2];
					JSONObject data = object.getJSONObject("result");
					arr[0] = data.getDouble("lat");
					arr[1] = data.getDouble("lng");
					return arr;
				}
			}
		} catch (Exception e) {
			httpGet.abort();
			Log.e(TAG, "请求经纬度纠偏出错: lat=" + lat + " lng=" + lng + " exception:"
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * Sends sqrt(d*d + CORRECTION_A*d + CORRECTION_B), written by String.valueOf, in place of the
	 * raw coordinate.
	 */
	private static String encrypt(double d) {
		double a = CORRECTION_A;
		double b = CORRECTION_B;
		return String.valueOf(Math.sqrt(d * d + a * d + b));
	}

	public static Address correctToAddress(Location location, Context context) {
		try {
			Geocoder mGeocoder = new Geocoder(context, context.getString(R.string.mapabc_apikey));
			// Casting to int and dividing back drops any precision finer than 1/Constants.SCALE,
			// truncating toward zero.
			int latitudeE6 = (int) (Constants.SCALE * location.getLatitude());
			int longitudeE6 = (int) (Constants.SCALE * location.getLongitude());
			double mylatitude = (double)latitudeE6/Constants.SCALE;
			double mylongtitude = (double)longitudeE6/Constants.SCALE;
			
				List<Address> lstAddress = mGeocoder
						.getFromRawGpsLocation(mylatitude, mylongtitude, 3);
				if (lstAddress!= null&&lstAddress.size()!=0) {
					Log.i(TAG,"Address found = "+lstAddress);
					Address curaddress = lstAddress.get(0);// 位置描述
					// 获取POI标记的地址
					for(int i =0; i < lstAddress.size(); i++)
					{
						if("POI".equals(lstAddress.get(i).getPremises())){
							return lstAddress.get(i);
						}
					}
					return curaddress;
				}else{
					Log.i(TAG, "Geocoder.getFromRawGpsLocation null");
				}
		} catch (Exception e) {
			Log.e(TAG, "纠偏出错", e);
		}
		return null;

	}
}
