/*
 * Stand-in for the Weibo sign-in and posting service, which is not rebuilt here: its sign-in page
 * approves at once, so the authentication URL leads straight back to the app's callback, and a
 * posted status is only logged.
 */
package weibo4android;

import android.util.Log;

import java.util.UUID;

import weibo4android.http.RequestToken;

public class Weibo {

    private static final String TAG = "Weibo";

    public static String CONSUMER_KEY = null;
    public static String CONSUMER_SECRET = null;

    private String token = null;
    private String tokenSecret = null;

    /**
     * Made from random UUIDs without any request, unlike the real SDK, which fetches it from
     * Weibo's OAuth service.
     */
    public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
        return new RequestToken(callbackUrl, UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    public void setToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public void updateStatus(String status) throws WeiboException {
        if (token == null || tokenSecret == null) {
            throw new WeiboException("not signed in");
        }
        if (status == null || status.length() == 0) {
            throw new WeiboException("empty status");
        }
        Log.i(TAG, "status posted: " + status);
    }
}
