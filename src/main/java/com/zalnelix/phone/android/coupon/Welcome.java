/*
 * Shows a splash screen with the app's version and, after 800 ms, opens Home with "selected" 2 and
 * finishes itself. It also holds a coupon gallery path. QueryTask fetches the city's welcome
 * coupons on a worker thread into the shared coupons list. The adapter renders each title and asks
 * for its image by broadcast. DataReceiver matches each reply to an ImageView through the coupon
 * id tag and stores the bitmap in imageLoaded. That path relies on initData, initAnim and
 * initComponents having run first, so that the adapter, the fade-in animation and the views exist
 * before QueryTask finishes.
 */
package com.zalnelix.phone.android.coupon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalnelix.phone.android.coupon.bean.CouponInfo;
import com.zalnelix.phone.android.coupon.util.Cache;
import com.zalnelix.phone.android.coupon.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class Welcome extends BaseActivity implements Constants {

    public static final String TAG = "Welcome";
    public static final String ACTION = "com.zalnelix.phone.android.coupon.Welcome";
    Gallery gallery;
    ListView menuList;
    int check_status = 0;
    BroadcastReceiver dataReceiver;
    LinearLayout galleryLoadingLayout = null;
    CouponFacade facade = null;

    /**
     * Backing list of the gallery adapter. QueryTask fills it, and onPostExecute notifies the
     * adapter. Each map's "cid" also serves as the ImageView tag that routes image replies back to
     * their view.
     */
    ArrayList<HashMap<String, String>> coupons = null;
    SimpleAdapter galleryAdapter = null;
    /**
     * Bitmaps keyed by coupon id. A key that is present means its download finished, so getView
     * shows the stored bitmap instead of requesting it again.
     */
    Cache<String, Bitmap> imageLoaded = null;

    Bitmap defaultImage, loadingImage;

    /**
     * Built while the activity is constructed on the UI thread, so the runnables posted to it run
     * there; onDestroy clears them.
     */
    Handler handler = new Handler();

    Animation fadeIn= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_loading);
        
        TextView tv = (TextView)findViewById(R.id.version);
        tv.setText("v"+getVersion());
        
        // After 800 ms the splash hands over to Home with "selected" 2 and finishes, so Back from
        // Home does not return to this screen.
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                Intent intent = new Intent(Welcome.this, Home.class);
                intent.putExtra("selected", 2);
                startActivity(intent);
                finish();
            }
        }, 800);
    }

    private void initAnim(){
        fadeIn = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
    }
    
    private void initData(){
        coupons = new ArrayList<HashMap<String, String>>();

        galleryAdapter = new SimpleAdapter(this, coupons, R.layout.welcoupon_show,
                new String[]{"ctitle" }, 
                new int[]{R.id.coupon_show_text }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                HashMap<String, String> d = (HashMap<String, String>) getItem(position);

                ImageView iv = (ImageView) v.findViewById(R.id.coupon_show_image);
                String tag = d.get("cid");

                // The view's tag is the coupon id, and DataReceiver later finds the view by that
                // tag, so the tag and the request must carry the same id. Until the reply arrives
                // the view shows loadingImage. Each bind of a row that is not yet cached sends
                // another request.
                if (iv != null && !imageLoaded.containsKey(tag)) {
                    String curl = d.get("curl");
                    iv.setTag(d.get("cid"));
                    iv.setImageBitmap(loadingImage);
                    sendImageLoadRequest(curl, tag);
                    Log.i(TAG, "sendImageLoadRequest:" + curl +" tag="+tag+ " title=" + d.get("title"));
                } else if (iv != null && imageLoaded.containsKey(tag)) {
                    iv.setTag(tag); // a recycled view answers for this row now
                    Bitmap image = imageLoaded.get(tag);

                    // A cached null value falls back to defaultImage.
                    if (image != null)
                        iv.setImageBitmap(image);
                    else
                        iv.setImageBitmap(defaultImage);
                }

                return v;
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Skipped while dataReceiver is null. Because the receiver is unregistered on every pause,
        // it has to be registered again before replies can arrive after a resume.
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
        }
        super.onPause();
    }

    /**
     * Asks the service, through a broadcast, to download imageUrl into a file cache and names this
     * screen's ACTION as the requester. DataReceiver reads the tag back from the reply's "request"
     * bundle to find the view.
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

    public String getVersion() {
        PackageInfo pi;
        // Stays empty if the package lookup fails, so the version text then reads just "v".
        String versionname = "";
        try {
            pi = getPackageManager().getPackageInfo("com.zalnelix.phone.android.coupon", 0);
            versionname = pi.versionName;
            Log.i(TAG, "versionname=" + versionname);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionname;
    }

    private void initComponents() {
        gallery = (Gallery) findViewById(R.id.welcome_gallery);
        menuList = (ListView) findViewById(R.id.welcome_menu);
        galleryLoadingLayout = (LinearLayout) findViewById(R.id.welcome_loading_ll);
        final String[] menus = getResources().getStringArray(R.array.welcome_menu);
        menuList.setCacheColorHint(0);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String menu = (String) parent.getItemAtPosition(position);
                Intent intent = new Intent(Welcome.this, Home.class);
                // Matches the clicked text against the welcome_menu array: the first entry opens
                // Home with selected 2, the second with 3 and the third with 0. Any other text
                // starts Home without the extra.
                if (menus[0].equals(menu))
                    intent.putExtra("selected", 2);
                else if (menus[1].equals(menu))
                    intent.putExtra("selected", 3);
                else if (menus[2].equals(menu))
                    intent.putExtra("selected", 0);

                startActivity(intent);
            }
        });
        gallery.setAdapter(galleryAdapter);
    }

    @Override
    protected void onDestroy() {
        // left before its delay ends, the screen opens no Home
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A missing status reads as -1. A missing status, missing bytes or undecodable bytes
            // all leave defaultImage on the view, and only a decoded bitmap is cached.
            int status = intent.getIntExtra("status", -1);
            Log.i(TAG, "response received. status=" + status);
            String tag = intent.getBundleExtra("request").getString("tag");
            // Null when the gallery currently shows no view with this tag; a decoded bitmap is
            // still cached, so the next getView for that row finds it.
            ImageView iv = (ImageView) gallery.findViewWithTag(tag);
            byte[] data = intent.getByteArrayExtra("data");

            if (status != -1 && data != null) {
                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);

                if (image != null) {
                    // 将获得的图像缓存至memory
                    if (iv != null)
                        iv.setImageBitmap(image);
                    imageLoaded.put(tag, image);
                } else {
                    if (iv != null)
                        iv.setImageBitmap(defaultImage);
                }
            } else {
                if (iv != null)
                    iv.setImageBitmap(defaultImage);
            }

        }
    }

    protected String formatDate(int d) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The 1000L makes the multiplication long: with an int 1000, any value above 2,147,483
        // seconds (about 25 days) would overflow. The date is printed in the default time zone.
        return sdf.format(new Date(d * 1000L));
    }

    class QueryTask extends AsyncTask<Void, Void, CouponInfo[]> {

        HashSet<String> types = null;

        protected CouponInfo[] doInBackground(Void... params) {
            // Runs on a worker thread with CITY from Constants. Each coupon becomes one map of
            // display strings. A null or empty result adds nothing and is passed on unchanged.
            CouponInfo[] welcomeCoupons = facade.queryWelcomeCoupons(CITY);
            if (welcomeCoupons != null && welcomeCoupons.length > 0) {
                Log.i(TAG, "welcomeCoupons.length=" + welcomeCoupons.length);
                for (CouponInfo c : welcomeCoupons) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cid", c.id);
                    map.put("cindexid", c.indexid);
                    map.put("ctitle", c.name);
                    map.put("cdateline", "有效期：" + formatDate(c.start_time) + "至" + formatDate(c.end_time));
                    map.put("caddress", "生活圈：" + StringUtil.escapeNull(c.store_buss_dist) + " "
                            + StringUtil.escapeNull(c.district));
                    map.put("address", c.address);
                    // The phone line is empty when contact fails StringUtil.valid.
                    map.put("ctel", StringUtil.valid(c.contact, true) ? "电话：" + c.contact : "");
                    map.put("cviewinfo", "下载：" + c.quantity + " 查看：" + c.views);
                    map.put("curl", c.image);
                    map.put("default_list_image", getImageUrl4Phone(c.default_list_image));
                    map.put("cshopname",c.shop_name);
                    // Coordinates are stored as text, so latitude 39.9 becomes "39.9".
                    map.put("clat", c.latitude+"");
                    map.put("clon", c.longitude+"");
                    map.put("coords", c.coords);
                    
                    coupons.add(map);
                }
                return welcomeCoupons;
            }
            return welcomeCoupons;
        }

        @Override
        protected void onPostExecute(CouponInfo[] result) {
            super.onPostExecute(result);

            // The loading indicator is hidden even when nothing came back; the gallery appears
            // only for a non-empty result.
            galleryLoadingLayout.setVisibility(View.GONE);
            if (result != null && result.length > 0) {
                galleryAdapter.notifyDataSetChanged();
                gallery.setVisibility(View.VISIBLE);
                // Starts in the middle: with 5 coupons, 5 / 2 = 2 selects the third item, with
                // animation.
                gallery.setSelection(coupons.size() / 2, true);
                gallery.startAnimation(fadeIn);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Inserts "_phone" before the last dot, so "img/a.jpg" becomes "img/a_phone.jpg". A url that
     * fails StringUtil.valid, has no dot (index -1) or has a leading dot (index 0) comes back
     * unchanged.
     */
    public String getImageUrl4Phone(String url) {
        if (!StringUtil.valid(url, true)) {
            return url;
        }
        int index = url.lastIndexOf(".");
        if (index <= 0)
            return url;
        return url.substring(0, index) + "_phone" + url.substring(index);
    }
}
