/*
 * Exercises the search results screen for category searches, keyword searches, searches typed
 * inside the screen, and paging through the footer. results opens SearchResult with the given
 * extras and waits until the footer's root view reports loaded, so every test starts after the
 * first page has arrived. category supplies the type and group extras for it. Assertions read
 * searchResult, the rows behind the list, and compare titles as sets because row order is not
 * checked.
 */
package com.zalnelix.phone.android.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.zalnelix.phone.android.coupon.host.AppHost;
import com.zalnelix.phone.android.coupon.host.HomeCase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchResultTest extends HomeCase {

    /** SearchResult opened as Home opens it, with the first page loaded. */
    static SearchResult results(Intent extras) throws Exception {
        // The Intent constructor copies the caller's extras and the copy is pointed at
        // SearchResult, so the passed intent is left untouched.
        Intent intent = new Intent(extras).setClass(RuntimeEnvironment.getApplication(), SearchResult.class);
        final SearchResult s = Robolectric.buildActivity(SearchResult.class, intent).setup().get();
        AppHost.await(() -> AppHost.loaded(s.footer.getRootView()));
        return s;
    }

    static SearchResult category(String name, int group) throws Exception {
        // Puts the category name in type and its kind in group, the pair SearchResult reads from
        // the intent.
        return results(new Intent().putExtra("type", name).putExtra("group", group));
    }

    @Test
    public void eachKindOfCategorySelectsItsCoupons() throws Exception {
        SearchResult district = category("王府井", 0);
        // Every row of this group-0 category must have an address beginning with that district,
        // and no title may start with the prefix the loop rejects.
        assertTrue(district.searchResult.size() > 0);
        for (HashMap<String, String> row : district.searchResult) {
            assertTrue(row.get("caddress"), row.get("caddress").startsWith("生活圈：王府井"));
            assertTrue(row.get("ctitle"), !row.get("ctitle").startsWith("肯德基"));
        }
        // For groups 1 to 3 the exact set of titles is compared, ignoring order.
        assertEquals(titles("麦当劳超值午餐"), titles(category("麦当劳", 1)));
        assertEquals(titles("招商银行信用卡刷卡九折", "招商银行信用卡餐饮满减"), titles(category("招商银行", 2)));
        assertEquals(titles("活力健身会员双倍积分", "活力健身八折优惠"), titles(category("健身美容", 3)));
    }

    @Test
    public void theSearchBoxInsideTheResultsNarrowsThemAndIsRemembered() throws Exception {
        SearchResult s = category("餐饮美食", 3);
        // Category results show the in-screen search bar; the keyword search further down hides
        // it.
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_result_layout).getVisibility());
        assertEquals(2, s.searchResult.size());
        // a row view recycled onto a row whose picture is cached answers for that row
        ListView list = (ListView) s.findViewById(R.id.coupon_search_list);
        // Same recycling check as the history list: row 0's cid goes in imageLoaded, and a view
        // built for row 1 is reused for row 0, so its image tag must be row 0's cid.
        s.imageLoaded.put(s.searchResult.get(0).get("cid"), null);
        View row = s.couponsAdapter.getView(1, null, list);
        s.couponsAdapter.getView(0, row, list);
        assertEquals(s.searchResult.get(0).get("cid"), row.findViewById(R.id.coupon_image).getTag());

        ((AutoCompleteTextView) s.findViewById(R.id.search_result_text)).setText("二店");
        s.findViewById(R.id.search_result_btn).performClick();
        final SearchResult r = s;
        AppHost.await(() -> AppHost.loaded(r.footer.getRootView()) && r.searchResult.size() == 1);
        assertEquals("川味小馆二店", s.searchResult.get(0).get("cshopname"));
        assertEquals(Arrays.asList("二店"), Arrays.asList(KeywordService.getService(s).getHistoryKeywords("餐饮美食")));
    }

    @Test
    public void aSearchWhileTheLastOneLoadsShowsOnlyItsOwnRows() throws Exception {
        final SearchResult s = category("餐饮美食", 3);
        // The first click reloads the whole category, and the second click, with a term, is made
        // before that load has finished.
        s.findViewById(R.id.search_result_btn).performClick(); // the whole category again, under way
        ((AutoCompleteTextView) s.findViewById(R.id.search_result_text)).setText("二店");
        s.findViewById(R.id.search_result_btn).performClick();
        AppHost.await(() -> AppHost.loaded(s.footer.getRootView()) && s.searchResult.size() > 0);
        // settle(300) gives any late reply from the first search time to arrive; the count must
        // still be the filtered one row.
        AppHost.settle(300);
        assertEquals(1, s.searchResult.size());
    }

    @Test
    public void theFooterLoadsTheNextPage() throws Exception {
        // A keyword search with no category: page one has ten rows and the search bar is hidden.
        final SearchResult s = results(new Intent().putExtra("keyword", "服务"));
        assertEquals(View.GONE, s.findViewById(R.id.search_result_layout).getVisibility());
        assertEquals(10, s.searchResult.size());
        ListView list = (ListView) s.findViewById(R.id.coupon_search_list);
        // The footer sits at position 10, just after the ten rows, and clicking it must append
        // more rows.
        shadowOf(list).performItemClick(10);
        AppHost.await(() -> AppHost.loaded(s.footer.getRootView()) && s.searchResult.size() > 10);
        // Counting distinct cids checks that the appended page repeats none of the first page's
        // rows.
        HashSet<String> ids = new HashSet<String>();
        for (HashMap<String, String> row : s.searchResult) {
            ids.add(row.get("cid"));
        }
        assertEquals(s.searchResult.size(), ids.size());
    }

    /**
     * Wraps expected titles in a set so they can be compared regardless of order.
     */
    private static HashSet<String> titles(String... titles) {
        return new HashSet<String>(Arrays.asList(titles));
    }

    /**
     * Collects the ctitle of every loaded row into a set.
     */
    private static HashSet<String> titles(SearchResult s) {
        HashSet<String> set = new HashSet<String>();
        for (HashMap<String, String> row : s.searchResult) {
            set.add(row.get("ctitle"));
        }
        return set;
    }
}
