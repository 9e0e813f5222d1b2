/*
 * Pairs a coupon array, null until assigned, with facet counts keyed by name in insertion order;
 * the facet map starts empty.
 */
package com.zalnelix.phone.android.coupon.bean;

import java.util.LinkedHashMap;

public class CouponInfoAndFacets {

    public CouponInfo[] coupons = null;

    public LinkedHashMap<String, Integer> facets = null;
    
    public CouponInfoAndFacets(){
        coupons = null;
        
        facets = new LinkedHashMap<String, Integer>();
    }
    
}
