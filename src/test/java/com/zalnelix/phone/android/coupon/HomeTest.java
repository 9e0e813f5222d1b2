/*
 * Exercises Home and the screens around it. It covers the Welcome splash and the five tabs, paging
 * and reloading on the latest tab, and the around tab's location, distance and type filters. It
 * also covers the search categories and suggestions, the list-picture setting, the version check,
 * the shortcut prompt, exit with cache clearing, and the recommended app. Home instances come from
 * HomeCase's home(tab, flag). Location and telephony are shaped through Robolectric shadows before
 * Home starts. Background loads are awaited until the tab's view reports it is loaded.
 */
package com.zalnelix.phone.android.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalnelix.phone.android.coupon.host.AppHost;
import com.zalnelix.phone.android.coupon.host.HomeCase;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends HomeCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsVersionThenOpensHomeOnTabTwo() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Welcome welcome = AppHost.follow(launch);
        assertEquals("v2.1.0", ((TextView) welcome.findViewById(R.id.version)).getText().toString());
        // Welcome starts nothing at once.
        assertNull(shadowOf((Activity) welcome).getNextStartedActivity());

        // Advancing the main looper by 800 ms lets Welcome's delay pass; it then starts Home on
        // tab 2 and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent next = shadowOf((Activity) welcome).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("selected", -1));
        assertTrue(welcome.isFinishing());
        Home home = AppHost.follow(next);
        assertEquals(2, home.getTabHost().getCurrentTab());
        TabWidget tabs = home.getTabWidget();
        assertEquals(5, tabs.getTabCount());
        String[] names = {"周边", "搜索", "城市信息", "最新", "更多"};
        for (int i = 0; i < names.length; i++) {
            View tab = tabs.getChildTabViewAt(i);
            assertEquals(names[i], ((TextView) tab.findViewById(R.id.home_tab_text)).getText().toString());
            assertNotNull(((ImageView) tab.findViewById(R.id.home_tab_image)).getDrawable());
        }
    }

    @Test
    public void latestTabPagesWithTheFooterAndReloads() throws Exception {
        final Home home = home(3, false);
        // The latest tab loads a first page of 10 coupons.
        AppHost.await(() -> home.latestList.size() == 10 && AppHost.loaded(home.tabViews[3]));
        assertEquals("快印图文八折优惠", home.latestList.get(0).get("ctitle"));
        ListView list = (ListView) home.tabViews[3].findViewWithTag("list");
        // The adapter counts 11 rows: ten coupons plus the footer at position 10.
        assertEquals(11, list.getAdapter().getCount());

        // Clicking the footer appends a second page; the 20 distinct cids show it did not reload
        // page one.
        shadowOf(list).performItemClick(10);
        AppHost.await(() -> home.latestList.size() == 20 && AppHost.loaded(home.tabViews[3]));
        HashSet<String> ids = new HashSet<String>();
        for (HashMap<String, String> row : home.latestList) {
            ids.add(row.get("cid"));
        }
        assertEquals(20, ids.size());

        home.findViewById(R.id.main_reload).performClick();
        // Reload clears the list at once, before the background load fills it again with 10.
        assertEquals(0, home.latestList.size());
        AppHost.await(() -> home.latestList.size() == 10 && AppHost.loaded(home.tabViews[3]));
    }

    @Test
    public void aroundTabListsNearbyCouponsAndAsksAgainForADistanceOrType() throws Exception {
        final Home home = home(2, false);
        home.getTabWidget().getChildTabViewAt(0).performClick();
        AppHost.await(() -> home.aroundList.size() > 0 && AppHost.loaded(home.tabViews[0]));
        // The around tab finds 6 coupons; distances under a kilometre are shown in metres with one
        // decimal, and the first type label carries the total.
        assertEquals(6, home.aroundList.size());
        assertEquals("305.0m", home.aroundList.get(0).get("distance"));
        assertEquals("全部优惠券(6)", home.typeTexts[0]);
        View root = home.tabViews[0];
        assertEquals(View.VISIBLE, root.findViewById(R.id.coupon_list_around).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.coupon_list_tip).getVisibility());

        Button distance = (Button) root.findViewById(R.id.around_distance_btn);
        distance.performClick();
        // Picking distance item 2 widens the radius, so more than the first 6 coupons come back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("2千米", distance.getText().toString());
        AppHost.await(() -> home.aroundList.size() > 6 && AppHost.loaded(home.tabViews[0]));

        final int catering = indexOf(home.typeTexts, "餐饮美食(");
        // The expected count is read from the label's digits. Example: a label ending "(3)" gives
        // 3, and the filtered list must reach exactly that size.
        final int expected = Integer.parseInt(home.typeTexts[catering].replaceAll("\\D", ""));
        Button type = (Button) root.findViewById(R.id.around_type_btn);
        type.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(catering);
        assertEquals("餐饮美食", type.getText().toString());
        AppHost.await(() -> home.aroundList.size() == expected && AppHost.loaded(home.tabViews[0]));
    }

    @Test
    public void onTheSearchTabTheButtonOpensTheWishFormAndReloadsNothing() throws Exception {
        final Home home = home(0, false);
        AppHost.await(() -> home.aroundList.size() > 0 && AppHost.loaded(home.tabViews[0]));
        home.getTabWidget().getChildTabViewAt(1).performClick();
        // On the search tab the reload button opens FindCoupons instead of reloading.
        home.findViewById(R.id.main_reload).performClick();
        assertEquals(FindCoupons.class.getName(), shadowOf((Activity) home).getNextStartedActivity().getComponent().getClassName());
        AppHost.settle(200);
        // The around tab's list is left alone.
        assertTrue(AppHost.loaded(home.tabViews[0]));
    }

    @Test
    public void withTheLocationUnknownEachVisitToTheAroundTabKeepsOneListener() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With no last known fix and operator 46001 (country code 460, network 01), the around tab
        // registers a location listener.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("46001");
        final Home home = home(2, false);
        home.getTabWidget().getChildTabViewAt(0).performClick();
        AppHost.await(() -> home.locationListener != null);
        final Object first = home.locationListener;
        home.getTabWidget().getChildTabViewAt(1).performClick();
        home.getTabWidget().getChildTabViewAt(0).performClick();
        // Leaving and revisiting the tab replaces the listener.
        AppHost.await(() -> home.locationListener != first);
        // The manager still holds only one distinct listener, so the old one was removed.
        assertEquals(1, new HashSet<Object>(shadowOf(lm).getLocationUpdateListeners()).size());
    }

    @Test
    public void aLocationUpdateRecomputesTheDistanceInKilometres() throws Exception {
        final Home home = home(2, false);
        home.getTabWidget().getChildTabViewAt(0).performClick();
        AppHost.await(() -> home.aroundList.size() > 0 && AppHost.loaded(home.tabViews[0]));
        HashMap<String, String> row = home.aroundList.get(0);
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        // Moving 0.01 degree of latitude south puts the coupon about 1.11 km away, since one
        // degree of latitude is roughly 111 km.
        moved.setLatitude(Double.parseDouble(row.get("clat")) - 0.01);
        moved.setLongitude(Double.parseDouble(row.get("clon")));
        moved.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(moved);
        // The location update recomputes the first row's distance, which is shown in kilometres
        // with two decimals at this range.
        AppHost.await(() -> "1.11km".equals(home.aroundList.get(0).get("distance")));
    }

    @Test
    public void theAroundTabLocatesByAThreeDigitNetworkCodeAndWithoutAnOperator() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        // "310260" is a three-digit country code followed by a three-digit network code, unlike
        // the two-digit network in "46001".
        shadowOf(tm).setNetworkOperator("310260");
        final Home byCell = home(2, false);
        byCell.getTabWidget().getChildTabViewAt(0).performClick();
        AppHost.await(() -> byCell.aroundList.size() > 0 && AppHost.loaded(byCell.tabViews[0]));

        AppHost.device();
        // An empty operator string means no network registration; the around tab must still load.
        shadowOf(tm).setNetworkOperator(""); // not registered: the last known location serves
        final Home byLastFix = home(2, false);
        byLastFix.getTabWidget().getChildTabViewAt(0).performClick();
        AppHost.await(() -> byLastFix.aroundList.size() > 0 && AppHost.loaded(byLastFix.tabViews[0]));
    }

    @Test
    public void withLocationOffTheAroundTabOffersTheSettings() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        final Home home = home(2, false);
        // Both providers are turned off after Home starts, so the check happens when the around
        // tab is opened.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        home.getTabWidget().getChildTabViewAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.locationsetting_open_tip), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您没有打开GPS或网络定位，是否进行设置", shadowOf(dialog).getMessage().toString());
        // The positive button opens the system location settings for a result.
        AppHost.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf((Activity) home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void searchTabListsTheFourCategoriesAndSearchesAKeyword() throws Exception {
        final Home home = home(1, false);
        AppHost.await(() -> home.searchTypeAdapter != null);
        ExpandableListAdapter types = home.searchTypeAdapter;
        assertEquals(4, types.getGroupCount());
        // Expected child counts per group, in the order districts, brands, banks and coupon types.
        int[] counts = {5, 4, 5, 12}; // districts, brands but one, banks, coupon types
        for (int g = 0; g < 4; g++) {
            assertEquals(counts[g], types.getChildrenCount(g));
        }
        HashMap<?, ?> bank = (HashMap<?, ?>) types.getChild(2, 0);
        assertEquals("招商银行", bank.get("name"));
        // Each child row is a map holding a name and a count.
        assertEquals("2", bank.get("count"));

        AutoCompleteTextView text = (AutoCompleteTextView) home.tabViews[1].findViewById(R.id.search_text);
        text.setText("健身");
        home.tabViews[1].findViewById(R.id.search_btn).performClick();
        Intent search = shadowOf((Activity) home).getNextStartedActivity();
        assertEquals(SearchResult.class.getName(), search.getComponent().getClassName());
        assertEquals("健身", search.getStringExtra("keyword"));

        // A new Home offers the keyword just searched as the first suggestion, so searches are
        // kept between instances.
        Home again = home(1, false);
        AutoCompleteTextView suggestions = (AutoCompleteTextView) again.tabViews[1].findViewById(R.id.search_text);
        assertEquals("健身", suggestions.getAdapter().getItem(0));
    }

    @Test
    public void listPicturesOffHidesTheRowImagesWhenSettingsReturn() throws Exception {
        final Home home = home(3, false);
        AppHost.await(() -> home.latestList.size() == 10 && AppHost.loaded(home.tabViews[3]));
        final ListView list = (ListView) home.tabViews[3].findViewWithTag("list");
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.coupon_image).getVisibility());

        // The settings menu item starts CouponPreferences for a result.
        shadowOf((Activity) home).clickMenuItem(R.id.home_menu_setting);
        Intent settingsIntent = shadowOf((Activity) home).getNextStartedActivityForResult().intent;
        CouponPreferences settings = AppHost.follow(settingsIntent);
        assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
        int listPic = -1;
        // All four preferences are checkboxes; the list-picture one is found by its key rather
        // than by position.
        for (int i = 0; i < 4; i++) {
            assertTrue(settings.getPreferenceScreen().getPreference(i) instanceof android.preference.CheckBoxPreference);
            if ("setting_list_pic".equals(settings.getPreferenceScreen().getPreference(i).getKey())) {
                listPic = i;
            }
        }
        shadowOf(settings.getListView()).performItemClick(listPic);
        // Back finishes the settings with RESULT_OK.
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Only after that result reaches Home does the visible list hide the row images.
        shadowOf((Activity) home).receiveResult(settingsIntent, android.app.Activity.RESULT_OK, null);
        AppHost.await(() -> list.getChildAt(0).findViewById(R.id.coupon_image).getVisibility() == View.GONE);
    }

    @Test
    public void autoVersionCheckShowsTheReleaseAndCanBeSilenced() throws Exception {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // Turning the automatic check on makes Home show the release dialog on its own.
        pref.edit().putBoolean("setting_auto_version_check", true).commit();
        home(2, false);
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.2.0", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("新增周边优惠券筛选"));
        // The neutral button switches off later automatic checks.
        AppHost.press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(pref.getBoolean("setting_auto_version_check", true));
    }

    @Test
    public void shortcutPromptInstallsTheShortcutOrIsSilenced() throws Exception {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // Passing true makes Home show the shortcut prompt.
        home(2, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tip_shortcut_add), shadowOf(dialog).getMessage().toString());
        AppHost.press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent shortcut = null;
        // Keeps the last install-shortcut broadcast among everything sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            shortcut = "com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()) ? sent : shortcut;
        }
        assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut launches Welcome, not Home.
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Welcome.class.getName(), launch.getComponent().getClassName());
        assertTrue(pref.getBoolean("setting_shortcut_installed", false));

        pref.edit().putBoolean("setting_shortcut_installed", false).commit();
        shadowOf(app).clearBroadcastIntents();
        home(2, true);
        // The neutral button also marks the shortcut as handled but sends no broadcast.
        AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(pref.getBoolean("setting_shortcut_installed", false));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()));
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void exitWithClearCacheEmptiesTheCacheAndEnds() throws Exception {
        Home home = home(2, false);
        File cached = new File(home.getCacheDir(), "image");
        // A file in the cache directory shows whether the exit option empties it.
        assertTrue(cached.createNewFile());
        home.findViewById(R.id.main_exit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks item 0 of the exit dialog before confirming.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        SecurityManager before = System.getSecurityManager();
        final int[] exitStatus = {-1};
        // checkPermission allows everything; only checkExit records the status and throws, so
        // System.exit cannot end the run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            AppHost.press(dialog, AlertDialog.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
            // System.exit, kept from ending the test's JVM
        } finally {
            // The previous manager is restored even if the press throws something else.
            System.setSecurityManager(before);
        }
        // The exit status must be 0, the cache file gone, and Home finishing.
        assertEquals(0, exitStatus[0]);
        assertFalse(cached.exists());
        assertTrue(home.isFinishing());
    }

    @Test
    public void recommendedAppOffersItsDownloadLink() throws Exception {
        Home home = home(4, false);
        home.tabViews[4].findViewById(R.id.more_recommend_waimai_layout).performClick();
        // The tap returns before any dialog exists; the dialog appears only after a background
        // step.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the tap waits for no download
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_recommed_waimai_title), shadowOf(dialog).getTitle().toString());
        // The positive button opens the app's download address with ACTION_VIEW.
        AppHost.press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf((Activity) home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18080/app/waimai.apk", view.getDataString());
    }

    /**
     * Returns the index of the first label starting with the prefix; a missing type fails the test
     * with an AssertionError.
     */
    private static int indexOf(String[] texts, String prefix) {
        for (int i = 0; i < texts.length; i++) {
            if (texts[i].startsWith(prefix)) {
                return i;
            }
        }
        throw new AssertionError(prefix + " not among the types");
    }
}
