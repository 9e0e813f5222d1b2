/*
 * Lazily created singleton that wraps HttpUtils calls for user login and registration, plus the
 * preference keys for stored login data. login posts the username and password as form fields and
 * turns a null reply or the codes "-1", "-2" and "-4" into null. register fetches a ready-built
 * URL and returns the raw body, leaving its codes to the caller.
 */
package com.zalnelix.phone.android.coupon;

import com.zalnelix.phone.android.coupon.util.HttpUtils;

import java.util.HashMap;

/**
 * 用户登录, 列表，信息
 *
 */
public class UserService {
    // 用户名密码
    public static final String PREF_LOGIN_USERNAME = "login_username";
    public static final String PREF_LOGIN_PASSWORD = "login_password";
    // 服务器返回的用户编号
    public static final String PREF_LOGIN_USERID = "login_userid";
    private static UserService instance = null;

    private UserService() {

    }

    /**
     * Builds the instance on the first call and returns that same one on every later call.
     */
    public static UserService getInstance() {
        if (instance == null)
            instance = new UserService();
        return instance;
    }

    public String login(String url, String username, String pass) {
        HashMap<String, String> data = new HashMap<String, String>(2);
        data.put("username", username);
        data.put("password", pass);
        String resp = HttpUtils.postData(url, data);
        // Codes not listed here pass through as a result, e.g. "-3" is returned to the caller
        // unchanged.
        if (resp != null && !"-1".equals(resp) && !"-2".equals(resp) && !"-4".equals(resp)) {
            return resp;
        }
        return null;
    }

    /**
     * The URL must already carry its encoded query parameters; the body comes back uninterpreted.
     */
    public String register(String url) {
        return HttpUtils.getStringFromUrl(url);
    }

}
