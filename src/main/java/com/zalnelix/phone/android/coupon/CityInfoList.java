/*
 * Shows a paged list of posts for one city, whose data map arrives in the launching Intent under
 * "data". onCreate builds the list, a load-more footer and the listeners, then starts the first
 * QueryTask. Each QueryTask fetches the next page through CityInfoService in the background,
 * appends rows to the shared threads list and refreshes the adapter. The footer doubles as the
 * loading indicator: showLoading and hideLoading switch its three tagged children. The progress
 * bar's visibility is the guard that stops a second fetch from starting while one is running.
 * Tapping a post opens it in WebViewActivity.
 */
package com.zalnelix.phone.android.coupon;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelix.phone.android.coupon.bean.ThreadInfo;
import com.zalnelix.phone.android.coupon.util.StringUtil;
import com.mobclick.android.MobclickAgent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 城市信息帖子列表界面
 *
 */
public class CityInfoList extends BaseActivity implements Constants {

	public static final String TAG = "CityInfoList";

	SimpleAdapter threadsAdapter  = null;
    /**
     * One map per loaded row. Its size is also the offset sent with the next page request.
     */
    ArrayList<HashMap<String, String>> threads = null;
    /**
     * Set false after a page comes back null or empty. Only the scroll-triggered auto-load checks
     * it, so tapping the footer still fetches.
     */
    boolean hasMore = true;
    /**
     * The city map from the Intent: "ctitle" gives the screen title and "cid" the city id used in
     * both list and detail requests.
     */
    HashMap<String, String> data = null;
    CityInfoService cis = null;
    ImageButton btnBack = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_history);

        cis = CityInfoService.getInstance();
        threads = new ArrayList<HashMap<String, String>>();
        btnBack = (ImageButton)findViewById(R.id.view_history_back);
        
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                
            }
        });
        
        // Without the "data" extra this is null, and the activity shows a toast and finishes
        // before any view setup or loading.
        data = (HashMap<String, String>) getIntent().getSerializableExtra("data");
        
        if(data == null){
            Toast.makeText(this, R.string.data_invalid, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setTitle(data.get("ctitle"));
		
		String[] from = new String[]{"ctitle", "cdateline", 
		        "caddress", "ctel", "cviewinfo", "distance"};
		int[] to = new int[]{R.id.coupon_title, R.id.coupon_dateline, 
		        R.id.coupon_address, R.id.coupon_tel, R.id.coupon_viewinfo, R.id.coupon_distance};
		// The base adapter binds the six keys in from to the row views. This override then hides
		// the image, phone and distance views and colors the title from the row's "color" value.
		threadsAdapter = new SimpleAdapter(this, threads, R.layout.coupon_info, from, to){
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        HashMap<String, String> data = (HashMap<String, String>) getItem(position);
		        
		        View view = super.getView(position, convertView, parent);
		        
		        ImageView iv = (ImageView)view.findViewById(R.id.coupon_image);
		        if(iv != null){
		            iv.setVisibility(View.GONE);
		        }
		        
		        // Expected as text such as "255, 0, 0". makeColor turns anything else, including a
		        // missing key, into black.
		        String color = data.get("color");
		        TextView titleView = (TextView)view.findViewById(R.id.coupon_title);
		        if(titleView != null){
		            titleView.setTextColor(makeColor(color));
		        }
		        
		        toggleView(view.findViewById(R.id.coupon_tel), View.GONE);
                toggleView(view.findViewById(R.id.coupon_distance), View.GONE);
		        
		        return view;
		    }
		};
        final ListView listView = (ListView)findViewById(R.id.view_history_list);
        // A zero (transparent) cache color hint lets the list's own background show while it
        // scrolls.
        listView.setCacheColorHint(0);
        
        TextView title = (TextView)findViewById(R.id.view_history_title);
        title.setText(getTitle());
        
        //底部加载
        footer = new LinearLayout(this);
        // The footer's children are found later only by their tags "loading", "loadingbar" and
        // "loadmore", so those tags must stay in step with showLoading and hideLoading.
        footer.setBackgroundResource(R.drawable.loadmore_selector);
        footer.setTag("footer");
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        footer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        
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
		
		// The footer has null data and is selectable, so it can be tapped and getItemAtPosition
		// returns null for it. onItemClick relies on that null to tell the footer from a post.
		listView.addFooterView(footer, null, true);
        listView.setAdapter(threadsAdapter);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                HashMap<String, String> data = (HashMap<String, String>)parent.getItemAtPosition(position);
                
                if(data == null){
                    // A visible progress bar means a QueryTask is already running, so no second
                    // fetch starts.
                    if(loadingBar.getVisibility() != View.VISIBLE){
                        new QueryTask().execute();
                    }
                }else{
                    MobclickAgent.onEvent(CityInfoList.this, "CityInfoView", data.get("ctitle"), 1);
                
                    // The post id fills {0} of the detail URL. It is also passed as "tid", next to
                    // the city id as "fid".
                    String pid = data.get("pid");
                    Uri uri = Uri.parse(MessageFormat
                            .format(getString(R.string.city_info_detail_url), pid));
                    
                    Intent intent = new Intent(CityInfoList.this, WebViewActivity.class);
                    intent.putExtra("tid", pid);
                    intent.putExtra("fid", CityInfoList.this.data.get("cid"));
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
        
        listView.setOnScrollListener(new OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Re-read on every scroll callback, so a settings change applies at once.
                // Auto-loading is off unless the preference was set.
                boolean autoLoadMore = PreferenceManager.getDefaultSharedPreferences(CityInfoList.this)
                        .getBoolean("setting_auto_loadmore", false);
                if(autoLoadMore && hasMore 
                        && (firstVisibleItem + visibleItemCount >= totalItemCount)){
                    if(loadingBar.getVisibility() != View.VISIBLE){
                        new QueryTask().execute();
                    }
                }
            }
        });
        
        GlobalContext.getInstance().registerAct(CityInfoList.this);

        // The first page loads right away; threads is still empty here, so the offset is 0.
        new QueryTask().execute();
	}
	
	/**
	 * Parses "r, g, b" into a color. "255, 0, 0" matches the pattern, splits into three parts and
	 * gives Color.rgb(255, 0, 0). "255,0,0" fails the pattern, because each separator must be a
	 * comma followed by one space, and gives black. Any parts after the third are ignored.
	 */
	private int makeColor(String color){
		if(color == null || "".equals(color.trim())){
			return Color.BLACK;
		}
		if(!color.matches("(\\d+(, )?)+")){
			return Color.BLACK;
		}
		
		String[] tmp = color.split("\\s*,\\s*");
		if(tmp.length < 3){
			return Color.BLACK;
		}
		
		return Color.rgb(Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]));
	}
	
	/**
	 * Accepts a null view, so rows whose layout lacks one of these views are left untouched.
	 */
	public void toggleView(View view, int visibility){
		if(view != null){
			view.setVisibility(visibility);
		}
	}

	/**
	 * Set in onCreate before the first QueryTask runs, and showLoading and hideLoading need it.
	 */
	LinearLayout footer = null;
	
	/**
	 * onPreExecute shows the loading footer on the UI thread. doInBackground requests the page off
	 * the UI thread. onPostExecute hides the loader and appends the rows on the UI thread.
	 */
	class QueryTask extends AsyncTask<Void, Void, ThreadInfo[]>{

		HashSet<String> types = null;
		        
		@Override
		protected ThreadInfo[] doInBackground(Void... args) {
			String baseurl = getString(R.string.city_info_list_url);
			String fid = data.get("cid");
			// The page offset is the number of rows already loaded: after 10 rows, {1} is 10. {0}
			// is the city id. The offset goes in as text, so 1000 stays 1000 and not 1,000.
			String url = MessageFormat.format(baseurl, fid, String.valueOf(threads.size()));
			
			// Returns null when the request or the JSON parse fails.
			return cis.getInfoList(url);
		}
		
		
        @Override
        protected void onPostExecute(ThreadInfo[] result) {
            super.onPostExecute(result);

            // Runs first, whatever the result, so the footer returns to "load more" even after a
            // failure.
            hideLoading();
            
            // Any non-null array is accepted here, even an empty one. The adapter is refreshed
            // only after all rows of the page are added.
            if(result != null && result.length >= 0){
            	for(ThreadInfo info : result){
            		HashMap<String, String> map = new HashMap<String, String>();
            		
            		map.put("pid", info.pid);
            		// XML entities in the title are unescaped. The next three values get display
            		// labels for time, author and views.
            		map.put("ctitle", StringUtil.unescapeXml(info.ptitle));
            		map.put("cdateline", "时间："+info.ptime);
            		map.put("caddress", "作者："+info.pauthor);
            		map.put("cviewinfo", "查看："+info.pzy);
            		map.put("color", info.pcolor);
            		
            		threads.add(map);
            	}
            	threadsAdapter.notifyDataSetChanged();
            }
            
            // A failed or empty page stops further auto-loading. A page with rows turns it back
            // on.
            hasMore = result != null && result.length > 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            showLoading();
        }
	}


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
    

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
}
