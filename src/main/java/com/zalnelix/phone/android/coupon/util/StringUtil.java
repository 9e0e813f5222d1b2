/*
 * Small string helpers: emptiness checks, null-to-empty conversion, an MD5 hex digest, and undoing
 * five XML entities. All methods are static and hold no state.
 */
package com.zalnelix.phone.android.coupon.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    /**
     * True for a non-null, non-empty string.
     */
    public static boolean valid(String s) {
        return valid(s, false);
    }

    /**
     * With trim, a string of blanks is not valid either.
     */
    public static boolean valid(String s, boolean trim) {
        if (s == null) {
            return false;
        }
        // Example: "  " is valid without trim but not with trim.
        return (trim ? s.trim() : s).length() > 0;
    }

    /**
     * Returns the empty string in place of null, so callers can append or compare without a null
     * check.
     */
    public static String escapeNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text: names the cache files and hides the password sent at
     * login.
     */
    public static String encrypt(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // The mask reads the byte as 0–255, so each byte yields exactly two hex digits and
                // the result is always 32 characters. A null input throws at getBytes.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // only rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the XML entities of a forum title back into their characters for display.
     */
    public static String unescapeXml(String s) {
        if (s == null) {
            return null;
        }
        // "&amp;" is replaced last so that "&amp;lt;" becomes the literal text "&lt;" rather than
        // "<".
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
