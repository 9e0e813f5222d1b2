/*
 * Blocking HTTP helpers that all share the one HttpClient held by GlobalContext. getFromUrl
 * downloads a body as bytes, and the getStringFromUrl overloads decode that body into text.
 * postData sends a map as a UTF-8 form built by createEntity and returns the reply text. Failures
 * are logged and turned into a null return rather than thrown, so callers must check for null.
 */
package com.zalnelix.phone.android.coupon.util;

import android.util.Log;

import com.zalnelix.phone.android.coupon.GlobalContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	public static final String TAG = "HttpUtils";

	/**
	 * Returns the whole body whatever the status code, so an error page comes back like any other
	 * content. It gives null when there is no entity or any exception occurs, and aborting on
	 * failure releases the request's connection.
	 */
	public static byte[] getFromUrl(String url) {
		GlobalContext application = GlobalContext.getInstance();
		HttpGet httpGet = new HttpGet(url);
		byte[] data = null;
		try {
			HttpResponse httpResponse = application.getHttpClient().execute(
					httpGet);
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				data = EntityUtils.toByteArray(entity);
				Log.i(TAG, "下载完成:" + url);
			}
		} catch (Exception e) {
			httpGet.abort();
			Log.e(TAG, "下载网络资源:" + url + " exception:" + e.getMessage(), e);
		}

		return data;
	}

	/**
	 * A charset rejected by StringUtil.valid falls back to UTF-8. An unknown charset name gives
	 * null, the same as a failed download.
	 */
	public static String getStringFromUrl(String url, String charset) {
		byte[] data = getFromUrl(url);
		try {
			if (data != null) {
				if (!StringUtil.valid(charset)) {
					charset = "UTF-8";
				}
				return new String(data, charset);
			}
		} catch (UnsupportedEncodingException e) {

		}
		return null;
	}

	public static String getStringFromUrl(String url) {
		return getStringFromUrl(url, "UTF-8");
	}

	/**
	 * Returns the body only for a 200 reply; other statuses and I/O or protocol errors give null.
	 * A null map is not caught here, because createEntity then throws NullPointerException to the
	 * caller.
	 */
	public static String postData(String url, Map<String, String> map) {

		Log.i(TAG, "上传数据 url=" + url + " data=" + map);
		HttpPost post = new HttpPost(url);
		HttpEntity entity = null;
		try {
			entity = HttpUtils.createEntity(map);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException", e);
		}
		if (entity == null) {
			return null;
		}
		post.setEntity(entity);
		HttpClient httpClient = GlobalContext.getInstance().getHttpClient();
		try {
			HttpResponse response = httpClient.execute(post);
			Log.i(TAG, "getStatusLine=" + response.getStatusLine().toString());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String str = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.i(TAG, "response:" + str);
				return str;
			}
			post.abort(); // an error reply is not read: this hands its connection back to the pool
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		}
		return null;
	}

	/**
	 * 创建 HttpEntity 对象
	 */
	public static HttpEntity createEntity(Map<String, String> map)
			throws UnsupportedEncodingException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Fields follow the map's iteration order. A null value is sent as the text "null",
		// because String.valueOf receives it as an Object.
		for (String key : map.keySet()) {
			pairs.add(new BasicNameValuePair(key, String.valueOf(map.get(key))));
		}
		return new UrlEncodedFormEntity(pairs, "UTF-8");
	}

}
