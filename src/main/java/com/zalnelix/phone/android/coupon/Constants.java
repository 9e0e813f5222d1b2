package com.zalnelix.phone.android.coupon;

/**
 *
 * The global constants.
 *
 */
public interface Constants {
    /**
     * encoding
     */
    public static final String ENCODING = "UTF-8";
    
    /**
     *  The distance can be thought to change in meters.
     */
    public static final float LOCATION_DISTANCE_CHANGED = 10;
    
    /**
     *  The location update interval in milliseconds.
     */
    public static final int LOCATION_INTERVAL = 3000;
    
    /**
     *  The timeout for Location service in milliseconds. 5 min.
     */
    public static final int LOCATION_TIMEOUT = 1000 * 60 * 5;
    
    /**
     *  The scale of degree*scale = coordinate
     */
    public static final int SCALE = 1000000;
    
    /**
     * city name
     */
    public static final String CITY = "北京";
    
    /**
     * result request url jump to this when not exsit type.
     */
    static final String NORESULT = "noresult";
    
    /**
     * json key for status code if exists 
     */
    static final String ERROR = "ERROR";

    /**
     * json key for status code if exists 
     */
    static final String OK = "OK";
    

    /**
     * threshold for max image width
     */
    public static final int IMAGE_LIMITED_WIDTH = 800;
    
    /**
     * threshold for max image height
     */
    public static final int IMAGE_LIMITED_HEIGHT = 600;
    

    /**
     * onTouchEvent判断最小滑动距离
     */
    static final int SWIPE_MIN_DISTANCE = 120;   
    /**
     * These swipe thresholds sit alongside SWIPE_MIN_DISTANCE as plain ints. Classes implementing
     * Constants, such as CityInfoList, read them unqualified.
     */
    static final int SWIPE_MAX_OFF_PATH = 250;   
    static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    /**
     * 缺省的每页显示的信息数条数
     */
    static final int PAGESIZE = 10;
}
