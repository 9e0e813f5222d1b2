/*
 * Covers the city-info forums end to end. It opens a forum list from Home's tab 2, checks thread
 * paging and colours, and opens threads in WebViewActivity with the user id appended when logged
 * in. It also covers replying and favouriting, each of which first requires a login and resumes
 * after the sign-in result. The helpers build a thread page directly from fid and tid extras, read
 * the reply link from the served page, and drive the reply dialog until the service's answer
 * appears as a toast. Login is simulated by writing the username and user id preferences.
 */
package com.zalnelix.phone.android.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnelix.phone.android.coupon.host.AppHost;
import com.zalnelix.phone.android.coupon.host.HomeCase;
import com.zalnelix.phone.android.coupon.util.HttpUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CityInfoTest extends HomeCase {

    /** The first forum of Home's city-info tab (商场打折), opened from its row. */
    private CityInfoList forum() throws Exception {
        Home home = home(2, false);
        ExpandableListView list = (ExpandableListView) home.tabViews[2].findViewWithTag("list");
        // Clicks flat position 1 with no view.
        list.performItemClick(null, 1, 0);
        // The click only records an intent; follow turns it into a running CityInfoList.
        final CityInfoList threads = AppHost.follow(shadowOf((Activity) home).getNextStartedActivity());
        // The first page loads in the background; assertions wait until the footer shows it is
        // loaded.
        AppHost.await(() -> AppHost.loaded(threads.footer));
        return threads;
    }

    private static WebViewActivity thread(String fid, String tid) {
        return page(fid, tid).get();
    }

    /**
     * Returns the controller rather than the activity, so a caller can recreate the page. setup()
     * runs the lifecycle through resume.
     */
    private static ActivityController<WebViewActivity> page(String fid, String tid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("fid", fid).putExtra("tid", tid).setData(Uri.parse("http://coupon.example/thread?tid=" + tid));
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static WebView web(Activity a) {
        // The content root's first child is the WebView that shows the thread.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The reply link of the thread's page, as the stand-in serves it. */
    private static String replyLink(String tid) {
        // Reads the page text and takes the first href whose path starts with b_h; an assertion
        // fails if there is none.
        Matcher m = Pattern.compile("href=\"(http://coupon.example/b_h[^\"]*)\"")
                .matcher(HttpUtils.getStringFromUrl("http://coupon.example/thread?tid=" + tid));
        assertTrue(m.find());
        // The href is HTML-escaped, so "&amp;" is turned back into "&" before the link is passed
        // to the web view client.
        return m.group(1).replace("&amp;", "&");
    }

    private static void login() {
        // The user id 101 written here is what later appears as uid=101 in thread URLs and in the
        // favourite call.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login_username", "coupon_fan").putString("login_userid", "101").commit();
    }

    /** Follows a thread's reply link and sends the reply; the toast that answers. */
    private static String reply(WebViewActivity page, String tid, String text) throws Exception {
        // A true return means the app handles the reply link itself instead of loading it; for a
        // logged-in user it opens the reply dialog.
        assertTrue(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), replyLink(tid)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reply title comes prefilled with the "RE:" prefix.
        assertTrue(((EditText) dialog.findViewById(R.id.info_reply_title)).getText().toString().startsWith("RE:"));
        ((EditText) dialog.findViewById(R.id.info_reply_content)).setText(text);
        // Clears earlier toasts, so the wait below sees only this reply's answer.
        ShadowToast.reset();
        AppHost.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The sending tip appears first; the wait continues until a different toast, the service's
        // answer, replaces it.
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().equals(page.getString(R.string.data_sending_tip)));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aForumListsItsThreadsNewestFirstInTheirColoursAndLoadsMore() throws Exception {
        final CityInfoList forum = forum();
        assertEquals("商场打折", forum.getTitle().toString());
        // The first page holds 10 threads, newest first.
        assertEquals(10, forum.threads.size());
        assertEquals("颐堤港周末全场8折", forum.threads.get(0).get("ctitle"));
        ListView list = (ListView) forum.findViewById(R.id.view_history_list);
        // Row 0 is drawn black and row 2 red; the colour comes from each thread's data.
        assertEquals(Color.BLACK, titleColour(forum, list, 0));
        assertEquals(Color.RED, titleColour(forum, list, 2));
        // Position 10 is the footer after the ten threads; clicking it loads the next page, which
        // brings the total to 12.
        shadowOf(list).performItemClick(10);
        AppHost.await(() -> AppHost.loaded(forum.footer) && forum.threads.size() == 12);
    }

    private static int titleColour(CityInfoList forum, ListView list, int row) {
        return ((TextView) forum.threadsAdapter.getView(row, null, list).findViewById(R.id.coupon_title))
                .getCurrentTextColor();
    }

    @Test
    public void aThreadOpensInTheWebViewWithTheUserWhenLoggedIn() throws Exception {
        login();
        CityInfoList forum = forum();
        shadowOf((ListView) forum.findViewById(R.id.view_history_list)).performItemClick(1);
        Intent open = shadowOf(forum).getNextStartedActivity();
        assertEquals("1838585", open.getStringExtra("fid"));
        WebViewActivity page = AppHost.follow(open);
        // Being logged in adds the user id to the thread URL.
        assertEquals("http://coupon.example/thread?tid=" + open.getStringExtra("tid") + "&uid=101",
                shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void replyingAsksForLoginThenPostsAndReloadsTheThread() throws Exception {
        WebViewActivity page = thread("1838585", "5001");
        // Without a login, the reply link starts UserLogin for a result and opens no dialog.
        assertTrue(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), replyLink("5001")));
        Intent signIn = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(UserLogin.class.getName(), signIn.getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        login();
        // signed in to reply, the page reloads with the user and favours nothing
        shadowOf(page).receiveResult(signIn, Activity.RESULT_OK, null);
        // The page load completing (progress 100) is what lets the pending reply continue after
        // the reload.
        shadowOf(web(page)).getWebChromeClient().onProgressChanged(web(page), 100);
        assertEquals("http://coupon.example/thread?tid=5001&uid=101", shadowOf(web(page)).getLastLoadedUrl());
        String text = "周末一起去 " + System.nanoTime();
        assertEquals("帖子发布成功", reply(page, "5001", text));
        // After a successful reply, the thread reloads from URL_BASE without the uid parameter.
        assertEquals(WebViewActivity.URL_BASE + "thread?tid=5001", shadowOf(web(page)).getLastLoadedUrl());
        // Unique text from nanoTime proves this very reply reached the thread.
        assertTrue(HttpUtils.getStringFromUrl("http://coupon.example/thread?tid=5001").contains(text));
    }

    @Test
    public void theFavouriteLinkSignsInThenFavoursTheThreadOnceThePageLoads() throws Exception {
        WebViewActivity page = thread("1838585", "5001");
        WebView web = web(page);
        // A loaded resource that starts with FAVOR_PRE carries the thread id after "&^"; seeing it
        // without a login starts UserLogin.
        shadowOf(web).getWebViewClient().onLoadResource(web, WebViewActivity.FAVOR_PRE + "&^5001");
        Intent signIn = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(UserLogin.class.getName(), signIn.getComponent().getClassName());

        login();
        shadowOf(page).receiveResult(signIn, Activity.RESULT_OK, null);
        // The sign-in result first reloads the thread with the user id.
        assertEquals("http://coupon.example/thread?tid=5001&uid=101", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // Only once that load reaches 100 is the page's favorthread function called with the
        // thread id and user id.
        assertEquals("javascript:favorthread(5001,101);", shadowOf(web).getLastLoadedUrl());
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServicesRefusalsShowTheirMessagesAndAnEmptyReplyIsRefused() throws Exception {
        login();
        // Each thread or forum id makes the service refuse differently: thread 5012 and thread
        // 5013 each return their own message, and forum id 1 is rejected as invalid. The toast
        // shows the service's message.
        assertEquals("帖子被锁定", reply(thread("1838585", "5012"), "5012", "锁了吗"));
        assertEquals("帖子暂时无法回复", reply(thread("1838585", "5013"), "5013", "不在这个版"));
        assertEquals("无效论坛id", reply(thread("1", "5001"), "5001", "没有这个版"));
        // a page made anew, as after turning the phone, still replies to its own forum
        assertEquals("帖子发布成功", reply(page("1838585", "5003").recreate().get(), "5003", "转屏后 " + System.nanoTime()));

        WebViewActivity page = thread("1838585", "5002");
        shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), replyLink("5002"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing send with the content left empty gives the prompt toast instead of sending.
        AppHost.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
    }
}
