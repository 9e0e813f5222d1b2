/*
 * Robolectric tests of the background service and of CouponFacade, each run after HomeCase's
 * @Before has started StandInServer, set the device up and routed the app's HTTP client through
 * it. The image test reaches the service only by broadcast: download registers a receiver for a
 * reply action, broadcasts a request naming that action, and pumps the main looper until a reply
 * comes, so the service must already be running. The receiver test builds its own service to watch
 * what it registers on start and removes on destroy, and the facade test checks its answers
 * against StandInServer's own hot list.
 */
package com.zalnelix.phone.android.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;

import com.zalnelix.phone.android.coupon.bean.CouponInfo;
import com.zalnelix.phone.android.coupon.host.AppHost;
import com.zalnelix.phone.android.coupon.host.HomeCase;
import com.zalnelix.phone.android.coupon.util.DistanceUtils;
import com.zalnelix.phone.android.coupon.util.HttpUtils;
import com.zalnelix.phone.android.coupon.util.LatLngCorrector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndFacadeTest extends HomeCase {

    /**
     * The Robolectric application of the current test; receivers are registered, broadcasts sent
     * and the cache directory read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Asks the image service for a URL as the lists do; returns its reply. */
    private Intent download(String url) throws Exception {
        // Filled by onReceive when AppHost.await idles the main looper; only the first reply is
        // read.
        final List<Intent> replies = new ArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        // Registered before the request goes out, since a reply broadcast earlier would be lost
        // and await would time out after twenty seconds; the request's activity extra names this
        // same action.
        app.registerReceiver(receiver, new IntentFilter("test.images"));
        // Sent on ZalnelixCouponService.ACTION, so it reaches the receiver the running service
        // registered; the reply carries a request bundle holding at least the tag, which is
        // matched below.
        Intent request = new Intent(ZalnelixCouponService.ACTION).putExtra("type", 1)
                .putExtra("activity", "test.images").putExtra("url", url)
                .putExtra("result.cache.type", 1).putExtra("tag", "coupon2_1");
        app.sendBroadcast(request);
        AppHost.await(() -> !replies.isEmpty());
        // Unregistered after each call, so the next download's reply lands only in its own list.
        app.unregisterReceiver(receiver);
        assertEquals("coupon2_1", replies.get(0).getBundleExtra("request").getString("tag"));
        return replies.get(0);
    }

    @Test
    public void theImageServiceDownloadsThenAnswersFromItsFileCache() throws Exception {
        // Started first because the service only listens for requests while it runs, as the second
        // test shows; without it every download would time out.
        AppHost.startService();
        String url = "http://127.0.0.1:18080/img/list_t1.png";
        Intent first = download(url);
        assertEquals(0, first.getIntExtra("status", -1));
        byte[] data = first.getByteArrayExtra("data");
        assertNotNull(BitmapFactory.decodeByteArray(data, 0, data.length));
        // cachefile is null on the first fetch; on the second it is a path under the app's cache
        // directory with the same bytes, so that answer came from the file.
        assertNull(first.getStringExtra("cachefile"));

        Intent second = download(url);
        assertEquals(0, second.getIntExtra("status", -1));
        assertTrue(second.getStringExtra("cachefile").startsWith(app.getCacheDir().getPath()));
        assertTrue(Arrays.equals(data, second.getByteArrayExtra("data")));

        // an error reply is no image: reported as failed, and not cached
        assertEquals(-1, download("http://127.0.0.1:18080/img/none.png").getIntExtra("status", 0));
        assertEquals(-1, download("http://127.0.0.1:18080/img/none.png").getIntExtra("status", 0));
    }

    @Test
    public void theServiceListensOnceWhileItRunsAndOnlyToTheApp() {
        // create followed by two start commands (start ids 1 and 2); a single receiver after both
        // shows a repeated start registers nothing new.
        ServiceController<ZalnelixCouponService> service = Robolectric.buildService(ZalnelixCouponService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, commandReceivers().size());
        // Registered with ZalnelixCouponService.PERMISSION, so only senders holding it reach the
        // service.
        assertEquals(ZalnelixCouponService.PERMISSION, commandReceivers().get(0).broadcastPermission);
        service.destroy();
        // destroy removes the receiver, so none is left listening once the service stops.
        assertEquals(0, commandReceivers().size());
    }

    /**
     * Keeps, from every receiver Robolectric has recorded for the app, those whose filter has the
     * service's action; download's reply receivers are left out.
     */
    private List<ShadowApplication.Wrapper> commandReceivers() {
        List<ShadowApplication.Wrapper> found = new ArrayList<ShadowApplication.Wrapper>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(ZalnelixCouponService.ACTION)) {
                found.add(w);
            }
        }
        return found;
    }

    @Test
    public void hotCouponsComeMostFirstAndWelcomeCouponsAreTheMostViewed() throws Exception {
        CouponFacade facade = CouponFacade.getFacade(app);
        CouponInfo[] hot = facade.queryHotCoupons("北京", 0);
        assertEquals(10, hot.length);
        for (int i = 1; i < hot.length; i++) {
            // Each quantity is at most the one before it, so the list runs highest first; equal
            // quantities may come in any order.
            assertTrue(hot[i - 1].quantity >= hot[i].quantity);
        }
        // Reads the hot list raw through HttpUtils: deleting brackets and double quotes from the
        // JSON array and splitting on commas gives the ids, so ["a","b"] becomes a, b.
        List<String> mostViewed = Arrays.asList(HttpUtils.getStringFromUrl(
                "http://127.0.0.1:18080/coupon/hot?city=%E5%8C%97%E4%BA%AC").replaceAll("[\\[\\]\"]", "").split(","));
        CouponInfo[] welcome = facade.queryWelcomeCoupons("北京");
        assertEquals(4, welcome.length);
        for (CouponInfo c : welcome) {
            // The id doubles as the failure message, naming the coupon that is not among the most
            // viewed.
            assertTrue(c.id, mostViewed.contains(c.id));
        }
    }

    @Test
    public void theCorrectorMovesAPointOntoTheMapDatum() {
        double[] corrected = LatLngCorrector.correct(AppHost.LATITUDE, AppHost.LONGITUDE);
        // haversine takes radians, so each degree value is multiplied by DEGREES_TO_RADIANS; with
        // DistanceUtils.RADIUS the result comes out in the unit the bounds below read as
        // kilometres.
        double km = DistanceUtils.haversine(AppHost.LATITUDE * DistanceUtils.DEGREES_TO_RADIANS,
                AppHost.LONGITUDE * DistanceUtils.DEGREES_TO_RADIANS, corrected[0] * DistanceUtils.DEGREES_TO_RADIANS,
                corrected[1] * DistanceUtils.DEGREES_TO_RADIANS, DistanceUtils.RADIUS);
        // Beijing's datum shift is some hundreds of metres, north and east
        assertTrue(String.valueOf(km), km > 0.3 && km < 0.8);
        assertTrue(corrected[0] > AppHost.LATITUDE && corrected[1] > AppHost.LONGITUDE);
    }
}
