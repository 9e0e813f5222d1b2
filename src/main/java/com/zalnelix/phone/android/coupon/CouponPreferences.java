/*
 * Settings screen that loads its check boxes from an XML resource and copies each changed value
 * into the default shared preferences, which other screens read, as the favourites list does for
 * auto loading. Back returns RESULT_OK to the caller.
 */
package com.zalnelix.phone.android.coupon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

/**
 * 设置界面
 */
public class CouponPreferences extends PreferenceActivity {
	
	public static final String TAG = "CouponPreferences";
	
	/**
	 * Keys in the default shared preferences that other classes read.
	 */
	public static final String PREF_SHORTCUT_INSTALLED = "setting_shortcut_installed";
	public static final String PREF_AUTO_VERSION_CHECK = "setting_auto_version_check";
	public static final String PREF_AUTO_LOADMORE = "setting_auto_loadmore";
	public static final String PREF_SHOW_LIST_PIC = "setting_show_list_pic";
	public static final String PREF_LOAD_DETAIL_IMAGE = "setting_load_detail_image";
	
	private SharedPreferences pref = null;
	
	private CheckBoxPreference autoVersionCheck = null;
	private CheckBoxPreference autoLoadMore = null;
	private CheckBoxPreference showListPic = null;
	private CheckBoxPreference loadDetailImage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.coupon_preferences_setting);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// findPreference returns null for a key absent from the XML, and the listener calls below
		// would then throw, so each key must exist there as a check box.
		autoVersionCheck = (CheckBoxPreference)findPreference(PREF_AUTO_VERSION_CHECK);
		autoLoadMore = (CheckBoxPreference)findPreference(PREF_AUTO_LOADMORE);
		showListPic = (CheckBoxPreference)findPreference("setting_list_pic");
		loadDetailImage = (CheckBoxPreference)findPreference(PREF_LOAD_DETAIL_IMAGE);
		
		// 自动更新检查 
		autoVersionCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Writes the value under the constant key; returning true below lets the check box
				// accept and show the change as well.
				updateSetting(PREF_AUTO_VERSION_CHECK, newValue);
				return true;
			}
		});
		// 自动加载更多 
		autoLoadMore.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateSetting(PREF_AUTO_LOADMORE, newValue);
				return true;
			}
		});
		// 列表图片显示 
		showListPic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateSetting(PREF_SHOW_LIST_PIC, newValue);
				return true;
			}
			
		});
		// 详细页是否加载图片
		loadDetailImage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateSetting(PREF_LOAD_DETAIL_IMAGE, newValue);
				return true;
			}
		});
	}
	
	/**
	 * 按类型更新设置项的值
	 * @param key
	 * @param v
	 */
	private void updateSetting(String key, Object v) {
		if(pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(this);
		}
		Log.i(TAG, "update " + key + "=" + v);
		SharedPreferences.Editor edit = pref.edit();
		// The put method is picked by the value's exact class. A check box passes a Boolean, so
		// Boolean.TRUE becomes putBoolean(key, true); any other type is stored as its toString()
		// text.
		if(v.getClass() == Boolean.class) {
			edit.putBoolean(key, (Boolean)v);
		} else if (v.getClass() == Float.class) {
			edit.putFloat(key, (Float)v);
		} else if (v.getClass() == Integer.class) {
			edit.putInt(key, (Integer)v);
		} else if (v.getClass() == Long.class) {
			edit.putLong(key, (Long)v);
		} else {
			edit.putString(key, v.toString());
		}
		// commit writes to storage before it returns.
		edit.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Back is consumed here: the result is set to RESULT_OK before finish, so the caller's
		// onActivityResult sees it. Other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_OK);
			finish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
}
