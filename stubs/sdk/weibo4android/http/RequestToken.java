/*
 * Stand-in for the Weibo SDK's request token, which no registry serves.
 */
package weibo4android.http;

import java.util.UUID;

import weibo4android.WeiboException;

public class RequestToken {

    private final String callbackUrl;
    private final String token;
    private final String verifier;

    public RequestToken(String callbackUrl, String token, String verifier) {
        this.callbackUrl = callbackUrl;
        this.token = token;
        this.verifier = verifier;
    }

    /** The sign-in page approves at once: it is the callback with the token and its verifier. */
    public String getAuthenticationURL() {
        return callbackUrl + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
    }

    /**
     * Checks the verifier locally and returns random tokens, where the real SDK exchanges it with
     * Weibo's server.
     */
    public AccessToken getAccessToken(String verifier) throws WeiboException {
        if (!this.verifier.equals(verifier)) {
            throw new WeiboException("unknown verifier");
        }
        return new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }
}
