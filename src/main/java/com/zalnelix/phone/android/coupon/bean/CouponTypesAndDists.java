/*
 * Holds four insertion-ordered name-to-count maps (types, dists, brands and banks), each created
 * empty so callers can add to them without null checks.
 */
package com.zalnelix.phone.android.coupon.bean;

import java.util.LinkedHashMap;

public class CouponTypesAndDists {

    public LinkedHashMap<String, Integer> types = new LinkedHashMap<String, Integer>();
    
    public LinkedHashMap<String, Integer> dists = new LinkedHashMap<String, Integer>();
    
    public LinkedHashMap<String, Integer> brands = new LinkedHashMap<String, Integer>();
    
    public LinkedHashMap<String, Integer> banks = new LinkedHashMap<String, Integer>();
    
}
