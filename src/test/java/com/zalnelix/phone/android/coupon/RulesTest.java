/*
 * Checks the small rules the app rests on: string validation, hashing and XML unescaping, choosing
 * between location fixes, the size-bounded cache, and history ordering over one shared database
 * connection. Each test calls the utility or service directly, with no screen. fix builds
 * locations at fixed offsets from one base time. openDatabases counts open database handles
 * through a non-public SQLiteDatabase method.
 */
package com.zalnelix.phone.android.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.zalnelix.phone.android.coupon.util.Cache;
import com.zalnelix.phone.android.coupon.util.LocationUtil;
import com.zalnelix.phone.android.coupon.util.StringUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void stringRules() {
        // Null and empty text are invalid. A lone space is valid unless the true flag is passed,
        // which also rejects blank text.
        assertFalse(StringUtil.valid(null));
        assertFalse(StringUtil.valid(""));
        assertTrue(StringUtil.valid(" "));
        assertFalse(StringUtil.valid(" ", true));
        assertEquals("", StringUtil.escapeNull(null));
        // the cache names and the password sent at login: the lowercase hex MD5 of the UTF-8 text
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", StringUtil.encrypt("secret"));
        // The hash must depend only on the characters, not on which String instance holds them.
        assertEquals(StringUtil.encrypt("北京"), StringUtil.encrypt(new String("北京")));
        // entities come back once: &amp;lt; is the text &lt;, not <
        assertEquals("\"特卖\" & <新品> '今' &lt;", StringUtil.unescapeXml("&quot;特卖&quot; &amp; &lt;新品&gt; &#39;今&#39; &amp;lt;"));
    }

    @Test
    public void aBetterLocationIsNewerOrMoreAccurate() {
        // The reference fix is from the network provider at the base time with 100 m accuracy.
        Location current = fix("network", 0, 100);
        assertTrue(LocationUtil.isBetterLocation(fix("network", 0, 100), null));
        // A fix three minutes newer wins even at 500 m accuracy.
        assertTrue(LocationUtil.isBetterLocation(fix("network", 3 * 60000, 500), current));
        // A fix three minutes older loses even with 10 m gps accuracy.
        assertFalse(LocationUtil.isBetterLocation(fix("gps", -3 * 60000, 10), current));
        // A fix one minute older still wins because it is more accurate, 50 m against 100 m.
        assertTrue(LocationUtil.isBetterLocation(fix("gps", -60000, 50), current));
        // A fix one second newer at 250 m is taken only from the same provider, as the gps case
        // below shows. At 400 m it is refused even from the same provider.
        assertTrue(LocationUtil.isBetterLocation(fix("network", 1000, 250), current));
        assertFalse(LocationUtil.isBetterLocation(fix("gps", 1000, 250), current));
        assertFalse(LocationUtil.isBetterLocation(fix("network", 1000, 400), current));
    }

    @Test
    public void theImageCacheDropsTheEldestAtItsLimit() {
        // With a limit of 3, only two entries remain after the third put, and the first one
        // inserted is the one dropped.
        Cache<String, Integer> cache = new Cache<String, Integer>(3);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        assertEquals(2, cache.size());
        assertFalse(cache.containsKey("a"));
    }

    @Test
    public void viewingACouponAgainMovesItToTheTopOfTheHistoryOnce() throws Exception {
        CouponHistoryService history = CouponHistoryService.getService(RuntimeEnvironment.getApplication());
        // coupon2_1 is viewed twice. The sleeps make each add later than the one before it.
        for (String cid : new String[] {"coupon2_1", "coupon2_2", "coupon2_1"}) {
            java.util.HashMap<String, String> c = new java.util.HashMap<String, String>();
            c.put("cid", cid);
            assertTrue(history.addHistory(c));
            Thread.sleep(5);
        }
        // There are two rows, not three: the repeat replaces the earlier entry, and query(0, 10)
        // puts it first.
        assertEquals(2, history.getHistoryCount());
        assertEquals("coupon2_1", history.query(0, 10).get(0).get("cid"));

        // every service, however often a screen asks for one, works on the one open database
        CouponHistoryService again = CouponHistoryService.getService(RuntimeEnvironment.getApplication());
        CouponFavorService favourites = CouponFavorService.getService(RuntimeEnvironment.getApplication());
        KeywordService keywords = KeywordService.getService(RuntimeEnvironment.getApplication());
        // getService has been called four times across three service classes, yet only one handle
        // to the database file is open.
        assertEquals(1, openDatabases(CouponSQLiteHelper.DB_NAME));
        assertEquals(2, again.getHistoryCount());
    }

    /** The app's open connections to its database file. */
    private static int openDatabases(String name) throws Exception {
        // getActiveDatabases is static and non-public, so it is reached by reflection and invoked
        // with a null receiver.
        Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        String path = RuntimeEnvironment.getApplication().getDatabasePath(name).getPath();
        int open = 0;
        for (Object db : (List<?>) active.invoke(null)) {
            // Counts only open handles whose path is this app's database file, so other databases
            // the runtime tracks are ignored.
            open += ((SQLiteDatabase) db).isOpen() && path.equals(((SQLiteDatabase) db).getPath()) ? 1 : 0;
        }
        return open;
    }

    private static Location fix(String provider, long age, float accuracy) {
        Location l = new Location(provider);
        // Each time is a fixed base plus age in milliseconds, so a negative age makes an older
        // fix.
        l.setTime(1000000000L + age);
        l.setAccuracy(accuracy);
        return l;
    }
}
