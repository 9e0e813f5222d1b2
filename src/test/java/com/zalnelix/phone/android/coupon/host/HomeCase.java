/*
 * Base class for Robolectric tests that need the device and StandInServer: its @Before prepares
 * them and the app's HTTP client before every test, and home opens Home for subclasses that drive
 * its screens.
 */
package com.zalnelix.phone.android.coupon.host;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.zalnelix.phone.android.coupon.GlobalContext;
import com.zalnelix.phone.android.coupon.Home;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A device with the stand-in; Home opened as Welcome opens it, on a tab. */
public abstract class HomeCase {

    /**
     * The controller of the last Home that home built, for subclasses to move its lifecycle; null
     * until home is called.
     */
    protected ActivityController<Home> controller;

    @Before
    public void device() throws Exception {
        AppHost.server();
        AppHost.device();
        GlobalContext.getInstance().init();
        AppHost.proxy();
    }

    /** Home on a tab; the shortcut prompt is answered beforehand unless prompt is asked for. */
    protected Home home(int tab, boolean prompt) {
        if (!prompt) {
            // Written with commit, which is synchronous, before the activity is built, so Home
            // reads the shortcut as installed and shows no prompt.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("setting_shortcut_installed", true).commit();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("selected", tab);
        controller = Robolectric.buildActivity(Home.class, intent).setup();
        // The proxy is set again after setup so it holds even if Home's start changed the shared
        // client; the service is then started as Home asks.
        AppHost.proxy();
        AppHost.startService();
        return controller.get();
    }
}
