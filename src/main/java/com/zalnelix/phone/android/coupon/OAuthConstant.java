/*
 * Holds one process-wide Weibo client and the OAuth tokens. One activity stores the request token
 * and another later stores the access token obtained from it. Each value stays null until its
 * setter runs.
 */
package com.zalnelix.phone.android.coupon;

import weibo4android.Weibo;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * The Weibo sign-in state that CouponDetail starts and WeiboShare completes.
 */
public class OAuthConstant {

    /**
     * Created lazily on first use and then shared by every caller.
     */
    private static OAuthConstant instance = null;

    private Weibo weibo = null;
    private RequestToken requestToken = null;
    private String token = null;
    private String tokenSecret = null;

    private OAuthConstant() {
    }

    /**
     * Synchronized so that two threads calling it first cannot create two instances.
     */
    public static synchronized OAuthConstant getInstance() {
        if (instance == null) {
            instance = new OAuthConstant();
        }
        return instance;
    }

    public Weibo getWeibo() {
        if (weibo == null) {
            weibo = new Weibo();
        }
        return weibo;
    }

    public RequestToken getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(RequestToken requestToken) {
        this.requestToken = requestToken;
    }

    /**
     * Keeps only the token and secret strings. A null argument throws NullPointerException.
     */
    public void setAccessToken(AccessToken accessToken) {
        this.token = accessToken.getToken();
        this.tokenSecret = accessToken.getTokenSecret();
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }
}
