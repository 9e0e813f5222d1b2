/*
 * Stand-in for the Weibo SDK's exception, which no registry serves.
 */
package weibo4android;

public class WeiboException extends Exception {

    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
