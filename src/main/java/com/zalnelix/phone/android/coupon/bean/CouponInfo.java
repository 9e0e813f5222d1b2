/*
 * A plain field holder for one coupon. Welcome reads start_time and end_time as epoch seconds and
 * multiplies them by 1000 before formatting. The latitude and longitude are turned into text
 * there, and status starts at 0 unless it is set.
 */
package com.zalnelix.phone.android.coupon.bean;

public class CouponInfo {
    public String shop_name;
    public String coords;
    public String id;
    public String city;
    public String type;
    public String store_buss_dist;
    public int quantity;
    public String name;
    public int start_time;
    public int end_time;
    public String address;
    public String image;
    public String contact;
    public String indexid;
    public int views;
    public double latitude;
    public double longitude;
    public String district;
    public String default_list_image;
    public String bbdtek_distance;
    public String store_type2;
    public String store_type1;
    public String coupon2_type_name;
    public String coupon2_mobiletext;
    public int status = 0;
}
