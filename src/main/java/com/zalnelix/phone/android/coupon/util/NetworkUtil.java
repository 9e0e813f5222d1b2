/*
 * Reports whether the device has an active network that is currently connected; it returns false
 * when ConnectivityManager reports no active network.
 */
package com.zalnelix.phone.android.coupon.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * 获取网络状态
	 */
	public static boolean getNetStatus(Context context){
		ConnectivityManager connectivity =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
