/*
 * Checks that the keyword history for one category key lists its terms by how often each was
 * added, most frequent first.
 */
package com.zalnelix.phone.android.coupon;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeywordServiceTest {

    @Test
    public void searchedTwiceComesBeforeSearchedOnce() {
        KeywordService service = KeywordService.getService(RuntimeEnvironment.getApplication());
        service.addKeyword("0", "火锅");
        service.addKeyword("0", "咖啡");
        service.addKeyword("0", "咖啡");
        // The second term was added twice and the first only once, so the second term leads even
        // though it was added later.
        assertArrayEquals(new String[] {"咖啡", "火锅"}, service.getHistoryKeywords("0"));
    }
}
