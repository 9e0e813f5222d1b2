/*
 * Brings the app up as a launcher would and records each of Home's tabs. After StandInServer and
 * the device are prepared, it follows the launch intent to Welcome, moves the main looper's clock
 * so Welcome's delayed hand-off runs, and follows the intent that started to Home; only then is
 * the client routed through the proxy and the service started, as HomeCase does. Each tab is
 * clicked and given three seconds of real time to load, then print walks the shown view tree for
 * text and the decor view is drawn into a PNG, which needs NATIVE graphics mode for real pixels.
 */
package com.zalnelix.phone.android.coupon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalnelix.phone.android.coupon.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would and walks through Home's five tabs, printing what each shows and
 * saving a screenshot of it under target/start/. Not a test: the default test run leaves it out.
 *
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        AppHost.server();
        AppHost.device();
        Application app = RuntimeEnvironment.getApplication();

        // the launcher starts the MAIN/LAUNCHER activity, which hands off after 800 ms
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Welcome welcome = AppHost.follow(launch);
        // idleFor moves the looper's clock forward instead of sleeping, so the delayed start runs
        // at once; if no activity was started, getNextStartedActivity gives null and follow
        // throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Home home = AppHost.follow(shadowOf(welcome).getNextStartedActivity());
        AppHost.proxy();
        AppHost.startService();
        AppHost.settle(3000);

        TabWidget tabs = home.getTabWidget();
        File dir = new File("target/start");
        dir.mkdirs();
        // Tabs are visited in this order and each file is named by tab index, so tab2.png is
        // written first.
        for (int tab : new int[] {2, 3, 1, 0, 4}) {
            tabs.getChildTabViewAt(tab).performClick();
            AppHost.settle(3000);
            System.out.println("== " + home.getTabHost().getCurrentTabTag());
            print(home.getTabHost().getCurrentView(), "  ");
            View decor = home.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a width or height of zero makes
            // createBitmap throw.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            File png = new File(dir, "tab" + tab + ".png");
            FileOutputStream out = new FileOutputStream(png);
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("   screenshot: " + png);
        }
    }

    /** The texts of the shown views, rows included, in screen order. */
    private static void print(View v, String indent) {
        // A view that is gone or invisible is skipped together with all its children.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines become spaces so each text prints on one line; every line uses the same
            // indent, so nesting is not shown.
            System.out.println(indent + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent);
            }
        }
    }
}
