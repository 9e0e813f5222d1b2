/*
 * Shows the coupon browsing history as a paged list with lazily loaded images. QueryTask asks
 * CouponHistoryService for PAGESIZE rows starting at the number already loaded, appends them and
 * refreshes the adapter. A footer row switches between "load more" and a progress display. Tapping
 * it, or scrolling to the end when auto-load is on, starts another query only while the progress
 * bar is hidden. Row images come from the shared cache keyed by cid; a missing image is requested
 * by broadcast, and DataReceiver, registered only between onResume and onPause, fills the matching
 * ImageView and the cache from the reply.
 */
package com.zalnelix.phone.android.coupon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelix.phone.android.coupon.util.Cache;
import com.zalnelix.phone.android.coupon.util.StringUtil;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 浏览历史Activity
 *
 */
public class ViewHistory extends BaseActivity implements Constants {
    public static final String ACTION = "com.zalnelix.phone.android.coupon.ViewHistory";
    public static final String TAG = "ViewHistory";

    /**
     * Registered in onResume and unregistered in onPause, so image replies that arrive while
     * paused are not handled.
     */
    DataReceiver dataReceiver = null;
    // 优惠券历史管理
    CouponHistoryService chs = null;
    // 视图
    SimpleAdapter couponsAdapter = null;
    // 浏览历史数据
    ArrayList<HashMap<String, String>> viewHistory = null;
    // 是否有更多优惠券记录可加载
    boolean hasMore = true;
    // 已经下载的图片
    Cache<String, Bitmap> imageLoaded = null;
    // 默认图片
    Bitmap defaultImage = null;
    // 加载中图片
    Bitmap loadingImage = null;
    // 返回按钮
    ImageButton btnBack = null;
    // ListView底部
    LinearLayout footer = null;

    private ListView listView = null;

    private TextView title = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_history);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dataReceiver = new DataReceiver();

        chs = CouponHistoryService.getService(this);
        imageLoaded = GlobalContext.getInstance().getImageCache();
        viewHistory = new ArrayList<HashMap<String, String>>();

        // Both placeholder bitmaps are decoded once here and reused for every row.
        defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_coupon_image);
        loadingImage = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_loading);

        btnBack = (ImageButton) findViewById(R.id.view_history_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle("浏览历史");
        // Each key fills the view id at the same position in the array below; "cid" and "curl" are
        // not shown as text but drive the image logic in getView.
        String[] fields = {"ctitle", "cdateline", "caddress", "ctel", "cviewinfo", "distance"};
        couponsAdapter = new SimpleAdapter(this, viewHistory, R.layout.coupon_info, fields, new int[] {
                R.id.coupon_title, R.id.coupon_dateline, R.id.coupon_address, R.id.coupon_tel, R.id.coupon_viewinfo,
                R.id.coupon_distance}) {
            public View getView(int position, View convertView, ViewGroup parent) {
                HashMap<String, String> data = (HashMap<String, String>) getItem(position);
                View view = super.getView(position, convertView, parent);
                ImageView iv = (ImageView) view.findViewById(R.id.coupon_image);
                // The preference is read on every bind, so changing it takes effect the next time
                // a row is drawn.
                boolean showListPic = PreferenceManager.getDefaultSharedPreferences(ViewHistory.this).getBoolean(
                        "setting_show_list_pic", true);
                if (!showListPic) {
                    if (iv != null)
                        iv.setVisibility(View.GONE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                    String tag = data.get("cid");
                    // A cid not yet in the cache shows the loading bitmap and sends a request;
                    // nothing tracks requests already sent, so a row that binds again before its
                    // reply arrives sends another one.
                    if (iv != null && !imageLoaded.containsKey(tag)) {
                        String curl = data.get("curl");
                        iv.setTag(data.get("cid")); // 设置TAG，更新时使用
                        iv.setImageBitmap(loadingImage);
                        sendImageLoadRequest(curl, tag);
                        Log.i(TAG, "sendImageLoadRequest:" + curl + " tag=" + tag + " title=" + data.get("ctitle"));
                    } else if (iv != null && imageLoaded.containsKey(tag)) {
                        iv.setTag(tag); // a recycled view answers for this row now
                        Bitmap image = imageLoaded.get(tag);
                        if (image != null)
                            iv.setImageBitmap(image);
                        else
                            iv.setImageBitmap(defaultImage);
                    }
                }
                return view;
            }
        };
        listView = (ListView) findViewById(R.id.view_history_list);
        // A zero cache colour hint is transparent, so the list background shows through while
        // scrolling.
        listView.setCacheColorHint(0);
        
        title = (TextView) findViewById(R.id.view_history_title);
        title.setText(getTitle());
        
        // The footer's three children are tagged so showLoading and hideLoading can find them with
        // findViewWithTag.
        footer = new LinearLayout(this);
        footer.setBackgroundResource(R.drawable.loadmore_selector);
        footer.setTag("footer");
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        footer.setGravity(Gravity.CENTER);
        TextView loadMore = new TextView(this);
        loadMore.setVisibility(View.VISIBLE);
        loadMore.setTag("loadmore");
        loadMore.setText("加载更多");
        loadMore.setGravity(Gravity.CENTER);
        loadMore.setTextColor(Color.BLACK);
        loadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        loadMore.setPadding(10, 20, 10, 20);
        TextView loading = new TextView(this);
        loading.setTag("loading");
        loading.setText(R.string.data_loading_tip);
        loading.setGravity(Gravity.CENTER);
        loading.setTextColor(Color.BLACK);
        loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        loading.setPadding(10, 20, 10, 20);
        final ProgressBar loadingBar = new ProgressBar(this);
        loadingBar.setTag("loadingbar");
        loadingBar.setLayoutParams(new AbsListView.LayoutParams(36, 36));
        footer.addView(loadingBar);
        footer.addView(loadMore);
        footer.addView(loading);
        // The footer is added with null data and is selectable, so a tap on it reaches onItemClick
        // with a null item.
        listView.addFooterView(footer, null, true);
        listView.setAdapter(couponsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> data = (HashMap<String, String>) parent.getItemAtPosition(position);
                // A null item can only be the footer; the progress bar is visible whenever a query
                // is running, which prevents a second concurrent query.
                if (data == null) {
                    // 点击最后一项，即加载更多按钮
                    if (loadingBar.getVisibility() != View.VISIBLE) {
                        new QueryTask().execute();
                    }
                } else {
                    MobclickAgent.onEvent(ViewHistory.this, "CouponView", data.get("ctitle"), 1);
                    Intent intent = new Intent(ViewHistory.this, CouponDetail.class);
                    // The whole row map travels as the "data" extra to CouponDetail.
                    intent.putExtra("data", data);
                    startActivity(intent);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean autoLoadMore = PreferenceManager.getDefaultSharedPreferences(ViewHistory.this).getBoolean(
                        "setting_auto_loadmore", false);
                // Fires when the last item is visible, e.g. firstVisibleItem 2 plus
                // visibleItemCount 8 reaches totalItemCount 10; the count includes the footer, and
                // auto-loading is off unless the setting is true.
                if (autoLoadMore && hasMore && (firstVisibleItem + visibleItemCount >= totalItemCount)
                        && loadingBar.getVisibility() != View.VISIBLE) {
                    new QueryTask().execute();
                }
            }
        });
        GlobalContext.getInstance().registerAct(this);
        // The first page is loaded at creation, with offset 0.
        new QueryTask().execute();
    }

    /**
     * Sends a download request as a broadcast to ZalnelixCouponService.ACTION. The request carries
     * this activity's ACTION so the reply reaches DataReceiver, and a tag that comes back inside
     * the reply's "request" bundle. The result is asked to be cached as a file.
     */
    public void sendImageLoadRequest(String imageUrl, String tag) {
        Intent imageIntent = new Intent();
        imageIntent.setAction(ZalnelixCouponService.ACTION);
        imageIntent.putExtra(ZalnelixCouponService.ACTION_TYPE, ZalnelixCouponService.ACTION_TYPE_DOWNLOAD);
        imageIntent.putExtra(ZalnelixCouponService.ACTION_ACTIVITY, ACTION);
        imageIntent.putExtra(ZalnelixCouponService.ACTION_URL, imageUrl);
        imageIntent.putExtra(ZalnelixCouponService.ACTION_RESULT_CACHE_TYPE, ZalnelixCouponService.ACTION_RESULT_CACHE_FILE);
        imageIntent.putExtra("tag", tag);
        sendBroadcast(imageIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        // The receiver listens only for this activity's own ACTION and is registered only while
        // the activity is resumed.
        registerReceiver(dataReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        if (dataReceiver != null)
            unregisterReceiver(dataReceiver);
        super.onPause();
    }

    /**
     * hideLoading and showLoading always switch all three footer children together, so exactly one
     * of "load more" and the loading pair is visible.
     */
    protected void hideLoading() {
        footer.findViewWithTag("loading").setVisibility(View.GONE);
        footer.findViewWithTag("loadingbar").setVisibility(View.GONE);
        footer.findViewWithTag("loadmore").setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        footer.findViewWithTag("loading").setVisibility(View.VISIBLE);
        footer.findViewWithTag("loadingbar").setVisibility(View.VISIBLE);
        footer.findViewWithTag("loadmore").setVisibility(View.GONE);
    }

    /**
     * Treats d as seconds since the epoch and formats it in the device's default time zone, e.g. 0
     * gives 1970-01-01 in UTC.
     */
    protected String formatDate(int d) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(1000L * d));
    }

    /**
     * Values above 1 keep two decimals with "km", e.g. "1.2345" becomes 123.45, rounds to 123 and
     * gives "1.23km". Others become whole metres, e.g. "0.4567" becomes 456.7, rounds to 457 and
     * gives "457.0m". Unparsable input, including null, comes back unchanged.
     */
    protected String formatDistance(String distance) {
        String s = distance;
        try {
            double dist = Double.parseDouble(distance);
            if (dist > 1) {
                dist = Math.round(dist * 100) * 1d / 100;
                s = dist + "km";
            } else {
                dist = Math.round(dist * 1000) * 1d;
                s = dist + "m";
            }
        } catch (Exception e) {

        }
        return s;
    }

    /**
     * Inserts "_phone" before the last dot, e.g. "img/a.jpg" gives "img/a_phone.jpg"; a URL with
     * no dot, or only a leading one, or failing StringUtil.valid, is returned as is.
     */
    public String getImageUrl4Phone(String url) {
        if (!StringUtil.valid(url, true))
            return url;
        int index = url.lastIndexOf(".");
        if (index <= 0)
            return url;
        return url.substring(0, index) + "_phone" + url.substring(index);
    }

    // 接收器，等待获取来自CouponService加载图片的消息数据
    class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A missing status reads as -1 and is treated the same as missing data: the row gets
            // defaultImage.
            int status = intent.getIntExtra("status", -1);
            Log.i(TAG, "response received. status=" + status);
            String tag = intent.getBundleExtra("request").getString("tag");

            // The lookup finds whichever ImageView currently holds this cid as its tag. If the row
            // was recycled for another cid, the lookup finds nothing and only the cache is
            // updated.
            ImageView iv = (ImageView) listView.findViewWithTag(tag);
            byte[] data = intent.getByteArrayExtra("data");
            // 图片加载失败，显示默认图片
            if (status == -1 || data == null) {
                if (iv != null)
                    iv.setImageBitmap(defaultImage);
            } else {
                // A decode failure returns null; the cache is then left unfilled, so the next bind
                // of that row requests the image again.
                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (image != null) {
                    if (iv != null)
                        iv.setImageBitmap(image);
                    imageLoaded.put(tag, image);
                } else if (iv != null) {
                    iv.setImageBitmap(defaultImage);
                }
            }
        }
    }

    // 检索Task
    class QueryTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        HashSet<String> types = null;

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... args) {
            // The offset is the number of rows loaded so far; viewHistory only grows in
            // onPostExecute on the UI thread, after this returns.
            return chs.query(viewHistory.size(), PAGESIZE);
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            super.onPostExecute(result);
            hideLoading();
            if (result != null && result.size() >= 0) {
                viewHistory.addAll(result);
                couponsAdapter.notifyDataSetChanged();
            }
            // An empty page marks the end, so scroll auto-loading stops until a footer tap loads
            // more.
            hasMore = result != null && result.size() > 0;

            // The tip appears only when the history is still empty after a query, not when a later
            // page comes back empty.
            if (viewHistory.size() == 0) {
                Toast.makeText(ViewHistory.this, R.string.no_history_tip, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread during execute(), so the progress bar is already visible
            // before the click and scroll guards are checked again.
            showLoading();
        }
    }
}
