package com.zalnelix.phone.android.coupon.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Limits the size of a LinkedHashMap: once it grows larger than a
 * certain size, will drop old elements.
 */
public class Cache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 452655735323066106L;

    private int limit=256;
    
    public Cache(int size) {
        limit = size;
    }
    
    public Cache(){
        this(256);
    }
    
    /**
     * Evicts the eldest insertion once size reaches limit, so at most limit-1 entries remain (255
     * by default). Reads do not refresh order.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() >= limit;
    }

}
