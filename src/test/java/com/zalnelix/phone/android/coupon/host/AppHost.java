/*
 * Static helpers that play the device and its host for the tests and for Start, sharing one
 * StandInServer per JVM through a static field. Callers run server, then device, then
 * GlobalContext's init, then proxy, so the shared HTTP client exists before its proxy is set.
 * startService, follow and press then build and drive components with Robolectric. Because
 * background work runs in real time, settle and await pump the main looper in 20 ms steps of
 * wall-clock time instead of advancing Robolectric's clock.
 */
package com.zalnelix.phone.android.coupon.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.zalnelix.phone.android.coupon.GlobalContext;
import com.zalnelix.phone.android.coupon.ZalnelixCouponService;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.Callable;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * The host's part of a device that Robolectric leaves out: the stand-in server, the device's
 * location and cell, the permissions, the service Home starts, and time passing while background
 * work finishes.
 */
public class AppHost {

    /** The device's position: beside the sample coupons, and the sample GSM cell's. */
    public static final double LATITUDE = 39.915;
    public static final double LONGITUDE = 116.404;

    /**
     * Shared by every test in the JVM and never stopped; it stays null while another server holds
     * the port, so each call tries again.
     */
    private static StandInServer server;

    /** Starts the stand-in in-process, unless one already listens on its port. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            // The data folder is a relative path, resolved against the working directory, which
            // must therefore be the project root.
            StandInServer s = new StandInServer(new File("stubs/data"));
            try {
                s.start(StandInServer.DEFAULT_PORT);
                // Kept only after start succeeds, so a failed bind leaves the field null.
                server = s;
            } catch (BindException inUse) {
                // Callers ignore this null and reach whichever server holds the port through the
                // same proxy settings.
                return null;
            }
        }
        return server;
    }

    /** Permissions of the manifest, a last known location, and a GSM cell near the coupons. */
    public static void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's requested permissions, read with GET_PERMISSIONS and all granted, so the
        // app's permission checks pass under Robolectric.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers report enabled, though only the network provider is given a last known
        // fix below.
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
        }
        Location last = new Location(LocationManager.NETWORK_PROVIDER);
        last.setLatitude(LATITUDE);
        last.setLongitude(LONGITUDE);
        // A 500 m accuracy and the current time, so the fix is as recent as the run.
        last.setAccuracy(500);
        last.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4301, 20442);
        shadowOf(tm).setCellLocation(cell);
        shadowOf(tm).setNetworkOperator("46000");
    }

    /** Sends the app's HTTP client through the stand-in, which routes by path. */
    public static void proxy() {
        GlobalContext.getInstance().getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost("127.0.0.1", StandInServer.DEFAULT_PORT));
    }

    /** Creates and starts the service Home asks for, as the device would. */
    public static ZalnelixCouponService startService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZalnelixCouponService.class);
        // create, then one start command with flags 0 and start id 1; get returns the instance,
        // and each call builds a new service.
        return Robolectric.buildService(ZalnelixCouponService.class, intent).create().startCommand(0, 1).get();
    }

    /** Builds the activity an intent started by another names, with that intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Intent started) throws ClassNotFoundException {
        // The class is loaded by the name in the intent's component, so the intent must be
        // explicit or getComponent is null and this throws; the unchecked cast trusts the caller's
        // T.
        Class<T> c = (Class<T>) Class.forName(started.getComponent().getClassName());
        // setup takes the activity through create, start, post-create and resume and makes it
        // visible.
        return Robolectric.buildActivity(c, started).setup().get();
    }

    /** Presses a dialog's button; the dialog posts the click to the main looper, which runs it. */
    public static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling the main looper the posted click would not run before the caller's next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A list screen's footer is done loading: its busy bar is hidden again. */
    public static boolean loaded(android.view.View root) {
        // Both tags must exist or findViewWithTag gives null and this throws; a bar that is
        // invisible or gone both count as loaded.
        return root.findViewWithTag("footer").findViewWithTag("loadingbar").getVisibility() != android.view.View.VISIBLE;
    }

    /** Runs the main looper while real time passes, for ms, so background work can finish. */
    public static void settle(long ms) {
        // Waits at least ms of wall-clock time, idling the looper about every 20 ms; with ms at
        // zero or below the looper is never idled.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Idles before each check so posted work can make the condition true, and checks before
        // the deadline so a condition that holds at the last moment still passes; an exception
        // from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep();
        }
    }

    /**
     * On interrupt the flag is set again, so later sleeps throw at once and settle or await loop
     * without pausing until they end.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
