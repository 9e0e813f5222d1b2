/*
 * Fetches one page of posts from a URL and turns the JSON reply into ThreadInfo objects. It does
 * this through one shared instance that is created the first time getInstance is called.
 */
package com.zalnelix.phone.android.coupon;

import android.util.Log;

import com.google.gson.Gson;
import com.zalnelix.phone.android.coupon.bean.ThreadInfo;
import com.zalnelix.phone.android.coupon.util.HttpUtils;
import com.zalnelix.phone.android.coupon.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取城市信息
 *
 */
public class CityInfoService {
    public static final String TAG = "CityInfoService";
    
    
    private CityInfoService(){
    }
    
    private static CityInfoService instance = null;
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CityInfoService getInstance(){
        if(instance == null){
            instance = new CityInfoService(); 
        }
        
        return instance;
    }

    /**
     * Throwing here stops the shared instance from being copied through clone.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    /**
     * Fetches the URL with HttpUtils and expects an object holding an array under "c". Gson maps
     * each element to a ThreadInfo, so {"c":[]} gives an empty array. The result is null if
     * StringUtil.valid rejects the reply or the JSON cannot be parsed.
     */
    public ThreadInfo[] getInfoList(String url){

    	ThreadInfo[] infos = null;
    	
    	String response = HttpUtils.getStringFromUrl(url);

		Log.i(TAG, "getInfoList.url="+url);
		Log.i(TAG, "response="+response);
    	
		if(StringUtil.valid(response, true)){
    		JSONArray jo = null;
    		try {
				jo = new JSONObject(response).getJSONArray("c");
			} catch (JSONException e) {
				// The error is only logged. jo stays null, so the method returns null.
				Log.e(TAG, "解析返回的群组数据出错", e);
			}
				
    		if(jo != null){
    			Gson gson = new Gson();
    			infos = gson.fromJson(jo.toString(), ThreadInfo[].class);
    		}
    	}
    	
    	return infos;
    }

}
