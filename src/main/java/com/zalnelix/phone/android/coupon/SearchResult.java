/*
 * Shows one page at a time of coupon search results and adds more pages on request. Each QueryTask
 * asks CouponFacade for the next page, using the current list size as the offset, and turns every
 * CouponInfo into a string map. It adds those rows on the UI thread. Row thumbnails are requested
 * by broadcast and arrive through DataReceiver, which finds the ImageView by its coupon-id tag and
 * stores the bitmap in the shared image cache. The footer row switches between "load more" and a
 * progress state, and a new page starts from a footer tap, from scrolling to the end when that
 * preference is on, or from the search box, which records the keyword and restarts paging.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalnelix.phone.android.coupon.bean.CouponInfo;
import com.zalnelix.phone.android.coupon.util.Cache;
import com.zalnelix.phone.android.coupon.util.StringUtil;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class SearchResult extends BaseActivity implements Constants {
	private KeywordService keywordService = null;
	public static final String TAG = "SearchResult";
	public static final String ACTION = "com.zalnelix.phone.android.coupon.SearchResult";
	ImageButton btnBack = null;
	DataReceiver dataReceiver = null;
	SimpleAdapter couponsAdapter = null;
	ArrayList<HashMap<String, String>> searchResult = null;
	/**
	 * Set to true after a non-empty page and to false after an empty or null one. Only the
	 * auto-load check in onScroll reads it; a footer tap ignores it.
	 */
	boolean hasMore = true;
	/**
	 * Shared cache from GlobalContext, keyed by coupon id ("cid"). getView treats a present key
	 * whose value is null as a failed load and shows defaultImage.
	 */
	Cache<String, Bitmap> imageLoaded = null;
	Bitmap defaultImage = null;
	Bitmap loadingImage = null;
	CouponFacade facade = null;
	/**
	 * Holds the most recently started task. Only the search button cancels it; the footer and
	 * scroll handlers just replace the reference.
	 */
	QueryTask currentTask = null;
	LinearLayout footer = null;
	String keyword = null;
	/**
	 * Text typed in this screen's search box. When valid, doInBackground uses it in place of the
	 * intent's keyword.
	 */
	String inResultKeyword = null;
	String typename = null;
	int typeIndex = 0;

	private ListView listView = null;
	private TextView title = null;
	private ArrayAdapter<String> adapter = null;
	private RelativeLayout searchLayout = null;
	private AutoCompleteTextView searchTextView = null;
	private ImageView btnSearch = null;
	private InputMethodManager imm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_result);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// 此设置使键盘向上顶布局，避免底部的输入框被软键盘挡住
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		keywordService = KeywordService.getService(this);
		Intent intent = this.getIntent();
		keyword = intent.getStringExtra("keyword");
		// The list group comes from the "group" extra and defaults to 0 when that extra is absent.
		typeIndex = intent.getIntExtra("group", 0);
		typename = intent.getStringExtra("type");

		facade = CouponFacade.getFacade(this);
		dataReceiver = new DataReceiver();
		imageLoaded = GlobalContext.getInstance().getImageCache();
		searchResult = new ArrayList<HashMap<String, String>>();
		defaultImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.default_coupon_image);
		loadingImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.placeholder_loading);
		btnBack = (ImageButton) findViewById(R.id.search_result_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 搜搜栏
		searchLayout = (RelativeLayout) findViewById(R.id.search_result_layout);
		searchTextView = (AutoCompleteTextView) findViewById(R.id.search_result_text);
		// Suggestions start from the stored history for typename and grow in memory as new
		// keywords are searched.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				getHistoryKeywords(typename));
		// Suggestions filter from the first typed character. The focus and click handlers below
		// call showDropDown so the list can appear even before any typing.
		searchTextView.setThreshold(1);
		searchTextView.setAdapter(adapter);
		searchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							searchTextView.showDropDown();
						}
					}
				});
		searchTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (searchTextView.isFocused()) {
							searchTextView.showDropDown();
						}
					}
				});
		searchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						searchTextView.setText((String) parent
								.getItemAtPosition(position));
						// Picking a suggestion runs the same path as pressing the search button,
						// so the keyword is saved and paging restarts.
						btnSearch.performClick();
					}
				});

		btnSearch = (ImageView) findViewById(R.id.search_result_btn);
		btnSearch.setClickable(true);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 因为这里不是新开Activity，所以显式关闭软键盘
				if (imm != null) {
					imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
				}

				// 保存搜索关键词
				String key = searchTextView.getText().toString().trim();
				// Empty input clears inResultKeyword, so the next query falls back to the keyword
				// from the intent.
				if (StringUtil.valid(key)) {
					inResultKeyword = key;
					keywordService.addKeyword(typename, key);
					// 检查AutoComplete的数据源是否已经存在了
					int count = adapter.getCount();
					boolean exist = false;
					for (int i = 0; i < count; i++) {
						if (key.equals(adapter.getItem(i))) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						adapter.add(key);
					}
				}
				else {
					inResultKeyword = null;
				}
				// QueryTask uses searchResult.size() as its offset, so clearing here restarts
				// paging from the first row.
				// a query still under way would add its page to the cleared list
				if (currentTask != null) {
					// A cancelled AsyncTask gets onCancelled rather than onPostExecute, so its
					// collected rows never reach searchResult.
					currentTask.cancel(true);
				}
				searchResult.clear();
				couponsAdapter.notifyDataSetChanged();
				currentTask = new QueryTask();
				currentTask.execute();
			}
		});

		// 假如通过keyword搜索了，那么就屏蔽掉搜索输入框
		if (StringUtil.valid(keyword, true)) {
			this.setTitle("搜索：" + keyword);
			searchLayout.setVisibility(View.GONE);
		} else {
			this.setTitle("搜索：" + typename);
			searchLayout.setVisibility(View.VISIBLE);
		}

		// The keys match the view ids below by position, and each key must be one that
		// doInBackground puts into every row map.
		String[] fields = new String[]{"ctitle", "cdateline", "caddress",
				"ctel", "cviewinfo", "distance"};
		couponsAdapter = new SimpleAdapter(this, searchResult,
				R.layout.coupon_info, fields, new int[]{R.id.coupon_title,
						R.id.coupon_dateline, R.id.coupon_address,
						R.id.coupon_tel, R.id.coupon_viewinfo,
						R.id.coupon_distance}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				HashMap<String, String> data = (HashMap<String, String>) getItem(position);
				View view = super.getView(position, convertView, parent);
				ImageView iv = (ImageView) view
						.findViewById(R.id.coupon_image);
				// The preference is read on every getView call, so changing it takes effect as
				// soon as rows are redrawn.
				boolean showListPic = PreferenceManager
						.getDefaultSharedPreferences(SearchResult.this)
						.getBoolean("setting_show_list_pic", true);
				if (!showListPic) {
					if (iv != null) {
						iv.setVisibility(View.GONE);
					}
				} else {
					iv.setVisibility(View.VISIBLE);
					String tag = data.get("cid");
					// An uncached row gets a placeholder and a download request. Each redraw of
					// the row before the reply arrives sends the request again, because nothing is
					// cached until DataReceiver stores the bitmap.
					if (iv != null && !imageLoaded.containsKey(tag)) {
						String curl = data.get("curl");
						iv.setTag(data.get("cid"));
						iv.setImageBitmap(loadingImage);
						sendImageLoadRequest(curl, tag);
						Log.i(TAG, "sendImageLoadRequest:" + curl + " tag="
								+ tag + " title=" + data.get("ctitle"));
					} else if (iv != null && imageLoaded.containsKey(tag)) {
						iv.setTag(tag); // a recycled view answers for this row now
						Bitmap image = imageLoaded.get(tag);
						if (image != null) {
							iv.setImageBitmap(image);
						} else {
							iv.setImageBitmap(defaultImage);
						}
					}
				}
				return view;
			}
		};

		listView = (ListView) this.findViewById(R.id.coupon_search_list);
		// A hint color of 0 is transparent, which keeps the list background from flashing while
		// scrolling.
		listView.setCacheColorHint(0);

		title = (TextView) findViewById(R.id.search_result_title);
		title.setText(this.getTitle());
		// The footer's three children are found later only by their tags ("loading", "loadingbar",
		// "loadmore"), so those strings must match hideLoading and showLoading.
		footer = new LinearLayout(this);
		footer.setBackgroundResource(R.drawable.loadmore_selector);
		footer.setTag("footer");
		footer.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		footer.setGravity(Gravity.CENTER);
		TextView loadMore = new TextView(this);
		loadMore.setVisibility(View.VISIBLE);
		loadMore.setTag("loadmore");
		loadMore.setText("加载更多");
		loadMore.setGravity(Gravity.CENTER);
		loadMore.setTextColor(Color.BLACK);
		loadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
		loadMore.setPadding(10, 20, 10, 20);
		TextView loading = new TextView(this);
		loading.setTag("loading");
		loading.setText(R.string.data_loading_tip);
		loading.setGravity(Gravity.CENTER);
		loading.setTextColor(Color.BLACK);
		loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
		loading.setPadding(10, 20, 10, 20);
		final ProgressBar loadingBar = new ProgressBar(this);
		loadingBar.setTag("loadingbar");
		loadingBar
				.setLayoutParams(new AbsListView.LayoutParams(36, 36));
		footer.addView(loadingBar);
		footer.addView(loadMore);
		footer.addView(loading);

		// The footer is added before setAdapter and as selectable with null data. A tap on it
		// therefore reaches the item listener with a null item.
		listView.addFooterView(footer, null, true);
		listView.setAdapter(couponsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> data = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				// A null item means the footer was tapped. A visible progress bar means a page is
				// already loading, so no second task is started.
				if (data == null) {
					if (loadingBar.getVisibility() != View.VISIBLE) {
						currentTask = new QueryTask();
						currentTask.execute();
					}
				} else {
					// 通过MobclickAgent来统计优惠券的查看次数
					MobclickAgent.onEvent(SearchResult.this, "CouponView",
							data.get("ctitle"), 1);
					Intent intent = new Intent(SearchResult.this,
							CouponDetail.class);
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
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				boolean autoLoadMore = PreferenceManager
						.getDefaultSharedPreferences(SearchResult.this)
						.getBoolean("setting_auto_loadmore", false);
				// Example: with firstVisibleItem 5, visibleItemCount 10 and totalItemCount 15 (the
				// footer included), 5+10 >= 15, so the next page loads.
				if (autoLoadMore && hasMore
						&& (firstVisibleItem + visibleItemCount) >= totalItemCount) {
					if (loadingBar.getVisibility() != View.VISIBLE) {
						currentTask = new QueryTask();
						currentTask.execute();
					}
				}
			}
		});
		GlobalContext.getInstance().registerAct(this);
		// The first page loads at offset 0 because searchResult is still empty.
		currentTask = new QueryTask();
		currentTask.execute();
	}

	/**
	 * Puts this screen's ACTION in the request as the reply target, so the answer reaches
	 * DataReceiver, whose filter matches ACTION. The receiver reads the tag back from the reply's
	 * "request" bundle.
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
		// The receiver is registered only while the screen is resumed. A reply that arrives while
		// it is paused is lost, and the row keeps its placeholder until getView requests the image
		// again.
		registerReceiver(dataReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		if (dataReceiver != null) {
			unregisterReceiver(dataReceiver);
		}
		super.onPause();
	}

	protected void hideLoading() {
		// Hides the progress text and bar and shows "load more". Each QueryTask calls this when it
		// finishes, whether the page was empty or not.
		footer.findViewWithTag("loading").setVisibility(View.GONE);
		footer.findViewWithTag("loadingbar").setVisibility(View.GONE);
		footer.findViewWithTag("loadmore").setVisibility(View.VISIBLE);
	}

	protected void showLoading() {
		footer.findViewWithTag("loading").setVisibility(View.VISIBLE);
		footer.findViewWithTag("loadingbar").setVisibility(View.VISIBLE);
		footer.findViewWithTag("loadmore").setVisibility(View.GONE);
	}

	protected String formatDate(int d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// d is in seconds. Multiplying by 1000L works in long, so 1,000,000,000 s becomes
		// 1,000,000,000,000 ms without int overflow, and the result is formatted in the device's
		// time zone.
		return sdf.format(new Date(d * 1000L));
	}

	/**
	 * Values above 1 are shown as km rounded to two decimals: "3.14159" gives round(314.159)=314,
	 * so "3.14km". Values up to 1 become metres: "0.5" gives "500.0m". Unparsable text is returned
	 * unchanged.
	 */
	protected String formatDistance(String distance) {
		try {
			double dist = Double.parseDouble(distance);
			if (dist > 1) {
				return (Math.round(dist * 100) * 1.0 / 100) + "km";
			} else {
				return Math.round(dist * 1000) * 1.0 + "m";
			}
		} catch (Exception e) {

		}
		return distance;
	}

	/**
	 * Inserts "_phone" before the last dot, so "a/b.jpg" becomes "a/b_phone.jpg". An invalid URL,
	 * one with no dot, or one whose only dot is at index 0 is returned as is.
	 */
	public String getImageUrl4Phone(String url) {
		if (!StringUtil.valid(url, true)) {
			return url;
		}
		int index = url.lastIndexOf(".");
		if (index <= 0) {
			return url;
		}
		return url.substring(0, index) + "_phone" + url.substring(index);
	}

	class QueryTask extends AsyncTask<Void, Void, CouponInfo[]> {
		HashSet<String> types = null;
		// rows reach the adapter's list on the UI thread, in onPostExecute, beside its notify
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		@Override
		protected CouponInfo[] doInBackground(Void... args) {
			// The in-screen keyword wins over the intent keyword whenever it is valid.
			String key = keyword;
			if (StringUtil.valid(inResultKeyword,true)) {
				key = inResultKeyword;
			}
			// The offset is the number of rows already shown. For example, after two pages of 10
			// rows the next request starts at 20.
			CouponInfo[] coupons = facade.queryCoupons(CITY,
					searchResult.size(), key, typename, typeIndex);
			if (coupons != null && coupons.length > 0) {

				Log.i(TAG, "coupons.length=" + coupons.length);
				for (CouponInfo c : coupons) {
					HashMap<String, String> map = new HashMap<String, String>();
					// "cid" also serves as the image cache key and the ImageView tag. The whole
					// map is passed to CouponDetail when the row is tapped.
					map.put("cid", c.id);
					map.put("cindexid", c.indexid);
					map.put("ctitle", c.name);
					map.put("cdateline",
							"有效期：" + formatDate(c.start_time) + "至"
									+ formatDate(c.end_time));
					map.put("caddress", "生活圈："
							+ StringUtil.escapeNull(c.store_buss_dist) + " "
							+ StringUtil.escapeNull(c.district));
					map.put("address", c.address);
					// Rows without a valid contact get an empty phone line rather than a bare
					// label.
					map.put(
							"ctel",
							StringUtil.valid(c.contact, true) ? "电话：" + c.contact
									: "");
					map.put("cviewinfo", "查看：" + c.views);
					map.put("mobiletext", c.coupon2_mobiletext);
					map.put("status", c.status + "");
					map.put("curl", c.image);
					map.put("default_list_image",
							getImageUrl4Phone(c.default_list_image));
					map.put("cshopname", c.shop_name);
					map.put("clat", c.latitude + "");
					map.put("clon", c.longitude + "");
					map.put("coords", c.coords);
					map
							.put("distance", c.bbdtek_distance == null ? ""
									: formatDistance(c.bbdtek_distance));
					rows.add(map);
				}
			}
			return coupons;
		}

		@Override
		protected void onPostExecute(CouponInfo[] result) {
			super.onPostExecute(result);
			hideLoading();
			// After an empty page hasMore stops auto-loading. The footer still says "load more",
			// and a tap queries the same offset again.
			if (result != null && result.length > 0) {
				searchResult.addAll(rows);
				couponsAdapter.notifyDataSetChanged();
				hasMore = true;
			} else {
				hasMore = false;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
	}

	class DataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// status defaults to -1 when the extra is missing and is then handled like a failed
			// download.
			int status = intent.getIntExtra("status", -1);
			Log.i(TAG, "response received. status=" + status);
			Bundle request = intent.getBundleExtra("request");
			String tag = request.getString("tag");
			// The ImageView may be gone, either scrolled off or recycled with another row's tag.
			// The decoded bitmap is still cached, so the next getView for this row shows it.
			ImageView iv = (ImageView) listView.findViewWithTag(tag);
			byte[] data = intent.getByteArrayExtra("data");
			if (status != -1 && data != null) {
				Bitmap image = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				if (image != null) {
					if (iv != null) {
						iv.setImageBitmap(image);
					}
					imageLoaded.put(tag, image);
				}
				else if (iv != null) {
					iv.setImageBitmap(defaultImage);
				}
			} else {
				if (iv != null) {
					iv.setImageBitmap(defaultImage);
				}
			}
		}
	}

	/**
	 * Delegates to KeywordService for the stored keywords of the given type, which seed the
	 * suggestion adapter.
	 */
	public String[] getHistoryKeywords(String type) {
		return keywordService.getHistoryKeywords(type);
	}

}
