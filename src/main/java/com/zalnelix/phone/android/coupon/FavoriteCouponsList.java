/*
 * Shows the user's favourite coupons as a paged list under a title header, reading pages from
 * CouponFavorService on a background QueryTask. Each task reads the field start, appends its page
 * to coupons, the list behind the adapter, and sets hasMore. The footer switches between a
 * load-more label and a spinner while a task runs. The spinner's visibility also serves as the
 * busy flag, so neither footer taps nor auto loading on scroll start a page while one is loading.
 * Every resume starts again from the first page, and tapping a coupon opens CouponDetail with its
 * map.
 */
package com.zalnelix.phone.android.coupon;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 收藏列表
 */
public class FavoriteCouponsList extends ListActivity implements Constants {
	
	public static final String TAG = "FavoriteCouponsList";
	
	/**
	 * Row offset of the page to fetch. It is raised by PAGESIZE before each next-page task, so the
	 * task reads the new value.
	 */
	private int start = 0;
	private ArrayList<HashMap<String, String>> coupons = null;
	/**
	 * False once a page comes back empty; only the scroll path checks it.
	 */
	private boolean hasMore = true;
	private SimpleAdapter adapter = null;
	private CouponFavorService cfs = null;
	private LinearLayout header = null;
	private LinearLayout footer = null;
	/**
	 * The last task started, kept so onResume can cancel it.
	 */
	private QueryTask currentTask = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		coupons = new ArrayList<HashMap<String, String>>();
		cfs = CouponFavorService.getService(FavoriteCouponsList.this);
		String[] fields = new String[]{"ctitle","cdateline","caddress","ctel","cviewinfo","distance"};
		adapter = new SimpleAdapter(this, coupons, R.layout.coupon_info, fields, new int[]{R.id.coupon_title, R.id.coupon_dateline, R.id.coupon_address, R.id.coupon_tel, R.id.coupon_viewinfo, R.id.coupon_distance}) {
			/* (non-Javadoc)
			 * @see android.widget.SimpleAdapter#getView(int, android.view.View, android.view.ViewGroup)
			 */
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// Rows reuse the coupon_info layout but hide the image, view-info and distance
				// views; toggleView skips any the layout lacks.
				View v = super.getView(position, convertView, parent);
				toggleView(v.findViewById(R.id.coupon_image), View.GONE);
				toggleView(v.findViewById(R.id.coupon_viewinfo), View.GONE);
				toggleView(v.findViewById(R.id.coupon_distance), View.GONE);
				return v;
			}
		};
		getWindow().setBackgroundDrawableResource(R.drawable.bg);
		
		// header 
		header = new LinearLayout(this);
		header.setBackgroundResource(R.drawable.bg_title);
		header.setTag("header");
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		header.setGravity(Gravity.CENTER);
		TextView headerHint = new TextView(this);
		headerHint.setVisibility(View.VISIBLE);
		headerHint.setTag("favorite");
		headerHint.setText("我的收藏");
		headerHint.setGravity(Gravity.CENTER);
		headerHint.setTextColor(Color.BLACK);
		headerHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		headerHint.setPadding(10, 20, 10, 20);
		header.addView(headerHint);
		
		footer = new LinearLayout(this);
		footer.setBackgroundResource(R.drawable.loadmore_selector);
		footer.setTag("footer");
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		footer.setGravity(Gravity.CENTER);
		
		TextView loadmore = new TextView(this);
		loadmore.setVisibility(View.VISIBLE);
		loadmore.setTag("loadmore");
		loadmore.setText("加载更多");
		loadmore.setGravity(Gravity.CENTER);
		loadmore.setTextColor(Color.BLACK);
		loadmore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		loadmore.setPadding(10, 20, 10, 20);
		
		TextView loading = new TextView(this);
		loading.setTag("loading");
		loading.setText(R.string.data_loading_tip);
		loading.setGravity(Gravity.CENTER);
		loading.setTextColor(Color.BLACK);
		loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		loading.setPadding(10, 20, 10, 20);
		
		final ProgressBar loadingBar = new ProgressBar(this);
		loadingBar.setTag("loadingbar");
		// Fixed at 36 by 36 pixels.
		loadingBar.setLayoutParams(new AbsListView.LayoutParams(24+6+6, 24+6+6));
		
		footer.addView(loadingBar);
		footer.addView(loadmore);
		footer.addView(loading);
		
		// The footer is added with null data and as selectable, so a tap on it reaches the click
		// listener with a null item. The header is not selectable and gets no clicks.
		getListView().addFooterView(footer, null, true);
		
		getListView().addHeaderView(header, null, false);
		
		getListView().setAdapter(adapter);
		getListView().setCacheColorHint(0);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			/* (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>)parent.getItemAtPosition(position);
				// A null item is the footer. While a load runs the spinner is visible, so the tap
				// is ignored.
				if(map == null) {
					// 点击页脚时加载下一页
					if(loadingBar.getVisibility() != View.VISIBLE) {
						start += PAGESIZE;
						currentTask = new QueryTask();
						currentTask.execute();
					}
				} else {
					MobclickAgent.onEvent(FavoriteCouponsList.this, "CouponView", map.get("ctitle"), 1);
					Intent intent = new Intent(FavoriteCouponsList.this, CouponDetail.class);
					// The whole row map goes to CouponDetail, tagged with from=favor.
					intent.putExtra("data", map);
					intent.putExtra("from", "favor");
					startActivity(intent);
				}
			}
		});
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The setting is read on every scroll callback, so a change made in
				// CouponPreferences applies at once.
				boolean autoLoadMore = PreferenceManager.getDefaultSharedPreferences(FavoriteCouponsList.this).getBoolean(CouponPreferences.PREF_AUTO_LOADMORE, false);
				// The sum reaches totalItemCount when the last row, the footer, is on screen. With
				// 12 rows counting header and footer, first 5 plus 7 visible gives 12, so the next
				// page loads.
				if(autoLoadMore && hasMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
					if(loadingBar.getVisibility() != View.VISIBLE) {
						start += PAGESIZE;
						currentTask = new QueryTask();
						currentTask.execute();
					}
				}
			}
			
		});
		GlobalContext.getInstance().registerAct(this);
	}
	
	class QueryTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
		
		HashSet<String> types = null;
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
			// Runs off the UI thread, with start already set before execute.
			return cfs.query(start, PAGESIZE);
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			hideLoading();
			// Appends rather than replaces, so pages build up until onResume clears the list.
			if(result != null && result.size() >= 0) {
				coupons.addAll(result);
				adapter.notifyDataSetChanged();
			}
			// A null or empty page turns hasMore false, which stops loading on scroll.
			hasMore = result == null || result.size() <= 0 ? false : true;
			// The toast shows only when nothing at all is listed, not when a later page comes back
			// empty.
			if(coupons.size() == 0) {
				Toast.makeText(FavoriteCouponsList.this, R.string.no_favor_tip, Toast.LENGTH_SHORT).show();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Every resume reloads from the first page, so favourites changed in CouponDetail appear
		// on return. The list is cleared before the query is started, and a page still under way is
		// dropped, as it would join the cleared list.
		if (currentTask != null) {
			// A cancelled AsyncTask gets no onPostExecute, so its page never reaches the cleared
			// list.
			currentTask.cancel(true);
		}
		start = 0;
		coupons.clear();
		adapter.notifyDataSetChanged();
		currentTask = new QueryTask();
		currentTask.execute();
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	public void toggleView(View v, int state){
		if(v != null) {
			v.setVisibility(state);
		}
	}
	
	/**
	 * 隐藏状态提示 
	 */
	protected void hideLoading() {
		// Hides the spinner and loading text and brings back the load-more label; with the spinner
		// hidden, the next load may start.
		if(footer != null) {
			footer.findViewWithTag("loading").setVisibility(View.GONE);
			footer.findViewWithTag("loadingbar").setVisibility(View.GONE);
			footer.findViewWithTag("loadmore").setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 显示状态提示 
	 */
	protected void showLoading() {
		// Called from onPreExecute; the visible spinner blocks further loads until hideLoading
		// runs.
		if(footer != null) {
			footer.findViewWithTag("loading").setVisibility(View.VISIBLE);
			footer.findViewWithTag("loadingbar").setVisibility(View.VISIBLE);
			footer.findViewWithTag("loadmore").setVisibility(View.GONE);
		}
	}

}
