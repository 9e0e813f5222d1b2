/*
 * Drives the list and form screens under Robolectric and asserts on toasts, finishing state,
 * result codes and shared preferences. Each test opens new activities through open, fills fields
 * with type and clicks the submit view. Loads and posts complete after the click returns, so their
 * effects are checked with AppHost.await. Favourites and history are first checked empty and then
 * seeded through their services before the list screen is opened again. The login and feedback
 * tests reach the More tab through Home, built by HomeCase.
 */
package com.zalnelix.phone.android.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnelix.phone.android.coupon.host.AppHost;
import com.zalnelix.phone.android.coupon.host.HomeCase;

import java.util.HashMap;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsAndFormsTest extends HomeCase {

    /**
     * The default preferences of the test application, read to see which login_userid and
     * login_username the screens stored or cleared.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Builds a minimal coupon row with only cid and ctitle. For i = 3 the cid is coupon2_3, so
     * twelve calls give twelve distinct ids.
     */
    private static HashMap<String, String> coupon(int i) {
        HashMap<String, String> c = new HashMap<String, String>();
        c.put("cid", "coupon2_" + i);
        c.put("ctitle", "优惠券" + i);
        return c;
    }

    /**
     * Creates, starts and resumes the given screen through setup with an explicit intent naming
     * it, and returns the live activity.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Fills a field before a submit click; the cast fails if the id names a view that is not an
     * EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void favouritesPageByTenAndSayWhenThereAreNone() throws Exception {
        // Opened before anything is stored, the favourites screen must show the no-favourites
        // toast.
        open(FavoriteCouponsList.class);
        final String none = RuntimeEnvironment.getApplication().getString(R.string.no_favor_tip);
        AppHost.await(() -> none.equals(ShadowToast.getTextOfLatestToast()));

        CouponFavorService favourites = CouponFavorService.getService(RuntimeEnvironment.getApplication());
        // Twelve favourites is two more than one page, so a second page has to be fetched.
        for (int i = 1; i <= 12; i++) {
            favourites.addFav(coupon(i));
        }
        final FavoriteCouponsList list = open(FavoriteCouponsList.class);
        final ListView view = list.getListView();
        // Page one holds a header row, ten coupons and a footer, which makes twelve adapter
        // positions and puts the footer at position 11.
        AppHost.await(() -> view.getAdapter().getCount() == 12); // header, 10, footer
        // Clicking the footer at position 11 asks for the next page, and the remaining two coupons
        // raise the count to 14.
        shadowOf(view).performItemClick(11);
        AppHost.await(() -> view.getAdapter().getCount() == 14);
        // Position 1 is the first coupon after the header. Clicking it must start the detail
        // screen with from set to favor.
        shadowOf(view).performItemClick(1);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("favor", detail.getStringExtra("from"));
    }

    @Test
    public void historyPagesByTenAndSaysWhenThereIsNone() throws Exception {
        open(ViewHistory.class);
        final String none = RuntimeEnvironment.getApplication().getString(R.string.no_history_tip);
        AppHost.await(() -> none.equals(ShadowToast.getTextOfLatestToast()));

        // Uses the same seeding as the favourites test: twelve rows, so the history spans two
        // pages of ten.
        CouponHistoryService history = CouponHistoryService.getService(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 12; i++) {
            history.addHistory(coupon(i));
        }
        final ViewHistory list = open(ViewHistory.class);
        // viewHistory holds only data rows, so a size of ten means one full page has arrived; the
        // footer must also report loaded.
        AppHost.await(() -> AppHost.loaded(list.footer) && list.viewHistory.size() == 10);
        // a row view recycled onto a row whose picture is cached answers for that row
        ListView rows = (ListView) list.findViewById(R.id.view_history_list);
        // Puts the first row's cid in imageLoaded, builds a view for row 1, then reuses that view
        // for row 0. The image tag must end up as row 0's cid, not the one left behind by row 1.
        list.imageLoaded.put(list.viewHistory.get(0).get("cid"), null);
        View row = list.couponsAdapter.getView(1, null, rows);
        list.couponsAdapter.getView(0, row, rows);
        assertEquals(list.viewHistory.get(0).get("cid"), row.findViewById(R.id.coupon_image).getTag());
        // Position 10 comes right after the ten rows, where this list's footer sits; clicking it
        // brings in the last two entries.
        shadowOf((ListView) list.findViewById(R.id.view_history_list)).performItemClick(10);
        AppHost.await(() -> AppHost.loaded(list.footer) && list.viewHistory.size() == 12);
    }

    @Test
    public void loginRemembersTheNameAndLogoutForgetsTheUser() throws Exception {
        // The first attempt uses a wrong password, so the failure toast must show and the screen
        // must stay open.
        final UserLogin wrong = open(UserLogin.class);
        type(wrong, R.id.login_username, "coupon_fan");
        type(wrong, R.id.login_password, "guess");
        wrong.findViewById(R.id.btn_login).performClick();
        AppHost.await(() -> "登录失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());

        // A new screen with the right password must finish with RESULT_OK and store the user id.
        final UserLogin login = open(UserLogin.class);
        type(login, R.id.login_username, "coupon_fan");
        type(login, R.id.login_password, "secret123");
        login.findViewById(R.id.btn_login).performClick();
        AppHost.await(() -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("101", pref.getString("login_userid", null));
        // A third login screen must come up with the name saved by the successful login already
        // filled in.
        assertEquals("coupon_fan", ((TextView) open(UserLogin.class).findViewById(R.id.login_username)).getText().toString());

        // Opens Home from HomeCase on tab index 4, which holds the user row.
        Home home = home(4, false);
        // The second child of the user row is its label, which names the signed-in user while
        // someone is logged in.
        TextView user = (TextView) ((android.view.ViewGroup) home.tabViews[4].findViewById(R.id.more_user_layout)).getChildAt(1);
        assertEquals("注销(当前用户：coupon_fan)", user.getText().toString());
        // Clicking the row while signed in raises a confirm dialog. Its positive button logs out,
        // which clears login_userid and puts the label back to user_opt.
        home.tabViews[4].findViewById(R.id.more_user_layout).performClick();
        AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(pref.getString("login_userid", null));
        assertEquals(home.getString(R.string.user_opt), user.getText().toString());
    }

    @Test
    public void theSignInScreensEndTheirThreadsWhenTheyClose() throws Exception {
        // Runs the same check for both screens, each of which owns one background thread named
        // after it.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(UserLogin.class, UserRegister.class)) {
            final String name = screen == UserLogin.class ? "user_login" : "user_register";
            // Counts live threads of that name before opening, so threads left over from earlier
            // tests do not skew the check.
            final int before = alive(name);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                    new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
            // setup must have started exactly one more thread with that name.
            assertEquals(before + 1, alive(name));
            c.destroy();
            // After destroy, the count must fall back to where it started; this is awaited because
            // the thread does not end inside destroy.
            AppHost.await(() -> alive(name) == before);
        }
    }

    /**
     * Counts the threads the JVM reports that are alive and have exactly the given name.
     */
    private static int alive(String thread) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += thread.equals(t.getName()) && t.isAlive() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void registrationRefusesATakenNameAndSignsUpANewOne() throws Exception {
        // coupon_fan is the name the login test signs in with. Registering it again must be
        // refused with the taken-name toast, and the form must stay open.
        final UserRegister taken = open(UserRegister.class);
        type(taken, R.id.register_username, "coupon_fan");
        type(taken, R.id.register_password, "pw");
        type(taken, R.id.register_email, "other@example.com");
        taken.findViewById(R.id.btn_register_submit).performClick();
        AppHost.await(() -> "用户名已经存在，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(taken.isFinishing());

        // nanoTime gives a name that no earlier run has used, so sign-up can succeed when run
        // repeatedly against the same backend.
        final String name = "u" + System.nanoTime();
        final UserRegister fresh = open(UserRegister.class);
        type(fresh, R.id.register_username, name);
        type(fresh, R.id.register_password, "pw");
        type(fresh, R.id.register_email, name + "@example.com");
        fresh.findViewById(R.id.btn_register_submit).performClick();
        AppHost.await(() -> fresh.isFinishing());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(fresh).getResultCode());
        // A successful sign-up shows the success toast, finishes with RESULT_OK and stores the new
        // name in login_username.
        assertEquals(name, pref.getString("login_username", null));

        // The account just created must then be able to log in with the same password.
        final UserLogin login = open(UserLogin.class);
        type(login, R.id.login_username, name);
        type(login, R.id.login_password, "pw");
        login.findViewById(R.id.btn_login).performClick();
        AppHost.await(() -> login.isFinishing());
    }

    @Test
    public void theCouponWishNeedsAShopNameAndIsPosted() throws Exception {
        // Submitting without a shop name is refused synchronously, so the toast is asserted
        // without await.
        final FindCoupons form = open(FindCoupons.class);
        form.findViewById(R.id.iwant_submit).performClick();
        assertEquals("请填写商家的名称", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // With a shop name and advice filled in, the submit posts the form, which then closes with
        // the success toast.
        type(form, R.id.iwant_shopname, "街角面包房");
        type(form, R.id.iwant_useradvice, "想要早餐券");
        form.findViewById(R.id.iwant_submit).performClick();
        AppHost.await(() -> form.isFinishing());
        assertEquals(form.getString(R.string.iwant_tip_suceess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackFromTheMoreTabNeedsAUserAndAnOpinionAndIsPosted() throws Exception {
        // Reaches feedback the way a user does: the feedback row on the More tab starts the
        // Feedback screen, and AppHost.follow turns that intent into a live activity.
        Home home = home(4, false);
        home.tabViews[4].findViewById(R.id.more_feedback_layout).performClick();
        final Feedback form = AppHost.follow(shadowOf((Activity) home).getNextStartedActivity());
        // The user field is validated before the opinion. Each failure shows its own toast and
        // keeps the form open.
        form.findViewById(R.id.feedback_submit).performClick();
        assertEquals(form.getString(R.string.feedback_user_tip), ShadowToast.getTextOfLatestToast());
        type(form, R.id.feedback_usermail, "fan@example.com");
        form.findViewById(R.id.feedback_submit).performClick();
        assertEquals(form.getString(R.string.feedback_advice_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // nanoTime makes the opinion unique, so the server check below can find this particular
        // post.
        String opinion = "希望增加更多城市 " + System.nanoTime();
        type(form, R.id.feedback_useradvice, opinion);
        form.findViewById(R.id.feedback_submit).performClick();
        AppHost.await(() -> form.isFinishing());
        assertEquals(form.getString(R.string.feedback_tip_suceess), ShadowToast.getTextOfLatestToast());
        // The body is inspected only when AppHost.server() returns a server. The body recorded for
        // the feedback path must then contain the opinion.
        if (AppHost.server() != null) {
            assertTrue(AppHost.server().posted("feedback").toString().contains(opinion));
        }

        // each post hands its connection back, so more posts than a route's pool holds go through
        for (int i = 0; i < 2; i++) {
            // These are the second and third posts in a row. If an earlier post kept its
            // connection, a later one would wait and its await would never see the form finish.
            final Feedback again = open(Feedback.class);
            type(again, R.id.feedback_usermail, "fan@example.com");
            type(again, R.id.feedback_useradvice, opinion + " " + i);
            again.findViewById(R.id.feedback_submit).performClick();
            AppHost.await(() -> again.isFinishing());
        }

        // offline the form says so and stays, with what was typed
        GlobalContext.getInstance().getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost("127.0.0.1", 1));
        // From here on the shared client goes through the proxy set above, so this submit fails.
        // The fail toast must show and the form must not close.
        final Feedback offline = open(Feedback.class);
        type(offline, R.id.feedback_usermail, "fan@example.com");
        type(offline, R.id.feedback_useradvice, opinion);
        offline.findViewById(R.id.feedback_submit).performClick();
        AppHost.await(() -> offline.getString(R.string.feedback_tip_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(offline.isFinishing());
    }
}
