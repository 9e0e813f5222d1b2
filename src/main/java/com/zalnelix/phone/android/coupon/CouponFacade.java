/*
 * Builds query URLs for a coupon search service, fetches them through HttpUtils, and turns the
 * JSON replies into CouponInfo arrays or name-to-count maps. One shared instance reads the base
 * URL from resources once. Each query copies that URL, appends filter, field, paging and sort
 * parameters, sends it, and maps response.docs onto CouponInfo with Gson. Facet replies come back
 * as flat arrays of name and count, which are unpacked into a CouponInfoAndFacets result or into a
 * CouponTypesAndDists the caller supplies. An empty reply or a missing JSON key is logged where it
 * is parsed, and gives a null result or leaves a map unfilled.
 */
package com.zalnelix.phone.android.coupon;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnelix.phone.android.coupon.bean.CouponInfo;
import com.zalnelix.phone.android.coupon.bean.CouponInfoAndFacets;
import com.zalnelix.phone.android.coupon.bean.CouponTypesAndDists;
import com.zalnelix.phone.android.coupon.util.DistanceUtils;
import com.zalnelix.phone.android.coupon.util.HttpUtils;
import com.zalnelix.phone.android.coupon.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券检索功能的门面类，定义对外 API.
 * 说明：
 *      1. 此类使用了 Singleton 模式来实现，如需获取对象，调用 getFacade方法.
 *      2. 此类的部分对外 API：
 *          {@link #getFacade(Context)}：获取此类的实例
 *          {@link #queryLatestCoupons(String, int)}：获取最新的优惠券列表
 *          {@link #queryHotCoupons(String, int)}：获取最热的优惠券列表
 *          {@link #queryAroundCoupons(String, double, double, double, String, int)}：获取附近的优惠券列表
 */
public class CouponFacade {
    public static final String TAG = "CouponFacade";
    
    /**
     * The single shared instance, created lazily by getFacade; it stays null until the first call.
     */
    private static CouponFacade facade = null;
    private Context context = null;
    /**
     * Read from resources once in the constructor; every query method appends to a fresh
     * StringBuffer copy, so this stored value is never changed.
     */
    private String baseurl = null;
    
    private CouponFacade(Context context) {
        this.context = context;
        this.baseurl = this.context.getString(R.string.coupon_query);
    }
    
    /**
     * Builds the instance on the first call only; the Context given then is kept for all later
     * resource lookups, and Contexts passed on later calls are ignored.
     */
    public static CouponFacade getFacade(Context context) {
        if (facade == null)
            facade = new CouponFacade(context);
        
        return facade;
    }
    
    /**
     * Throws so that the single instance cannot be duplicated by cloning.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    /** 获取城市最新发布的优惠券列表 */
    public CouponInfo[] queryLatestCoupons(String city, int start) {
        // The parameters ask for JSON without the response header and match all documents; the
        // filter query below does the real narrowing.
        StringBuffer url = new StringBuffer(this.baseurl);
        url.append("&wt=json");
        url.append("&omitHeader=true");  // 省略返回的header信息
        url.append("&q=*:*");
        try {
            // Keeps active coupon2 documents in the given city and drops any that have a
            // coupon2_brand value, because the range [* TO *] matches any value. UTF-8 is a
            // charset every Java platform must support, so the empty catch is not reached in
            // practice.
            url.append("&fq=type:coupon2;state:1;-coupon2_brand:[*%20TO%20*];city:" + URLEncoder.encode(city, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        url.append("&fl=id,name,coupon2_type_name,image,default_list_image,start_time,end_time,views,quantity,indexid,shop_name,address,contact,district,store_buss_dist,coupon2_mobiletext,status,longitude,latitude,coords");
        url.append("&start=" + start);
        // start is an offset into the result list and PAGESIZE is the page length, so page n
        // (counting from 0) needs start = n × PAGESIZE.
        url.append("&rows=" + Constants.PAGESIZE);
        // Newest first, by start_time descending.
        url.append("&sort=start_time%20desc");
        
        String response = HttpUtils.getStringFromUrl(url.toString());
        Log.i(TAG, "queryLatestCoupons.query=" + url);
        Log.i(TAG, "response=" + response);
        
        CouponInfo[] msgs = null;
        // An empty or invalid reply gives null rather than an empty array, so callers must check
        // for null.
        if (!StringUtil.valid(response, true)) {
            return msgs;
        }
        
        String content = null;
        try {
            JSONObject jobj = new JSONObject(response);
            // Only response.docs is kept, turned back into a JSON string for Gson; a missing key
            // throws JSONException, which is logged below and leaves content null.
            content = jobj.getJSONObject("response").getJSONArray("docs").toString();
        } catch (JSONException e) {
            Log.e(TAG, "解析返回的优惠券数据出错", e);
        }
        
        if (content == null)
            return msgs;
        
        Gson gson = new Gson();
        // Gson fills CouponInfo members by matching field names, and ignores document fields that
        // have no matching member.
        msgs = gson.fromJson(content, CouponInfo[].class);
        
        return msgs;
    }
    
    /** 获取城市最热的优惠券列表（按数量递减排序） */
    public CouponInfo[] queryHotCoupons(String city, int start) {
        StringBuffer url = new StringBuffer(this.baseurl);
        url.append("&wt=json");
        url.append("&omitHeader=true");  // 省略返回的header信息
        url.append("&q=*:*");
        try {
            url.append("&fq=type:coupon2;state:1;-coupon2_brand:[*%20TO%20*];city:" + URLEncoder.encode(city, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        url.append("&fl=id,name,coupon2_type_name,image,default_list_image,start_time,end_time,views,quantity,indexid,shop_name,address,contact,district,store_buss_dist,coupon2_mobiletext,status,longitude,latitude,coords");
        url.append("&start=" + start);
        url.append("&rows=" + Constants.PAGESIZE);
        // Apart from this sort, highest quantity first, the query is the same as in
        // queryLatestCoupons.
        url.append("&sort=quantity%20desc");
        
        String response = HttpUtils.getStringFromUrl(url.toString());
        Log.i(TAG, "queryHotCoupons.query=" + url);
        Log.i(TAG, "response=" + response);
        
        CouponInfo[] msgs = null;
        if (!StringUtil.valid(response, true)) {
            return msgs;
        }
        
        String content = null;
        try {
            JSONObject jobj = new JSONObject(response);
            content = jobj.getJSONObject("response").getJSONArray("docs").toString();
        } catch (JSONException e) {
            Log.e(TAG, "解析返回的优惠券数据出错", e);
        }
        
        if (content == null)
            return msgs;
        
        Gson gson = new Gson();
        msgs = gson.fromJson(content, CouponInfo[].class);
        
        return msgs;
    }
    
    /**
     * 获取城市附近的优惠券信息，目前为 10 条数据.
     * @param city 城市名称
     * @param latitude 纬度
     * @param longitude 经度
     * @param distance 距离，单位 KM
     * @param couponType 优惠券类别
     * @param start 开始结点（显示第一条优惠券的下标，起始值为 0）
     */
    public CouponInfoAndFacets queryAroundCoupons(String city, double latitude, double longitude, 
            double distance, String couponType, int start) {
        // Unlike the latest and hot lists, this filter does not exclude coupons that have a brand.
        StringBuffer url = new StringBuffer(baseurl);
        url.append("&wt=json");
        url.append("&omitHeader=true");  // 省略返回的header信息
        url.append("&q=*:*");
        String left = null, right = null;
        try {
            url.append("&fq=type:coupon2;state:1;city:" + URLEncoder.encode(city, "UTF-8"));
            
            // Braces become %7B and %7D because they wrap the local parameters placed inside URL
            // values.
            left = URLEncoder.encode("{", "UTF-8");
            right = URLEncoder.encode("}", "UTF-8");
            // No type clause is added when couponType is empty or the all-types label, so every
            // type in range is returned. When a clause is added, it is tagged a so that the facet
            // request can exclude it.
            if (StringUtil.valid(couponType, true) && !"全部优惠券".equals(couponType)) {
                couponType = ";" + left + "!tag=a" + right + "coupon2_type_name:" + URLEncoder.encode(couponType, "UTF-8");
                url.append(couponType);
            }
            
            // 添加geofilt函数，获取距离
            String geofilt = ";" + left + "!geofilt%20sfield=coords%20pt=" + latitude + "," + longitude + "%20d=" + distance + right;
            url.append(geofilt);
        } catch (UnsupportedEncodingException e) {
        }
        url.append("&fl=id,name,coupon2_type_name,image,default_list_image,start_time,end_time,views,quantity,indexid,shop_name,address,contact,district,store_buss_dist,coupon2_mobiletext,status,longitude,latitude,coords");
        url.append("&start=" + start);
        url.append("&rows=" + Constants.PAGESIZE);
        // llhsin receives DistanceUtils.RADIUS, the point and each document's coords; ascending
        // order puts the smallest value first.
        url.append("&sort=llhsin(" + DistanceUtils.RADIUS + "," + latitude + "," + longitude + ",coords)%20asc");
        
        // Asks for up to 20 coupon2_type_name counts of at least 1. Because !ex=a leaves out the
        // tagged type clause while counting, the counts cover every type near the point, not only
        // the chosen one.
        url.append("&facet=true&facet.field="+left+"!ex=a"+right+"coupon2_type_name&facet.limit=20&facet.mincount=1");
        
        String response = HttpUtils.getStringFromUrl(url.toString());
        Log.i(TAG, "queryAroundCoupons.query=" + url);
        Log.i(TAG, "response=" + response);
        
        CouponInfoAndFacets infoAndFacets = null;
        if (!StringUtil.valid(response, true)) {
            return infoAndFacets;
        }
        
        String content = null;
        JSONArray ary = null;
        
        try {
            JSONObject obj = new JSONObject(response);
            content = obj.getJSONObject("response").getJSONArray("docs").toString();
            // Runs in the same try block as the docs read. If docs is missing, this line never
            // runs. If only facet_counts is missing, content is set and ary stays null, so coupons
            // are returned without facets.
            ary = obj.getJSONObject("facet_counts").getJSONObject("facet_fields").getJSONArray("coupon2_type_name");
        } catch (JSONException e) {
            Log.e(TAG, "解析返回的优惠券数据出错", e);
        }
        
        if (content == null)
            return infoAndFacets;
        
        Gson gson = new Gson();
        CouponInfo[] infos = gson.fromJson(content, CouponInfo[].class);
        
        // A result object is created only after docs have parsed; its facets map is filled below.
        infoAndFacets = new CouponInfoAndFacets();
        infoAndFacets.coupons = infos;
        
        if (ary == null)
            return infoAndFacets;
        
        // Facet fields are a flat array of name and count pairs, so element 2i is a name and
        // element 2i+1 is its count. For example, ["A",5,"B",3] has length 4, runs two passes and
        // yields A=5 and B=3. If the length is odd, integer division drops the last lone name.
        for (int i=0; i<ary.length()/2; i++) {
            String key = null;
            try {
                // A pair that cannot be read as a string and an int is skipped silently, and the
                // remaining pairs are still added.
                key = ary.getString(i*2);
                
                int value = ary.getInt(i*2 + 1);
                
                infoAndFacets.facets.put(key, value);
            } catch (JSONException e) {
            }
        }
        
        return infoAndFacets;
    }
    
    /**
     * 获取每种优惠券、商圈、银行 的数量为非 0 的值，包括名称及数量.
     */
    public void queryDistsAndTypes(String city, CouponTypesAndDists tads) {
        // Sends four separate requests in this order, and each fills its own map in tads. A
        // request that fails leaves only its own map untouched. Entries are added without clearing
        // the map first, so a repeated name overwrites the earlier count.
        queryTypes(city, tads);
        queryBrands(city, tads);
        queryDists(city, tads);
        queryBanks(city, tads);
    }
    
    /** 查询每种优惠券类别及相应的优惠券数量（结果只包含数量非 0 的值） */
    protected void queryTypes(String city, CouponTypesAndDists tads) {
        StringBuffer url = new StringBuffer(this.baseurl);
        url.append("&wt=json");
        url.append("&omitHeader=true");  // 省略返回的header信息
        url.append("&q=*:*");
        try {
            // Counts only active coupon2 documents in the city whose coupon2_type is 1.
            url.append("&fq=type:coupon2;state:1;%7B!tag=a%7Dcoupon2_type:1;city:" + URLEncoder.encode(city, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        url.append("&rows=0");  // 结果值不需要返回实际值，只需优惠券类别及相应的数量值
        // mincount=1 leaves out names with no matches, and limit=100 caps how many names come
        // back.
        url.append("&facet=true&facet.field=coupon2_type_name&facet.limit=100&facet.mincount=1");
        
        String response = HttpUtils.getStringFromUrl(url.toString());
        Log.i(TAG, "queryDistsAndTypes.query=" + url);
        Log.i(TAG, "response=" + response);
        
        if (!StringUtil.valid(response, true)) {
            return;
        }
        
        JSONArray ary = null;
        try {
            JSONObject obj = new JSONObject(response);
            ary = obj.getJSONObject("facet_counts").getJSONObject("facet_fields").getJSONArray("coupon2_type_name");
        } catch (JSONException e) {
            Log.e(TAG, "解析返回的优惠券数据出错", e);
        }
        
        if (ary == null)
            return;
        
        // Uses the same pair walk as queryAroundCoupons, here storing into tads.types.
        for (int i=0; i<ary.length()/2; i++) {
            String key = null;
            try {
                key = ary.getString(i*2);
                
                int value = ary.getInt(i*2 + 1);
                
                tads.types.put(key, value);
            } catch (JSONException e) {
            }
        }
    }
    
    /** 查询每种优惠券品牌类别及相应的优惠券数量（结果只包含数量非 0 的值） */
    protected void queryBrands(String city, CouponTypesAndDists tads) {
        StringBuffer url = new StringBuffer(this.baseurl);
        url.append("&wt=json");
        url.append("&omitHeader=true");  // 省略返回的header信息
        url.append("&q=*:*");
        try {
            // Brand counts cover coupon2_type 2 and leave out one named brand.
            url.append("&fq=type:coupon2;state:1;%7B!tag=a%7Dcoupon2_type:2;-coupon2_brand:肯德基;city:" + URLEncoder.encode(city, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        url.append("&rows=0");  // 结果值不需要返回实际值，只需优惠券类别及相应的数量值
        url.append("&facet=true&facet.field=coupon2_brand&facet.limit=100&facet.mincount=1");
        
        String response = HttpUtils.getStringFromUrl(url.toString());
        Log.i(TAG, "queryDistsAndTypes.query=" + url);
        Log.i(TAG, "response=" + response);
        
        if (!StringUtil.valid(response, true)) {
            return;
        }
        
        JSONArray ary = null;
        try {
            JSONObject obj = new JSONObject(response);
            ary = obj.getJSONObject("facet_counts").getJSONObject("facet_fields").getJSONArray("coupon2_brand");
        } catch (JSONException e) {
            Log.e(TAG, "解析返回的优惠券数据出错", e);
        }
        
        if (ary == null)
            return;
        
        for (int i=0; i<ary.length()/2; i++) {
            String key = null;
            try {
                key = ary.getString(i*2);
                
                int value = ary.getInt(i*2 + 1);
                
                tads.brands.put(key, value);
            } catch (JSONException e) {
            }
        }
    }
    
    /** 查询每种商圈及相应的优惠券数量（结果只包含数量非 0 的值） */
    protected void queryDists(String city, CouponTypesAndDists tads) {
        StringBuffer url = new StringBuffer(this.baseurl);
        url.append("&wt=json");
        url.append("&omitHeader=true");  // 省略返回的header信息
        url.append("&q=*:*");
        try {
            // Has no type or brand clause, so business-district counts cover every active coupon
            // in the city.
            url.append("&fq=type:coupon2;state:1;city:" + URLEncoder.encode(city, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        url.append("&rows=0");  // 结果值不需要返回实际值，只需优惠券类别及相应的数量值
        url.append("&facet=true&facet.field=store_buss_dist&facet.limit=100&facet.mincount=1");
        
        String response = HttpUtils.getStringFromUrl(url.toString());
        Log.i(TAG, "queryDistsAndTypes.query=" + url);
        Log.i(TAG, "response=" + response);
        
        if (!StringUtil.valid(response, true)) {
            return;
        }
        
        JSONArray ary = null;
        try {
            JSONObject obj = new JSONObject(response);
            ary = obj.getJSONObject("facet_counts").getJSONObject("facet_fields").getJSONArray("store_buss_dist");
        } catch (JSONException e) {
            Log.e(TAG, "解析返回的优惠券数据出错", e);
        }
        
        if (ary == null)
            return;
        
        for (int i=0; i<ary.length()/2; i++) {
            String key = null;
            try {
                key = ary.getString(i*2);
                
                int value = ary.getInt(i*2 + 1);
                
                tads.dists.put(key, value);
            } catch (JSONException e) {
            }
        }
    }
    
    /** 查询每种优惠券银行类别及相应的优惠券数量（结果只包含数量非 0 的值） */
    protected void queryBanks(String city, CouponTypesAndDists tads) {
        StringBuffer url = new StringBuffer(this.baseurl);
        url.append("&wt=json");
        url.append("&omitHeader=true");  // 省略返回的header信息
        url.append("&q=*:*");
        try {
            // Facets the same coupon2_brand field as queryBrands, but for coupon2_type 3, and
            // stores the result in tads.banks, so the two brand maps come from different requests.
            url.append("&fq=type:coupon2;state:1;coupon2_type:3;city:" + URLEncoder.encode(city, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        url.append("&rows=0");  // 结果值不需要返回实际值，只需优惠券类别及相应的数量值
        url.append("&facet=true&facet.field=coupon2_brand&facet.limit=100&facet.mincount=1");
        
        String response = HttpUtils.getStringFromUrl(url.toString());
        Log.i(TAG, "queryDistsAndTypes.query=" + url);
        Log.i(TAG, "response=" + response);
        
        if (!StringUtil.valid(response, true)) {
            return;
        }
        
        JSONArray ary = null;
        try {
            JSONObject obj = new JSONObject(response);
            ary = obj.getJSONObject("facet_counts").getJSONObject("facet_fields").getJSONArray("coupon2_brand");
        } catch (JSONException e) {
            Log.e(TAG, "解析返回的优惠券数据出错", e);
        }
        
        if (ary == null)
            return;
        
        for (int i=0; i<ary.length()/2; i++) {
            String key = null;
            try {
                key = ary.getString(i*2);
                
                int value = ary.getInt(i*2 + 1);
                
                tads.banks.put(key, value);
            } catch (JSONException e) {
            }
        }
    }
    
    /**
     * 根据关键字查询优惠券.
     * @param city 城市
     * @param start 起始位置
     * @param keyword 关键字
     * @param typename 优惠券类别名称
     * @param typeIndex 优惠券类型
     */
    public CouponInfo[] queryCoupons(String city, int start, String keyword, String typename, int typeIndex) {
        StringBuffer url = new StringBuffer(this.baseurl);
        // Uses the dismax parser. The keyword is matched against name, coupon2_type_name,
        // shop_name and store_type with boosts 10, 8, 5 and the default. mm=50% requires about
        // half of the query terms to match, and q.alt=*:* supplies a match-all query when q is
        // empty.
        url.append("&omitHeader=true&wt=json&echoParams=none&indent=off&defType=dismax&q.alt=*:*&dismax.method=ikpy&qf=name%5E10%20coupon2_type_name%5E8%20shop_name%5E5%20store_type&mm=50%25");
        try {
            url.append("&q=" + URLEncoder.encode(StringUtil.escapeNull(keyword), "UTF-8"));
            url.append("&fq=type:coupon2;state:1;city:" + URLEncoder.encode(city, "UTF-8"));
            
            // typename narrows the results by one field chosen from typeIndex: 3 selects
            // coupon2_type_name, 1 or 2 select coupon2_brand, and any other value selects
            // store_buss_dist.
            if (StringUtil.valid(typename, true)) {
                String field = "store_buss_dist";
                if (typeIndex == 3) {
                    field = "coupon2_type_name";
                } else if (typeIndex == 1 || typeIndex == 2) {
                    field = "coupon2_brand";
                }
                url.append(";" + field + ":" + URLEncoder.encode(typename, "UTF-8"));
                // Brand lookups keep branded coupons, while every other choice also drops
                // documents that have any brand. For example, typeIndex 0 with typename X appends
                // ;store_buss_dist:X;-coupon2_brand:[*%20TO%20*].
                if (typeIndex != 1 && typeIndex != 2) {
                    url.append(";-coupon2_brand:[*%20TO%20*]");
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        url.append("&fl=id,name,coupon2_type_name,image,default_list_image,start_time,end_time,views,quantity,indexid,shop_name,address,contact,district,store_buss_dist,coupon2_mobiletext,status,longitude,latitude,coords");
        url.append("&start=" + start);
        url.append("&rows=" + Constants.PAGESIZE);
        // Adds 0.6 × quantity + 0.4 × views to the relevance score, so quantity 100 and views 50
        // add 60 + 20 = 80. There is no sort parameter, so results follow this boosted score.
        url.append("&bf=sum(product(quantity,0.6),product(views,0.4))");
        
        Log.i(TAG, "queryCoupons.query=" + url);
        
        String response = HttpUtils.getStringFromUrl(url.toString());
        Log.i(TAG, "response=" + response);
        
        CouponInfo[] msgs = null;
        if (!StringUtil.valid(response, true)) {
            return msgs;
        }
        
        String content = null;
        try {
            JSONObject jobj = new JSONObject(response);
            content = jobj.getJSONObject("response").getJSONArray("docs").toString();
        } catch (JSONException e) {
            Log.e(TAG, "解析返回的优惠券数据出错", e);
        }
        
        if (content == null)
            return msgs;
        
        Gson gson = new Gson();
        msgs = gson.fromJson(content, CouponInfo[].class);
        
        return msgs;
    }
    
    /** 获取首页欢迎优惠券数据 */
    public CouponInfo[] queryWelcomeCoupons(String city) {
        // Fetches the ids with a separate request first. The main query has no city filter, so the
        // city affects the result only through these ids.
        String[] ids = getWelcomeCouponIds(city);
        
        StringBuffer url = new StringBuffer(this.baseurl);
        url.append("&wt=json");
        url.append("&omitHeader=true");  // 省略返回的header信息
        url.append("&q=*:*");
        url.append("&fl=id,name,coupon2_type_name,image,default_list_image,start_time,end_time,views,quantity,indexid,shop_name,address,contact,district,store_buss_dist,coupon2_mobiletext,status,longitude,latitude,coords");
        url.append("&start=" + 0);
        // Returns at most four coupons, starting at offset 0.
        url.append("&rows=" + 4);
        
        // With no ids, the ids parameter is left off and the query returns the first four of all
        // documents. For example, ids {"7","9"} give &ids=7,9, with commas only between items.
        if (ids != null && ids.length > 0) {
            url.append("&ids=");
            for (int i=0; i<ids.length ; i++) {
                String id = ids[i];
                url.append(id);
                if (i != ids.length-1)
                    url.append(",");
            }
        }
        
        String response = HttpUtils.getStringFromUrl(url.toString());
        Log.i(TAG, "queryLatestCoupons.query=" + url);
        Log.i(TAG, "response=" + response);
        
        CouponInfo[] msgs = null;
        if (!StringUtil.valid(response, true)) {
            return msgs;
        }
        
        String content = null;
        try {
            JSONObject jobj = new JSONObject(response);
            content = jobj.getJSONObject("response").getJSONArray("docs").toString();
        } catch (JSONException e) {
            Log.e(TAG, "解析返回的优惠券数据出错", e);
        }
        
        if (content == null)
            return msgs;
        
        Gson gson = new Gson();
        msgs = gson.fromJson(content, CouponInfo[].class);
        
        return msgs;
    }
    
    /** 获取首页欢迎优惠券的id */
    private String[] getWelcomeCouponIds(String city) {
        // The coupon_hot resource is used as a MessageFormat pattern, and its {0} placeholder
        // receives the URL-encoded city.
        String url = context.getString(R.string.coupon_hot);
        try {
            url = MessageFormat.format(url, URLEncoder.encode(city, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        
        String response = HttpUtils.getStringFromUrl(url);
        Log.i(TAG, "getWelcomeCouponIds.query=" + url);
        Log.i(TAG, "response=" + response);
        
        String[] ids = null;
        // A null return leads queryWelcomeCoupons to treat the call like zero ids and omit the ids
        // parameter.
        if (!StringUtil.valid(response, true)) {
            return ids;
        }
        
        Gson gson = new Gson();
        // A response that is not a JSON array of strings gives no ids, as an empty one does.
        try {
            ids = gson.fromJson(response, String[].class);
        } catch (JsonParseException e) {
            Log.e(TAG, "解析欢迎优惠券id出错", e);
        }
        
        return ids;
    }
}
