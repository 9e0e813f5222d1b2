/*
 * Drives CouponDetail through its features. It covers the opening shown from a search result, the
 * history and description, the zoomable image, favouriting, calling, the map, and sharing by SMS,
 * mail and Weibo. Most tests reach the detail the way a user does: search for a keyword, tap the
 * first row, wait for the loading layout to hide. The Weibo tests follow the OAuth round trip. The
 * sign-in intent resolves back into WeiboShare, which posts and reorders the detail to the front,
 * and a callback whose verifier was not issued is refused. Private fields are read by reflection.
 */
package com.zalnelix.phone.android.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnelix.phone.android.coupon.host.AppHost;
import com.zalnelix.phone.android.coupon.host.HomeCase;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponDetailTest extends HomeCase {

    /** The detail of the first coupon a keyword finds, opened from its row as the list opens it. */
    private static CouponDetail detail(String keyword) throws Exception {
        // Runs a search for the keyword through the search-result helper; row 0 is the first
        // match.
        SearchResult found = SearchResultTest.results(new Intent().putExtra("keyword", keyword));
        shadowOf(found.<android.widget.ListView>findViewById(R.id.coupon_search_list)).performItemClick(0);
        final CouponDetail detail = AppHost.follow(shadowOf(found).getNextStartedActivity());
        // The detail loads its data in the background; it is ready once the loading layout is
        // GONE.
        AppHost.await(() -> detail.findViewById(R.id.detail_loading_ll).getVisibility() == View.GONE);
        return detail;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theDetailShowsTheCouponKeepsHistoryAndLoadsDescriptionAndZoomableImage() throws Exception {
        final CouponDetail d = detail("川味小馆八折优惠");
        assertEquals("川味小馆八折优惠", text(d, R.id.detail_title));
        assertTrue(text(d, R.id.coupon_detail_info).startsWith("有效期："));
        assertTrue(text(d, R.id.coupon_detail_more).contains("店名：川味小馆"));
        assertEquals(d.getString(R.string.neednotprint_tip), text(d, R.id.coupon_detail_print_tip));
        // Opening a detail records it in history; the newest entry comes first in query(0, 10).
        assertEquals("coupon2_1", CouponHistoryService.getService(d).query(0, 10).get(0).get("cid"));

        final WebView desc = d.findViewById(R.id.detail_desc_more);
        // The description arrives later and is loaded into the WebView with loadDataWithBaseURL.
        AppHost.await(() -> shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("使用说明"));

        View image = d.findViewById(R.id.coupon_detail_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Tapping the image opens the full-screen zoom layout.
        image.performClick();
        View zoomLayout = d.findViewById(R.id.coupon_detail_image_rl);
        assertEquals(View.VISIBLE, zoomLayout.getVisibility());
        ZoomState zoom = (ZoomState) field(d, "zoomState");
        ((ViewGroup) d.findViewById(R.id.zoom_control)).getChildAt(1).performClick();
        assertEquals(1.25f, zoom.getZoom(), 0.001f);
        // While the zoom layout is open, back is consumed: it hides the layout and shows the
        // detail container again instead of leaving.
        assertTrue(d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, zoomLayout.getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.coupon_detail_container).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void underNativeGraphicsThePhoneImageDecodesAndZooms() throws Exception {
        CouponDetail d = detail("川味小馆八折优惠");
        android.graphics.Bitmap image = (android.graphics.Bitmap) field(d, "bitmap");
        assertNotNull(image);
        assertEquals(120, image.getWidth());
        assertEquals(80, image.getHeight());
        d.findViewById(R.id.coupon_detail_image).performClick();
        ((ViewGroup) d.findViewById(R.id.zoom_control)).getChildAt(0).performClick();
        assertEquals(0.75f, ((ZoomState) field(d, "zoomState")).getZoom(), 0.001f);
    }

    @Test
    public void aCouponUnknownToTheServiceShowsTheDefaultDescription() throws Exception {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("cid", "coupon2_999");
        data.put("ctitle", "已下架");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponDetail.class).putExtra("data", data);
        final CouponDetail d = AppHost.follow(intent);
        final WebView desc = d.findViewById(R.id.detail_desc_more);
        AppHost.await(() -> shadowOf(desc).getLastLoadDataWithBaseURL().data.equals(d.getString(R.string.default_coupon_desc)));
        assertEquals(d.getString(R.string.needprint_tip), text(d, R.id.coupon_detail_print_tip));
    }

    @Test
    public void favouriteOnAndOff() throws Exception {
        CouponDetail d = detail("川味小馆八折优惠");
        Button favor = d.findViewById(R.id.btn_detail_putinpocket);
        HashMap<String, String> key = new HashMap<String, String>();
        key.put("cid", "coupon2_1");
        favor.performClick();
        assertEquals(d.getString(R.string.add_favor_sucess), ShadowToast.getTextOfLatestToast());
        assertEquals("取消收藏", favor.getText().toString());
        assertTrue(CouponFavorService.getService(d).exists(key));
        favor.performClick();
        assertEquals(d.getString(R.string.del_favor_sucess), ShadowToast.getTextOfLatestToast());
        assertEquals("添加收藏", favor.getText().toString());
        assertFalse(CouponFavorService.getService(d).exists(key));
    }

    @Test
    public void callDialsOneNumberOffersSeveralAndSaysWhenThereIsNone() throws Exception {
        // One number dials at once with ACTION_DIAL, two numbers offer a two-item choice, and no
        // number gives a toast and starts nothing.
        CouponDetail one = detail("川味小馆八折优惠");
        one.findViewById(R.id.btn_detail_call).performClick();
        Intent dial = shadowOf(one).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-65120000", dial.getDataString());

        CouponDetail two = detail("川味小馆二店");
        two.findViewById(R.id.btn_detail_call).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(choice).getItems().length);
        shadowOf(choice).clickOnItem(1);
        assertEquals("tel:010-88880000", shadowOf(two).getNextStartedActivity().getDataString());

        CouponDetail none = detail("中国银行信用卡积分兑换");
        none.findViewById(R.id.btn_detail_call).performClick();
        assertEquals(none.getString(R.string.notelinfo_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void withoutItsCouponTheDetailSaysSoAndCloses() {
        CouponDetail d = Robolectric.buildActivity(CouponDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), CouponDetail.class)).setup().get();
        assertTrue(d.isFinishing());
        assertEquals(d.getString(R.string.data_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMapAndSharingBySmsAndMail() throws Exception {
        CouponDetail d = detail("川味小馆八折优惠");
        d.findViewById(R.id.btn_detail_viewmap).performClick();
        Intent map = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent carries the coupon's latitude and longitude with six decimals.
        assertEquals("http://ditu.google.cn/maps?f=q&q=(39.915000,116.415000)", map.getDataString());

        // Item 0 of the share menu starts an SMS whose body ends with the coupon web address from
        // resources followed by "1".
        Intent sms = share(d, 0);
        assertEquals("smsto:", sms.getDataString());
        assertEquals("[示例优惠券]川味小馆凭短信享八折优惠 详情：" + d.getString(R.string.coupon_web_url) + "1",
                sms.getStringExtra("sms_body"));

        // Item 2 starts a chooser; the mail intent is wrapped inside it as EXTRA_INTENT.
        Intent mail = share(d, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("[示例优惠券]川味小馆八折优惠", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void weiboSharingSignsInPostsAndReturnsToTheDetail() throws Exception {
        CouponDetail d = detail("川味小馆八折优惠");
        // Item 1 starts the Weibo sign-in as a VIEW intent, with from=zalnelix in its query.
        Intent signIn = share(d, 1);
        assertEquals(Intent.ACTION_VIEW, signIn.getAction());
        assertEquals("zalnelix", signIn.getData().getQueryParameter("from"));
        // the sign-in page approves at once and leads to the app's callback
        Intent callback = new Intent(signIn).setComponent(
                d.getPackageManager().resolveActivity(signIn, 0).activityInfo.getComponentName());
        assertEquals(WeiboShare.class.getName(), callback.getComponent().getClassName());
        final WeiboShare share = AppHost.follow(callback);
        EditText content = share.findViewById(R.id.weibo_content);
        // The post text is prefilled with a hashtag and the coupon's share text.
        assertTrue(content.getText().toString().startsWith("#示例优惠券#川味小馆凭短信享八折优惠"));

        share.findViewById(R.id.weibo_login_submit).performClick();
        // Posting runs in the background; the share screen finishes once it is done.
        AppHost.await(() -> share.isFinishing());
        assertEquals(share.getString(R.string.weiboshare_success_tip), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(share).getNextStartedActivity();
        assertEquals(CouponDetail.class.getName(), back.getComponent().getClassName());
        // Returning uses REORDER_TO_FRONT and passes the coupon data back, so the existing detail
        // comes forward instead of a new one being created.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertNotNull(back.getSerializableExtra("data"));
    }

    @Test
    public void aCallbackTheSignInDidNotIssueIsRefused() throws Exception {
        CouponDetail d = detail("川味小馆八折优惠");
        Intent signIn = share(d, 1);
        // Only the oauth_verifier value is replaced, so this callback carries a verifier the
        // sign-in never issued.
        String forged = signIn.getDataString().replaceAll("oauth_verifier=[^&]*", "oauth_verifier=forged");
        Intent callback = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(forged))
                .setClass(d, WeiboShare.class);
        WeiboShare share = AppHost.follow(callback);
        // WeiboShare refuses the forged verifier, shows the failure tip and finishes.
        assertTrue(share.isFinishing());
        assertEquals(share.getString(R.string.weiboshare_fail_tip), ShadowToast.getTextOfLatestToast());
    }

    /** Picks a share_menu item and returns what it starts. */
    private static Intent share(CouponDetail d, int item) {
        d.findViewById(R.id.btn_detail_shareb).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(d).getNextStartedActivity();
    }

    /**
     * Reads a private field by name from the object's own class, ignoring access rules.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
