/*
 * Runs the coupon app's five-tab home screen: nearby coupons, search categories, city information
 * boards, latest coupons and a "more" page. Each tab is identified everywhere by its position in
 * tabDescs. CustomTabContentFactory builds tab content lazily and stores each root view in
 * tabViews, where tasks and broadcast replies later find their widgets. QueryTask fetches coupon
 * pages through CouponFacade, turns them into string maps off the UI thread and appends them to
 * the lists behind the SimpleAdapters. List images are requested from ZalnelixCouponService by
 * broadcast and come back through DataReceiver into a shared bitmap cache. The nearby tab first
 * resolves an Address with InitLocationTask, then keeps listening for fixes until a timeout.
 */
package com.zalnelix.phone.android.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.mapapi.LocationManagerProxy;
import com.zalnelix.phone.android.coupon.bean.CouponInfo;
import com.zalnelix.phone.android.coupon.bean.CouponInfoAndFacets;
import com.zalnelix.phone.android.coupon.bean.CouponTypesAndDists;
import com.zalnelix.phone.android.coupon.util.Cache;
import com.zalnelix.phone.android.coupon.util.DistanceUtils;
import com.zalnelix.phone.android.coupon.util.FileUtils;
import com.zalnelix.phone.android.coupon.util.GearLocator;
import com.zalnelix.phone.android.coupon.util.HttpUtils;
import com.zalnelix.phone.android.coupon.util.LatLngCorrector;
import com.zalnelix.phone.android.coupon.util.LocationUtil;
import com.zalnelix.phone.android.coupon.util.NetworkUtil;
import com.zalnelix.phone.android.coupon.util.StringUtil;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengFeedbackListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Constants lets CITY, LOCATION_INTERVAL, LOCATION_DISTANCE_CHANGED and
 * LOCATION_TIMEOUT be used unqualified. Their values are defined in that interface, not here.
 */
public class Home extends TabActivity implements Constants {
	public static final String TAG = "Home";
	/**
	 * Action of the filter DataReceiver is registered with. It is also sent as ACTION_ACTIVITY in
	 * every image request, so only reply intents carrying this exact action reach the receiver.
	 */
	public static final String ACTION = "com.zalnelix.phone.android.coupon.Home";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * the location-settings, settings and login results apart.
	 */
	private static final int LOCATION_SETTING_REQUEST = 1;
	private static final int USERLOGIN_REQUEST = 1024;
	private static final int SETTINGS_REQUEST = 1023;

	/**
	 * Group titles of the search tab. InitSearchTypeAndDist maps position 0 to dists, 1 to brands,
	 * 2 to banks and 3 to types, and expands groups by position. Reordering this array changes
	 * which data each title shows.
	 */
	public static final String[] SEARCH_CATAGORY = { "生活圈", "品牌专区", "银行信用卡专区",
			"优惠券分类" };
	/**
	 * Radii sent to queryAroundCoupons, indexed by distanceIndex in step with the labels of
	 * R.array.spinner_distance. Both arrays must have the same length and order; the default index
	 * 1 selects a radius of 1.
	 */
	public static final double[] DISTANCES = { 0.5, 1, 2, 3 };

	private static final int DIALOG_LOCATION_SETTING = 0;
	private static final int DIALOG_RELOCATE = 3;
	/**
	 * distanceTexts labels the distance dialog. typeTexts labels the type dialog and is rebuilt by
	 * every nearby query from the returned facets.
	 */
	String[] distanceTexts = null;
	String[] typeTexts = null;
	String currentTabTag = null;
	boolean gpsLocated = false;
	private String locationProvider;
	/**
	 * Index into both DISTANCES and distanceTexts. It changes only through the distance dialog,
	 * which then requeries the nearby list.
	 */
	int distanceIndex = 1;
	/**
	 * Index into typeTexts. It is reset to 0 whenever the distance changes, because the facet list
	 * it indexes belongs to the previous radius.
	 */
	int couponTypeIndex = 0;
	private static final int DIALOG_EXIT = 4;
	/**
	 * Both counters grow on first use, so the version check and the shortcut prompt run at most
	 * once per instance of this activity, not on every resume.
	 */
	private int check_status = 0;
	private int shortcut_check_status = 0;
	TabHost tHost = null;
	TabWidget tabWidget = null;
	LocationManagerProxy locationManager = null;
	LocationListener locationListener = null;
	GearLocator gearLocator = null;
	Address correctedAddr = null;
	CouponFacade facade = null;
	CustomTabContentFactory tabContentFactory = null;
	SimpleAdapter latestCouponsAdapter = null;
	SimpleAdapter hotCouponsAdapter = null;
	SimpleAdapter aroundCouponsAdapter = null;
	/**
	 * Backing lists of the adapters; rows are appended only on the UI thread in
	 * QueryTask.onPostExecute. A list's current size is sent to the facade as the paging offset,
	 * so clearing a list restarts paging at 0.
	 */
	ArrayList<HashMap<String, String>> latestList = null;
	ArrayList<HashMap<String, String>> hotList = null;
	ArrayList<HashMap<String, String>> aroundList = null;
	SimpleExpandableListAdapter cityInfoAdapter = null;
	ArrayList<HashMap<String, String>> cityInfoTitle = null;
	ArrayList<ArrayList<HashMap<String, String>>> cityInfoList = null;

	/**
	 * One flag per tab index, set once that tab's first load has started. The tab-change listener
	 * loads only while the flag is false. The location timeout clears the nearby flag so the next
	 * visit retries locating.
	 */
	boolean[] initState = new boolean[5];
	/**
	 * These flags turn false when a page comes back empty and true again when a page has rows.
	 * Only the scroll-triggered auto load-more reads them; tapping the footer ignores them.
	 */
	boolean hasMoreLatest = true;
	boolean hasMoreAround = true;
	boolean hasMoreHot = true;

	String[] tabDescs = null;
	Bitmap defaultImage = null;
	Bitmap loadingImage = null;
	Animation fadeIn = null;
	Animation fadeOut = null;

	ImageButton btnExit = null;
	ImageButton btnReload = null;

	private HashMap<String, Integer> typeResources = null;

	private KeywordService keywordService = null;

	/**
	 * Main-thread handler, used only to post and remove the location timeout.
	 */
	Handler handler = new Handler();

	/**
	 * Most recently started query. Only the reload button cancels it; every other starter just
	 * overwrites the reference, so earlier tasks still finish and append their rows.
	 */
	QueryTask currentTask = null;

	/**
	 * Root view per tab index, filled by CustomTabContentFactory and null until that tab's content
	 * has been created. Most helpers index into it without checking for null.
	 */
	View[] tabViews = null;

	ProgressDialog pDialog = null;
	/**
	 * Read by QueryTask.onPreExecute. True shows the footer loading indicator; queryAround sets it
	 * false because the locating panel is still on screen.
	 */
	boolean ishowDialog = true;
	/**
	 * Expanded state of the recommend and about-us sections. Both start true, so the first tap
	 * collapses the section and swaps in the right-pointing arrow.
	 */
	boolean appshown = true;
	boolean shown = true;

	/**
	 * Bitmap cache shared through GlobalContext and keyed by coupon id. Adapters read it and
	 * DataReceiver fills it.
	 */
	Cache<String, Bitmap> imageLoaded = null;

	SimpleExpandableListAdapter searchTypeAdapter = null;
	/**
	 * Filled in place by facade.queryDistsAndTypes in the background, then read on the UI thread
	 * to build the search groups.
	 */
	CouponTypesAndDists typeAndDist = null;
	DataReceiver dataReceiver = null;
	private SharedPreferences pref = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MobclickAgent.onError(this);
		// Panning instead of resizing keeps the tab bar in place when the keyboard opens over the
		// search field.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The global context is set up before its image cache and activity registry are used
		// further down. The service started here handles image downloads and is stopped again in
		// onDestroy.
		GlobalContext.getInstance().init();
		Intent intent = new Intent(this, ZalnelixCouponService.class);
		startService(intent);
		initTypeResources();
		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// The location proxy needs the map API key from resources. It is used both for provider
		// checks and for registering location listeners.
		locationManager = new LocationManagerProxy(this,
				getString(R.string.mapabc_apikey));
		gearLocator = new GearLocator(this);
		facade = CouponFacade.getFacade(this);
		defaultImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.default_coupon_image);
		loadingImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.placeholder_loading);
		tabDescs = new String[] { getString(R.string.home_tab1),
				getString(R.string.home_tab2), getString(R.string.home_tab3),
				getString(R.string.home_tab4), getString(R.string.home_tab5) };
		tabViews = new View[tabDescs.length];
		imageLoaded = GlobalContext.getInstance().getImageCache();
		distanceTexts = getResources().getStringArray(R.array.spinner_distance);
		// Only the "all coupons" choice exists until the first nearby query returns facets and
		// QueryTask replaces this array.
		typeTexts = new String[] { "全部优惠券" };
		typeAndDist = new CouponTypesAndDists();
		dataReceiver = new DataReceiver();
		btnExit = (ImageButton) findViewById(R.id.main_exit);
		btnExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_EXIT);
			}

		});
		// On the nearby and latest tabs this button reloads the list; on the search and info tabs
		// it opens FindCoupons. The tab listener swaps its icon to match.
		btnReload = (ImageButton) findViewById(R.id.main_reload);
		btnReload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Maps the current tab title back to its index. The more tab stays at -1 and the
				// tap is ignored.
				int index = -1;
				if (currentTabTag.equals(tabDescs[0])) {
					index = 0;
				} else if (currentTabTag.equals(tabDescs[1])) {
					index = 1;
				} else if (currentTabTag.equals(tabDescs[2])) {
					index = 2;
				} else if (currentTabTag.equals(tabDescs[3])) {
					index = 3;
				}
				if (index == -1) {
					return;
				}
				if (tabViews[index] == null) {
					return;
				}
				// On the nearby tab a reload is ignored while the list is hidden, that is while
				// locating or while the empty tip is shown.
				if (index == 0
						&& tabViews[index].findViewById(
								R.id.coupon_list_around).getVisibility() != View.VISIBLE) {
					return;
				}

				// A cancelled AsyncTask does not reach onPostExecute, so its rows cannot land in
				// the list that is about to be cleared.
				if (currentTask != null) {
					currentTask.cancel(true);
				}

				switch (index) {
				case 0:
					// Clearing the list also resets the paging offset, so the new query fetches
					// from the first row.
					aroundList.clear();
					aroundCouponsAdapter.notifyDataSetChanged();
					break;
				case 1:
				case 2:
					startActivity(new Intent(Home.this, FindCoupons.class));
					return; // these tabs have nothing to reload
				case 3:
					latestList.clear();
					latestCouponsAdapter.notifyDataSetChanged();
					break;
				}

				// A new task is created each time because an AsyncTask instance can run only once.
				currentTask = new QueryTask();
				ishowDialog = true;
				currentTask.execute(tabDescs[index]);
			}

		});
		initAd();
		initAdapter();
		initTab();
		// 其他页面跳转过来时可指定要选择的 tab
		Intent fromIntent = getIntent();
		// Callers may pass "selected" to choose the starting tab; it defaults to 2. A value
		// outside 0..4 would throw when indexing tabDescs.
		int index = fromIntent.getIntExtra("selected", 2);
		currentTabTag = tabDescs[index];
		// The flag is set before switching tabs so the tab-change listener does not start a second
		// first load for the same tab.
		initState[index] = true;
		getTabHost().setCurrentTab(index);
		// Only tabs 3, 0 and 1 need a first load here; tabs 2 and 4 show static content.
		if (index == 3) {
			// 优惠券第一次默认打开
			currentTask = new QueryTask();
			currentTask.execute(tabDescs[index]);
		} else if (index == 0) {
			// 生活圈第一次默认打开
			initLocation();
		} else if (index == 1) {
			// 从服务端加载搜索分类
			initState[1] = true;
			new InitSearchTypeAndDist().execute();
		}
		// Registered so finishActs can later close this activity together with the others.
		GlobalContext.getInstance().registerAct(this);
		if (!NetworkUtil.getNetStatus(this)) {
			Toast.makeText(this, R.string.nonetword_tip, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Tapping the banner body opens FindCoupons. The close button hides the whole banner container
	 * until the view is rebuilt.
	 */
	protected void initAd() {
		final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.ad_container);
		final LinearLayout adBdy = (LinearLayout) findViewById(R.id.ad_body);
		final ImageButton adClose = (ImageButton) findViewById(R.id.ad_close);
		adBdy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Home.this, FindCoupons.class));
			}
		});
		adClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				adContainer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Maps category, brand, bank and city-board titles to icons by exact text. "医疗健康" and "医疗健康 "
	 * with a trailing space are separate keys; the spaced one matches the city-info child title of
	 * the same text.
	 */
	private void initTypeResources() {
		typeResources = new HashMap<String, Integer>();
		typeResources.put("餐饮美食", R.drawable.cyms);
		typeResources.put("教育培训", R.drawable.jypx);
		typeResources.put("身边服务", R.drawable.sbfw);
		typeResources.put("休闲服务", R.drawable.xxfw);
		typeResources.put("旅游出行", R.drawable.lycx);
		typeResources.put("健身美容", R.drawable.jsmr);
		typeResources.put("车辆服务", R.drawable.clfw);
		typeResources.put("房产家居", R.drawable.fcjj);
		typeResources.put("购物服务", R.drawable.gwfw);
		typeResources.put("医疗健康", R.drawable.yljk);
		typeResources.put("金融服务", R.drawable.jrfw);
		typeResources.put("商务服务", R.drawable.swfw);
		typeResources.put("肯德基", R.drawable.brand_kfc);
		typeResources.put("吉野家", R.drawable.brand_jyj);
		typeResources.put("麦当劳", R.drawable.brand_mdl);
		typeResources.put("真功夫", R.drawable.brand_zgf);
		typeResources.put("必胜客", R.drawable.brand_bsk);
		typeResources.put("招商银行", R.drawable.zhaoshang);
		typeResources.put("中国银行", R.drawable.zhongguo);
		typeResources.put("工商银行", R.drawable.gongshang);
		typeResources.put("建设银行", R.drawable.jianshe);
		typeResources.put("交通银行", R.drawable.jiaotong);
		typeResources.put("民生银行", R.drawable.minsheng);
		typeResources.put("华夏银行", R.drawable.huaxia);
		typeResources.put("平安银行", R.drawable.pinan);
		typeResources.put("广发银行", R.drawable.guangfa);
		typeResources.put("北京银行", R.drawable.beijing);
		typeResources.put("商场打折", R.drawable.city_info_dazhe);
		typeResources.put("品牌特卖", R.drawable.city_info_temai);
		typeResources.put("超市促销", R.drawable.city_info_cuxiao);
		typeResources.put("免费试用", R.drawable.city_info_shiyong);
		typeResources.put("精选剧场", R.drawable.city_info_juchang);
		typeResources.put("展览汇聚", R.drawable.city_info_zhanlan);
		typeResources.put("影视赏析", R.drawable.city_info_yingshi);
		typeResources.put("活动分享", R.drawable.city_info_huodong);
		typeResources.put("奢侈败家子", R.drawable.city_info_shechi);
		typeResources.put("天使爱美丽", R.drawable.city_info_tianshiaimeili);
		typeResources.put("婚嫁课堂", R.drawable.city_info_hunshi);
		typeResources.put("明星潮范儿", R.drawable.city_info_chaofaner);
		typeResources.put("淘小店", R.drawable.city_info_taodian);
		typeResources.put("夜时尚", R.drawable.city_info_yeshishang);
		typeResources.put("静心阅读地", R.drawable.city_info_yuedu);
		typeResources.put("逛景儿", R.drawable.city_info_guangjing);
		typeResources.put("奢华大餐", R.drawable.city_info_dacan);
		typeResources.put("特色吃喝", R.drawable.city_info_tesechihe);
		typeResources.put("美食DIY", R.drawable.city_info_meishidiy);
		typeResources.put("健康饮食", R.drawable.city_info_jiankangyinshi);
		typeResources.put("周边自驾", R.drawable.city_info_zhoubianzijia);
		typeResources.put("行走国内", R.drawable.city_info_xingzouguonei);
		typeResources.put("环游世界", R.drawable.city_info_huanyoushijie);
		typeResources.put("装修那些事儿", R.drawable.city_info_zhuangxiu);
		typeResources.put("房产置业", R.drawable.city_info_fanchan);
		typeResources.put("园艺工坊", R.drawable.city_info_yuanyi);
		typeResources.put("社区生活", R.drawable.city_info_shequshenghuo);
		typeResources.put("医疗健康 ", R.drawable.city_info_yiliaojiankang);
		typeResources.put("交通", R.drawable.city_info_jiaotong);
		typeResources.put("物价", R.drawable.city_info_wujia);
	}

	/**
	 * Each resume registers DataReceiver, and onPause unregisters it. Image replies that arrive
	 * while paused are lost, and those rows request their image again on their next getView.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 初始化数据
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION);
		registerReceiver(dataReceiver, intentFilter);
		boolean isAutoVersionCheck = pref.getBoolean(
				"setting_auto_version_check", false);
		// Runs only when the user has enabled automatic version checking, and only on the first
		// resume.
		if (check_status == 0 && isAutoVersionCheck) {
			new VersionCheck().execute();
			check_status++;
		}
		boolean isShortCutInstalled = pref.getBoolean(
				"setting_shortcut_installed", false);
		// Until the shortcut is recorded as installed, the first resume offers to add it. The
		// neutral button records the same flag without creating the shortcut.
		if (shortcut_check_status == 0 && !isShortCutInstalled) {
			shortcut_check_status++;
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.spinner_prompt)
					.setMessage(R.string.tip_shortcut_add)
					.setNegativeButton(R.string.btn_cancel, null)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									installShortcut();
								}
							})
					.setNeutralButton("不再提醒",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									SharedPreferences.Editor ed = pref.edit();
									ed.putBoolean(
											"setting_shortcut_installed", true);
									ed.commit();
								}
							}).create().show();
		}
	}
	/**
	 * Broadcasts the launcher's install-shortcut intent, pointing at Welcome with duplicates
	 * disabled. It then records setting_shortcut_installed so onResume stops asking, whether or
	 * not a launcher acted on the broadcast.
	 */
	private void installShortcut(){
		final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
        // 创建该应用程序主入口的快捷方式
		Intent shortcutIntent = new Intent(ACTION_ADD_SHORTCUT);
        // 获得应用程序名
        String title=getString(R.string.app_name);
        // 设置快捷方式名
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // 不允许重复创建
        shortcutIntent.putExtra("duplicate", false);
        // 指定快捷方式所运行的程序
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, Welcome.class));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // 载入应用程序图标
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
        Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
        sendBroadcast(shortcutIntent);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean(
                "setting_shortcut_installed", true);
        ed.commit();
	}
	
	/**
	 * Undoes the registration made in onResume, keeping the two calls paired.
	 */
	@Override
	protected void onPause() {
		if (dataReceiver != null) {
			unregisterReceiver(dataReceiver);
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Adds one tab per title with an empty indicator and inserts a custom icon-and-text view into
	 * each indicator, whose root is cast to RelativeLayout. The images array must match tabDescs
	 * in length and order.
	 */
	private void initTab() {
		int[] images = new int[] { R.drawable.home_around,
				R.drawable.home_search, R.drawable.home_hot,
				R.drawable.home_latest, R.drawable.home_more };
		tabContentFactory = new CustomTabContentFactory(tabDescs);
		tHost = getTabHost();
		tabWidget = getTabWidget();
		for (int i = 0; i < tabDescs.length; i++) {
			tHost.addTab(tHost.newTabSpec(tabDescs[i]).setIndicator("")
					.setContent(tabContentFactory));
			RelativeLayout rl = (RelativeLayout) tabWidget.getChildAt(i);
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			llp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rl.addView(makeTab(tabDescs[i], images[i]), llp);
		}
		Drawable noDraw = getResources().getDrawable(R.drawable.no);
		// Build.VERSION.SDK is the API level as a string. Levels 7 and below name the strip fields
		// mBottomLeftStrip and mBottomRightStrip, later ones mLeftStrip and mRightStrip;
		// reflection sets whichever pair exists to R.drawable.no. Any failure is only logged.
		if (Integer.valueOf(Build.VERSION.SDK) <= 7) {
			try {
				java.lang.reflect.Field mBottomLeftStrip = tabWidget.getClass()
						.getDeclaredField("mBottomLeftStrip");
				java.lang.reflect.Field mBottomRightStrip = tabWidget
						.getClass().getDeclaredField("mBottomRightStrip");
				if (!mBottomLeftStrip.isAccessible()) {
					mBottomLeftStrip.setAccessible(true);
				}
				if (!mBottomRightStrip.isAccessible()) {
					mBottomRightStrip.setAccessible(true);
				}
				mBottomLeftStrip.set(tabWidget, noDraw);
				mBottomRightStrip.set(tabWidget, noDraw);
			} catch (Exception e) {
				Log.e(TAG, "tabWidget", e);
			}
		} else {
			try {
				java.lang.reflect.Field mBottomLeftStrip = tabWidget.getClass()
						.getDeclaredField("mLeftStrip");
				java.lang.reflect.Field mBottomRightStrip = tabWidget.getClass()
						.getDeclaredField("mRightStrip");
				if (!mBottomLeftStrip.isAccessible()) {
					mBottomLeftStrip.setAccessible(true);
				}
				if (!mBottomRightStrip.isAccessible()) {
					mBottomRightStrip.setAccessible(true);
				}
				mBottomLeftStrip.set(tabWidget, noDraw);
				mBottomRightStrip.set(tabWidget, noDraw);
			} catch (Exception e) {
				Log.e(TAG, "tabWidget", e);
			}
		}
		// The selected tab gets the highlight background and all others become transparent. The
		// same loop runs again after every tab change.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			View view = tabWidget.getChildAt(i);
			if (tHost.getCurrentTab() == i) {
				view.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_widget_sel));
			} else {
				view.setBackgroundResource(android.R.color.transparent);
			}
		}
		tHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// currentTabTag drives the reload button and decides which footer
				// QueryTask.onPreExecute animates.
				currentTabTag = tabId;
				if (tabDescs[0].equals(tabId) || tabDescs[3].equals(tabId)) {
					btnReload
							.setImageResource(R.drawable.title_reload_selector);
					btnReload.setVisibility(View.VISIBLE);
				} else if (tabDescs[1].equals(tabId)
						|| tabDescs[2].equals(tabId)) {
					btnReload.setImageResource(R.drawable.iwant_selector);
					btnReload.setVisibility(View.VISIBLE);
				} else {
					btnReload.setVisibility(View.GONE);
				}
				// Latest and search load on first visit only. Nearby relocates on every visit
				// while no address is known, not just the first.
				if (tabId.equals(tabDescs[3]) && !initState[3]) {
					currentTask = new QueryTask();
					ishowDialog = true;
					currentTask.execute(tabDescs[3]);
				} else if (tabId.equals(tabDescs[0])
						&& (!initState[0] || (correctedAddr == null))) {
					initLocation();
				} else if (tabId.equals(tabDescs[1]) && !initState[1]) {
					initState[1] = true;
					new InitSearchTypeAndDist().execute();
				}
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					View view = tabWidget.getChildAt(i);
					if (tHost.getCurrentTab() == i) {
						view.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.bg_widget_sel));
					} else {
						view.setBackgroundResource(android.R.color.transparent);
					}
				}
			}

		});
	}

	/**
	 * Needs the gps or the network provider to be enabled. Otherwise it shows a toast and a dialog
	 * offering the settings screen; after a RESULT_OK from that screen, onActivityResult calls
	 * this method again if the nearby tab is current.
	 */
	public void initLocation() {
		// 判断gps或网络定位是否开启
		if (!locationManager.isProviderEnabled("gps")
				&& !locationManager.isProviderEnabled("network")) {
			Toast.makeText(this, R.string.locationsetting_open_tip,
					Toast.LENGTH_SHORT).show();
			showDialog(DIALOG_LOCATION_SETTING);
		} else {
			new InitLocationTask().execute("network");
		}
	}

	/**
	 * showDialog builds each id only once and then reuses the dialog, so the state captured in
	 * these builders, such as exitChoices, lasts between showings.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOCATION_SETTING:
			return new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle("提示")
					.setMessage("您没有打开GPS或网络定位，是否进行设置")
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								// 点击"确认"按钮之后打开定位设置
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(
											intent,
											LOCATION_SETTING_REQUEST);
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								// 点击"取消"按钮之后不再定位，直接刷新周边界面
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Declining the settings screen leaves no address.
									// afterAroundQuery then hides the locating panel and shows the
									// empty tip.
									afterAroundQuery();
								}
							}).create();
		// Relocate offers a single GPS option. It clears the address so InitLocationTask's "gps"
		// path falls back to the last known positions and registers new listeners.
		case DIALOG_RELOCATE:
			final String[] items = { "使用GPS获取精确位置" };
			AlertDialog.Builder locationDialogBbuilder = new AlertDialog.Builder(
					this);
			locationDialogBbuilder.setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (!locationManager
									.isProviderEnabled("gps")) {
								Toast.makeText(Home.this, "请打开GPS",
										Toast.LENGTH_SHORT).show();
							} else {
								correctedAddr = null;
								new InitLocationTask()
										.execute("gps");
							}
						}
					});
			locationDialogBbuilder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return locationDialogBbuilder.create();
		case DIALOG_EXIT: {
			// A one-element array lets the listener record the checkbox state. Because the dialog
			// is reused, a ticked box stays ticked the next time it opens.
			final boolean[] exitChoices = new boolean[1];
			Dialog dialog = new AlertDialog.Builder(Home.this)
					.setIcon(android.R.drawable.ic_menu_help)
					.setTitle(R.string.exit_tip)
					.setMultiChoiceItems(
							new String[] { getString(R.string.clearcache_tip) },
							exitChoices,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									exitChoices[which] = isChecked;
								}
							})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The cache directory is deleted only when the box is ticked,
									// and always before the process exits.
									if (exitChoices[0]) {
										clearCache();
									}
									exit();
								}

							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							}).create();
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Only RESULT_OK results are handled; any other result code falls through without action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK: {
			switch (requestCode) {
			case LOCATION_SETTING_REQUEST: {
				if (tabDescs[0].equals(currentTabTag)) {
					initLocation();
				}
				break;
			}
			case SETTINGS_REQUEST: {
				// The adapters read setting_show_list_pic on every getView, so notifying them is
				// enough to apply changed settings to visible rows.
				latestCouponsAdapter.notifyDataSetChanged();
				hotCouponsAdapter.notifyDataSetChanged();
				aroundCouponsAdapter.notifyDataSetChanged();
				break;
			}
			// After a login, child 1 of the user row on the more tab is relabelled as logout with
			// the stored user name.
			case USERLOGIN_REQUEST: {
				if (tabViews[4] != null) {
					RelativeLayout userView = (RelativeLayout) tabViews[4]
							.findViewById(R.id.more_user_layout);
					if (userView != null) {
						TextView userTipTextView = (TextView) userView
								.getChildAt(1);
						if (userTipTextView != null) {
							userTipTextView.setText(getString(R.string.user_opt_logout) + "(当前用户："
									+ pref.getString("login_username", "") + ")");
						}
					}
				}
				break;
			}
			}
			break;
		}
		}
	}

	/**
	 * Chooses between the list and the empty tip by the size of aroundList, and always hides the
	 * locating panel. The title bar stays visible in both cases.
	 */
	public void afterAroundQuery() {
		View root = tabViews[0];
		if (aroundList.size() > 0) {
			toggleView(root.findViewById(R.id.home_around_title_ll),
					View.VISIBLE);
			toggleView(root.findViewById(R.id.coupon_list_around),
					View.VISIBLE);
			toggleView(root.findViewById(R.id.coupon_list_tip), View.GONE);
		} else {
			toggleView(root.findViewById(R.id.home_around_title_ll),
					View.VISIBLE);
			toggleView(root.findViewById(R.id.coupon_list_around), View.GONE);
			toggleView(root.findViewById(R.id.coupon_list_tip), View.VISIBLE);
		}
		toggleView(root.findViewById(R.id.home_around_locating_ll), View.GONE);
	}

	/**
	 * Runs on each new fix. It does nothing without an address, recomputes distances for rows
	 * already shown, and queries only when the list is empty, so moving does not refetch a loaded
	 * page.
	 */
	public void updateAroundData() {
		if (correctedAddr != null) {
			showLocation();
			Log.i(TAG, "aroundList" + aroundList);
			if (aroundList.size() > 0) {
				// Example: a haversine result of 0.73519 formats to "0.7352", and formatDistance
				// turns that into "735.0m"; 2.34567 becomes "2.3457" and then "2.35km".
				// formatDistance reads the value in the units of DistanceUtils.RADIUS as
				// kilometres.
				DecimalFormat df = new DecimalFormat("#.####");// 最多保留四位小数
				for (int i = 0; i < aroundList.size(); i++) {
					HashMap<String, String> data = aroundList.get(i);
					// Only rows with a non-empty coords string are updated. Their clat and clon
					// must parse as doubles or parseDouble throws; other rows keep the distance
					// the server sent.
					if (StringUtil.valid(data.get("coords"), true)) {
						String distance = String
								.valueOf(df.format(DistanceUtils.haversine(
										correctedAddr.getLatitude() * DistanceUtils.DEGREES_TO_RADIANS,
										correctedAddr.getLongitude() * DistanceUtils.DEGREES_TO_RADIANS,
										Double.parseDouble(data.get("clat")) * DistanceUtils.DEGREES_TO_RADIANS,
										Double.parseDouble(data.get("clon")) * DistanceUtils.DEGREES_TO_RADIANS,
										DistanceUtils.RADIUS)));
						distance = formatDistance(distance);
						data.put("distance", distance);
					}
				}
				aroundCouponsAdapter.notifyDataSetChanged();
			} else {
				// 当前位置获取了之后再查询
				queryAround();
			}
		}
	}

	/**
	 * Back never closes the screen directly; it opens the exit dialog and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DIALOG_EXIT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishes every registered activity, then ends the whole process with System.exit(0).
	 */
	protected void exit() {
		finishActs();
		System.exit(0);
	}

	protected void finishActs() {
		// Walks the activities registered through GlobalContext, skipping null entries and those
		// already finishing, and finishes this one last.
		for (Activity act : GlobalContext.getInstance().getActs()) {
			if (act != null && !act.isFinishing()) {
				act.finish();
			}
		}
		Home.this.finish();
	}

	/**
	 * Removes the app's cache directory through FileUtils.deleteFile.
	 */
	private void clearCache() {
		File cacheDir = Home.this.getCacheDir();
		FileUtils.deleteFile(cacheDir);
	}

	/**
	 * Receives download replies from ZalnelixCouponService. The reply echoes the "request" bundle
	 * with the tab index and row tag that sendImageLoadRequest sent.
	 */
	class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			int status = intent.getIntExtra("status", -1);
			Log.i(TAG, "response received. status=" + status);
			Bundle request = intent.getBundleExtra("request");
			if (request == null) {
				return;
			}
			int index = request.getInt("index", -1);
			String tag = request.getString("tag");
			// A reply for an out-of-range index, or for a tab whose view has not been built, is
			// dropped.
			if (index < 0 || index >= tabViews.length
					|| tabViews[index] == null) {
				return;
			}
			// The row's ImageView carries the coupon id as its tag. A recycled view already
			// retagged for another row no longer matches, so a late reply cannot overwrite it.
			ImageView iv = (ImageView) tabViews[index].findViewWithTag(tag);
			byte[] data = intent.getByteArrayExtra("data");
			// A failed download shows the default image but is not cached, so the row asks again
			// on its next getView.
			if (status == -1 || data == null) {
				if (iv != null) {
					iv.setImageBitmap(defaultImage);
				}
				return;
			} else {
				Bitmap image = BitmapFactory
						.decodeByteArray(data, 0, data.length);
				if (image != null) {
					if (iv != null) {
						iv.setImageBitmap(image);
					}
					// Only successfully decoded bitmaps are cached, keyed by the same tag the
					// adapters look up.
					imageLoaded.put(tag, image);
				} else {
					if (iv != null) {
						iv.setImageBitmap(defaultImage);
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.home_menu_setting:
			Intent intent = new Intent(this, CouponPreferences.class);
			startActivityForResult(intent, SETTINGS_REQUEST);
			return false;
		case R.id.home_menu_exit:
			showDialog(DIALOG_EXIT);
			return true;
		}
		return false;
	}

	/**
	 * Stops location updates and the pending timeout, tears down the global context, and stops the
	 * service started in onCreate.
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "Home.onDestroy().");
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		handler.removeCallbacks(locationTimeoutProcess);
		GlobalContext.getInstance().destroy();
		Intent intent = new Intent(this, ZalnelixCouponService.class);
		stopService(intent);
		super.onDestroy();
	}

	/**
	 * Inflates a tab indicator with the given icon and title.
	 */
	public View makeTab(String spec, int image) {
		View tab = getLayoutInflater().inflate(R.layout.tabitem, null);
		ImageView iv = (ImageView) tab.findViewById(R.id.home_tab_image);
		TextView tv = (TextView) tab.findViewById(R.id.home_tab_text);
		iv.setImageDrawable(getResources().getDrawable(image));
		tv.setText(spec);
		return tab;
	}

	/**
	 * Returns the installed versionName, or "" if the package lookup fails. The about page shows
	 * it and VersionCheck sends it.
	 */
	public String getVersion() {
		String versionname = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi;
			pi = pm.getPackageInfo(getPackageName(), 0);
			versionname = pi.versionName;
			Log.i(TAG, "versionname=" + versionname);
		} catch (PackageManager.NameNotFoundException e) {
			// 取不到版本号时返回空串
		}
		return versionname;
	}

	/**
	 * The fields and rids arrays pair map keys with views in R.layout.coupon_info by position, so
	 * they must keep the same length and order. The three coupon adapters differ only in their
	 * list and in the tab index their image replies return to.
	 */
	private void initAdapter() {
		latestList = new ArrayList<HashMap<String, String>>();
		hotList = new ArrayList<HashMap<String, String>>();
		aroundList = new ArrayList<HashMap<String, String>>();
		cityInfoList = new ArrayList<ArrayList<HashMap<String, String>>>();
		cityInfoTitle = new ArrayList<HashMap<String, String>>();
		initCityInfoList();

		final String[] fields = { "ctitle", "cdateline", "caddress", "ctel",
				"cviewinfo", "distance" };
		final int[] rids = { R.id.coupon_title, R.id.coupon_dateline,
				R.id.coupon_address, R.id.coupon_tel, R.id.coupon_viewinfo,
				R.id.coupon_distance };

		// Besides the default text binding, each row loads its picture through the shared cache
		// and the download service.
		latestCouponsAdapter = new SimpleAdapter(this, latestList,
				R.layout.coupon_info, fields, rids) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final HashMap<String, String> data = (HashMap<String, String>) getItem(position);
				View view = super.getView(position, convertView, parent);
				ImageView iv = (ImageView) view.findViewById(R.id.coupon_image);
				boolean showListPic = pref.getBoolean("setting_show_list_pic",
						true);
				// Reads the picture setting on every row, so changing it takes effect on the next
				// redraw.
				if (!showListPic) {
					if (iv != null) {
						iv.setVisibility(View.GONE);
					}
				} else {
					iv.setVisibility(View.VISIBLE);
					String tag = data.get("cid");
					// Cache miss: the view is tagged with the coupon id, shows the loading
					// placeholder and asks the service for curl. A view is retagged each time it
					// is rebound to a different row.
					if (iv != null && !imageLoaded.containsKey(tag)) {
						String curl = data.get("curl");
						iv.setTag(data.get("cid"));// tag是列表中每个view对应的tag
						iv.setImageBitmap(loadingImage);
						// Index 3 sends the reply to the latest tab's view in DataReceiver.
						sendImageLoadRequest(curl, 3, tag);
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

		hotCouponsAdapter = new SimpleAdapter(this, hotList,
				R.layout.coupon_info, fields, rids) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final HashMap<String, String> data = (HashMap<String, String>) getItem(position);
				View view = super.getView(position, convertView, parent);
				ImageView iv = (ImageView) view.findViewById(R.id.coupon_image);
				boolean showListPic = pref.getBoolean("setting_show_list_pic",
						true);
				if (!showListPic) {
					if (iv != null) {
						iv.setVisibility(View.GONE);
					}
				} else {
					iv.setVisibility(View.VISIBLE);
					String tag = data.get("cid");
					if (iv != null && !imageLoaded.containsKey(tag)) {
						String curl = data.get("curl");
						iv.setTag(data.get("cid"));
						iv.setImageBitmap(loadingImage);
						sendImageLoadRequest(curl, 2, tag);
						Log.i(TAG, "ImageLoader2:" + curl + " tag=" + tag
								+ " title=" + data.get("ctitle"));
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

		aroundCouponsAdapter = new SimpleAdapter(this, aroundList,
				R.layout.coupon_info, fields, rids) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final HashMap<String, String> data = (HashMap<String, String>) getItem(position);
				View view = super.getView(position, convertView, parent);
				ImageView iv = (ImageView) view.findViewById(R.id.coupon_image);
				boolean showListPic = pref.getBoolean("setting_show_list_pic",
						true);
				if (!showListPic) {
					if (iv != null) {
						iv.setVisibility(View.GONE);
					}
				} else {
					iv.setVisibility(View.VISIBLE);
					String tag = data.get("cid");
					if (iv != null && !imageLoaded.containsKey(tag)) {
						String curl = data.get("curl");
						iv.setTag(data.get("cid"));
						iv.setImageBitmap(loadingImage);
						// Index 0 sends the reply to the nearby tab's view in DataReceiver.
						sendImageLoadRequest(curl, 0, tag);
						Log.i(TAG, "ImageLoader2:" + curl + " tag=" + tag
								+ " title=" + data.get("ctitle"));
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

		// Groups come from cityInfoTitle, keyed by "name". Children are the fixed board entries
		// shown with the coupon row layout.
		cityInfoAdapter = new SimpleExpandableListAdapter(this, cityInfoTitle,
				R.layout.listitem_expanded, R.layout.listitem_collapse,
				new String[] { "name" }, new int[] { R.id.listitem_name },
				cityInfoList, R.layout.coupon_info, fields, rids) {

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				final View view = super.getChildView(groupPosition,
						childPosition, isLastChild, convertView, parent);
				final HashMap<String, String> childData = (HashMap<String, String>) getChild(
						groupPosition, childPosition);
				ImageView iv = (ImageView) view.findViewById(R.id.coupon_image);
				if (iv != null) {
					String name = childData.get("ctitle");
					// The icon is chosen by exact title in typeResources; unknown titles get the
					// default coupon image.
					if (typeResources.containsKey(name)) {
						iv.setImageResource(typeResources.get(name));
					} else {
						iv.setImageResource(R.drawable.default_coupon_image);
					}
				}
				// City boards fill only title and description, so the address, phone, view-count
				// and distance lines are hidden.
				toggleView(view.findViewById(R.id.coupon_address), View.GONE);
				toggleView(view.findViewById(R.id.coupon_tel), View.GONE);
				toggleView(view.findViewById(R.id.coupon_viewinfo), View.GONE);
				toggleView(view.findViewById(R.id.coupon_distance), View.GONE);
				return view;
			}
		};
	}

	/**
	 * Builds eight fixed groups, each title added together with its children so the two lists stay
	 * aligned by index. cid holds a fixed id string passed on to CityInfoList, ctitle keys
	 * typeResources, and cdateline carries the description shown in the date slot.
	 */
	private void initCityInfoList() {
		cityInfoTitle.add(makeItem("name", "疯狂折扣"));
		ArrayList<HashMap<String, String>> temp1 = new ArrayList<HashMap<String, String>>();
		temp1.add(makeItem("cid", "1838585", "ctitle", "商场打折", "cdateline",
				"省钱才是王道！各大商场的打折信息应有尽有，总会有你需要的~"));
		temp1.add(makeItem("cid", "1838590", "ctitle", "品牌特卖", "cdateline",
				"你喜欢的牌子有没有在打折？"));
		temp1.add(makeItem("cid", "1838588", "ctitle", "超市促销", "cdateline",
				"哪些超市在促销？哪些生活必需品又降价了？超市促销一网打尽！"));
		temp1.add(makeItem("cid", "1838587", "ctitle", "免费试用", "cdateline",
				"不花钱 免费试 分享你的使用心得"));
		cityInfoList.add(temp1);
		cityInfoTitle.add(makeItem("name", "文化播报"));
		ArrayList<HashMap<String, String>> temp2 = new ArrayList<HashMap<String, String>>();
		temp2.add(makeItem("cid", "1838566", "ctitle", "精选剧场", "cdateline",
				"提供最新最全的话剧演出和剧场活动信息,定期的精选剧目推荐,热爱话剧的Fans们，一起进来讨论交流吧!"));
		temp2.add(makeItem("cid", "1838567", "ctitle", "展览汇聚", "cdateline",
				"这里是艺术的沙龙,时尚的殿堂,在这里你可以分享和体验到艺术的盛宴..."));
		temp2.add(makeItem("cid", "1838568", "ctitle", "影视赏析", "cdateline",
				"最新最全的影讯平台，了解热播大片的上映时间，分享观影后的麻辣点评..."));
		temp2.add(makeItem("cid", "1838569", "ctitle", "活动分享", "cdateline",
				"网罗最精彩的大型节日,培训,讲座等北京地区各领域同城活动信息..."));
		cityInfoList.add(temp2);
		cityInfoTitle.add(makeItem("name", "伊人风尚"));
		ArrayList<HashMap<String, String>> temp3 = new ArrayList<HashMap<String, String>>();
		temp3.add(makeItem("cid", "1838593", "ctitle", "奢侈败家子", "cdateline",
				"衣柜里面总是缺那一件衣服 鞋柜里面也总是少那一双鞋 所以~我们只能 一直败 一直败"));
		temp3.add(makeItem("cid", "1838560", "ctitle", "天使爱美丽", "cdateline",
				"我们就是爱美丽~爱漂亮衣服 爱漂亮包包 爱美鞋..."));
		temp3.add(makeItem("cid", "1838563", "ctitle", "婚嫁课堂", "cdateline",
				"礼物 妆容 典礼 蜜月 摄影 配饰一个都不能少！"));
		temp3.add(makeItem("cid", "1838565", "ctitle", "明星潮范儿", "cdateline",
				"学习明星的搭配方法，让你路人变达人！"));
		cityInfoList.add(temp3);
		cityInfoTitle.add(makeItem("name", "玩转京城"));
		ArrayList<HashMap<String, String>> temp4 = new ArrayList<HashMap<String, String>>();
		temp4.add(makeItem("cid", "1838579", "ctitle", "淘小店", "cdateline",
				"京城里哪家小铺最有特色,哪家小店最具创意,想淘到有意思的小玩意儿,那就进来看看吧...."));
		temp4.add(makeItem("cid", "1838582", "ctitle", "夜时尚", "cdateline",
				"提供夜生活行动指南，喜欢夜店泡吧的朋友让你的夜生活变得丰富多彩。"));
		temp4.add(makeItem("cid", "1838581", "ctitle", "静心阅读地", "cdateline",
				"寻找京城里最适合阅读的静心角落..."));
		temp4.add(makeItem("cid", "1838583", "ctitle", "逛景儿", "cdateline",
				"你是不是没事儿也喜欢闲逛,不在乎时间,也没有目的地,满北京的到处看风景..."));
		cityInfoList.add(temp4);
		cityInfoTitle.add(makeItem("name", "慢品美食"));
		ArrayList<HashMap<String, String>> temp5 = new ArrayList<HashMap<String, String>>();
		temp5.add(makeItem("cid", "1838574", "ctitle", "奢华大餐", "cdateline",
				"什么才算得上是奢华,怎样的餐才算是大餐,好美食的你又吃过哪些大餐....."));
		temp5.add(makeItem("cid", "1838576", "ctitle", "特色吃喝", "cdateline",
				"这里推荐京城最特色的餐饮去处,最独特的美食体验,使大家在吃喝之余,还能享受到别致情趣...."));
		temp5.add(makeItem("cid", "1838577", "ctitle", "美食DIY", "cdateline",
				"谁说做饭是件麻烦事,自己动手,也同样能够享受美食所带来的乐趣!"));
		temp5.add(makeItem("cid", "1838578", "ctitle", "健康饮食", "cdateline",
				"怎样才能吃的健康,吃的营养,通过饮食达到调理身体，强壮体魄的目的...."));
		cityInfoList.add(temp5);
		cityInfoTitle.add(makeItem("name", "人在旅途"));
		ArrayList<HashMap<String, String>> temp6 = new ArrayList<HashMap<String, String>>();
		temp6.add(makeItem("cid", "1838573", "ctitle", "周边自驾", "cdateline",
				"关上家门，拿好钥匙，穿双舒服的鞋，带上个Mp3，揣上点Money...北京周边，走起来！"));
		temp6.add(makeItem("cid", "1838580", "ctitle", "行走国内", "cdateline",
				"花鸟鱼虫，山川树木，天文地理，古往今来--中国之大，无所不容！走遍祖国的大好河山。"));
		temp6.add(makeItem("cid", "1838575", "ctitle", "环游世界", "cdateline",
				"迷失在地图上每一道短暂的光阴，搜集世界上每一次的风和日丽，坐上梦想的热气球，寻找旅行的意义。"));
		cityInfoList.add(temp6);
		cityInfoTitle.add(makeItem("name", "生活家居"));
		ArrayList<HashMap<String, String>> temp7 = new ArrayList<HashMap<String, String>>();
		temp7.add(makeItem("cid", "1838570", "ctitle", "装修那些事儿", "cdateline",
				"装饰我们的房间是一个永恒的话题，简单的DIY、旧物改造、巧妙的搭配...快来一起装扮小屋吧！"));
		temp7.add(makeItem("cid", "1838572", "ctitle", "房产置业", "cdateline",
				"最新的购房政策、一手的置业动态，需要了解的人进来聊聊。"));
		temp7.add(makeItem("cid", "1838571", "ctitle", "园艺工坊", "cdateline",
				"方寸之地，随意的几盆花花草草，一点点花费+一点点创意，让你的爱巢温馨又浪漫！"));
		cityInfoList.add(temp7);
		cityInfoTitle.add(makeItem("name", "公共服务"));
		ArrayList<HashMap<String, String>> temp8 = new ArrayList<HashMap<String, String>>();
		temp8.add(makeItem("cid", "1838584", "ctitle", "社区生活", "cdateline",
				"关注城市的生活类信息,生活在北京,你需要了解到的事情...."));
		temp8.add(makeItem("cid", "1838586", "ctitle", "交通", "cdateline",
				"北京的交通问题,一直是令大家最为关注,也最为头疼的,这里也会定时更新北京最新的交通提示情况...."));
		temp8.add(makeItem("cid", "1838589", "ctitle", "医疗健康 ", "cdateline",
				"如果你也认为吃药贵,看病难,那么请关心自己的身体,注意自己的健康..."));
		temp8.add(makeItem("cid", "1838591", "ctitle", "物价", "cdateline",
				"京城物价一直是大家最为关心,和我们的生活最为密切的问题了..."));
		cityInfoList.add(temp8);
	}

	/**
	 * Turns alternating key and value arguments into a map. ("a","1","b") gives {a=1}, because
	 * len/2 pairs are read and a trailing odd key is ignored; a repeated key keeps its last value.
	 */
	protected HashMap<String, String> makeItem(String... args) {
		HashMap<String, String> item = new HashMap<String, String>();
		for (int i = 0, len = args.length; i < len / 2; i++) {
			item.put(args[2 * i], args[2 * i + 1]);
		}
		return item;
	}

	/**
	 * Tolerates a null view, since some ids are absent in some layouts.
	 */
	public void toggleView(View view, int v) {
		if (view != null) {
			view.setVisibility(v);
		}
	}

	/**
	 * Builds each tab's content from its title. The titles array is the same tabDescs instance, so
	 * the order of tabs here must match everywhere else.
	 */
	public class CustomTabContentFactory implements TabContentFactory {
		private String[] tabs = null;

		public CustomTabContentFactory(String[] tabs) {
			this.tabs = tabs;
		}

		/**
		 * Called by TabHost when a tab's content is needed. The root view is stored in tabViews so
		 * tasks and the receiver can reach it; an unknown tag yields null.
		 */
		@Override
		public View createTabContent(String tag) {
			View view = null;
			if (tag.equals(tabs[0])) {
				view = createAroundCouponList();
				tabViews[0] = view;
			} else if (tag.equals(tabs[1])) {
				view = createSearchView();
				tabViews[1] = view;
			} else if (tag.equals(tabs[3])) {
				view = createLatestCouponList();
				tabViews[3] = view;
			} else if (tag.equals(tabs[2])) {
				view = createInfoList();
				tabViews[2] = view;
			} else if (tag.equals(tabs[4])) {
				view = createAboutList();
				tabViews[4] = view;
			}
			return view;
		}

		/**
		 * Shows the city boards with every group expanded.
		 */
		protected View createInfoList() {
			View root = getLayoutInflater().inflate(R.layout.coupon_list_info,
					null);
			ExpandableListView listView = (ExpandableListView) root
					.findViewWithTag("list");
			listView.setCacheColorHint(0);
			listView.setSelected(false);
			listView.setAdapter(cityInfoAdapter);
			// A child tap passes that board's whole map (cid, ctitle, cdateline) to CityInfoList.
			listView.setOnChildClickListener(new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					HashMap<String, String> data = (HashMap<String, String>) cityInfoAdapter
							.getChild(groupPosition, childPosition);
					Intent intent = new Intent(Home.this, CityInfoList.class);
					intent.putExtra("data", data);
					startActivity(intent);
					return true;
				}
			});
			for (int i = 0; i < cityInfoAdapter.getGroupCount(); i++)
				listView.expandGroup(i);
			return root;
		}

		/**
		 * Builds the more page: version label, login or logout row, history, find-coupons,
		 * favourites, collapsible recommend and about-us sections, and feedback. Child positions 1
		 * and 2 in those rows are assumed to be the label and the arrow.
		 */
		protected View createAboutList() {
			LayoutInflater inflater = getLayoutInflater();
			View root = inflater.inflate(R.layout.main_more, null);
			// 赋值版本号
			TextView appversionTextView = (TextView) root
					.findViewById(R.id.more_appversion);
			appversionTextView.setText(getVersion());

			// 用户登录
			RelativeLayout userView = (RelativeLayout) root
					.findViewById(R.id.more_user_layout);
			// Child 1 of the user row is its text label. onActivityResult finds and updates the
			// same child after a login.
			final TextView userTipTextView = (TextView) userView.getChildAt(1);
			if (StringUtil.valid(pref.getString("login_username", null))) {
				userTipTextView.setText(getString(R.string.user_opt_logout) + "(当前用户："
						+ pref.getString("login_username", "") + ")");
			} else {
				userTipTextView.setText(R.string.user_opt);
			}
			userView.setClickable(true);
			userView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The user counts as logged in while login_username is valid. Logging out asks
					// for confirmation first; logging in starts UserLogin for a result.
					if (StringUtil
							.valid(pref.getString("login_username", null))) {
						// 注销
						new AlertDialog.Builder(Home.this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.user_opt_logout_tip)
								.setNegativeButton(R.string.btn_cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(
										R.string.btn_ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// Both login keys are written as null, so the valid
												// check above reports no user from then on.
												SharedPreferences.Editor editor = pref
														.edit();
												editor.putString(
														"login_username", null);
												editor.putString("login_userid",
														null);
												editor.commit();
												userTipTextView
														.setText(R.string.user_opt);
											}
										}).create().show();
					} else {
						// 登录
						Intent intent = new Intent(Home.this, UserLogin.class);
						startActivityForResult(intent, USERLOGIN_REQUEST);
					}
				}
			});

			// 优惠券历史浏览
			View historyView = root.findViewById(R.id.more_history_layout);
			historyView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Home.this, ViewHistory.class);
					startActivity(intent);
				}
			});

			// 我要找券
			View iwantView = root.findViewById(R.id.more_iwant_layout);
			iwantView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Home.this, FindCoupons.class);
					startActivity(intent);
				}
			});

			// 收藏优惠券
			View favorView = root.findViewById(R.id.more_favor_layout);
			favorView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Home.this,
							FavoriteCouponsList.class);
					startActivity(intent);
				}
			});

			// 推荐使用
			RelativeLayout appRecommView = (RelativeLayout) root
					.findViewById(R.id.more_recommend_layout);
			// Child 2 is the arrow that flips between down and right as appDetail is shown or
			// hidden.
			final ImageView apparrow = (ImageView) appRecommView.getChildAt(2);
			final View appDetail = root
					.findViewById(R.id.more_recommend_detail_layout);
			appRecommView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (appshown) {
						apparrow.setImageResource(R.drawable.item_arrow);
						appDetail.setVisibility(View.GONE);
						appshown = false;
					} else {
						apparrow.setImageResource(R.drawable.item_arrow_down);
						appDetail.setVisibility(View.VISIBLE);
						appshown = true;
					}
				}

			});

			// 外卖在手
			RelativeLayout waimaiLayout = (RelativeLayout) root
					.findViewById(R.id.more_recommend_waimai_layout);
			waimaiLayout.setClickable(true);
			waimaiLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The download link comes from a URL stored in resources and is fetched in the
					// background. The dialog appears only after a usable link arrives.
					final String linkUrl = getString(R.string.app_recommed_waimai_link);
					// the link is fetched off the UI thread; the dialog follows when it arrives
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							return HttpUtils.getStringFromUrl(linkUrl);
						}

						@Override
						protected void onPostExecute(final String appLink) {
							// null, "-1", "-2" and "-3" are all treated as failures, shown as a
							// toast with no dialog.
							if (appLink == null || "-1".equals(appLink)
									|| "-2".equals(appLink) || "-3".equals(appLink)) {
								Toast.makeText(Home.this, R.string.app_recommed_link_fail, Toast.LENGTH_SHORT).show();
								return;
							}
							new AlertDialog.Builder(Home.this)
									.setTitle(R.string.app_recommed_waimai_title)
									.setMessage(R.string.app_recommed_waimai_desc)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setNegativeButton("以后再说", null)
									.setPositiveButton("下载安装",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Uri uri = Uri.parse(appLink);
													try {
														Intent intent = new Intent(
																Intent.ACTION_VIEW, uri);
														startActivity(intent);
													} catch (ActivityNotFoundException ex) {
														Log.e(TAG, "", ex);
														Toast.makeText(
																Home.this,
																"下载出错，请从官网或相关市场更新",
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											}).create().show();
						}
					}.execute();
				}
			});

			// 关于我们
			RelativeLayout aboutUsView = (RelativeLayout) root
					.findViewById(R.id.more_aboutus_layout);
			final ImageView arrow = (ImageView) aboutUsView.getChildAt(2);
			final View detail = root
					.findViewById(R.id.more_aboutus_detail_layout);
			aboutUsView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (shown) {
						arrow.setImageResource(R.drawable.item_arrow);
						detail.setVisibility(View.GONE);
						shown = false;
					} else {
						arrow.setImageResource(R.drawable.item_arrow_down);
						detail.setVisibility(View.VISIBLE);
						shown = true;
					}
				}

			});

			// 意见反馈
			View feedbackView = root.findViewById(R.id.more_feedback_layout);
			feedbackView.setClickable(true);
			feedbackView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The result listener is installed before the feedback screen opens. A result
					// of 0 is reported as success and anything else as failure.
					MobclickAgent.setFeedbackListener(new UmengFeedbackListener() {
						@Override
						public void onFeedbackReturned(int result) {
							if(result == 0){
								Toast.makeText(Home.this, R.string.feedback_tip_suceess, Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(Home.this, R.string.feedback_tip_fail, Toast.LENGTH_SHORT).show();
							}
						}
					});
					MobclickAgent.openFeedbackActivity(Home.this);
				}
			});
			return root;
		}

		/**
		 * Keyword search with a history dropdown, plus a category list that InitSearchTypeAndDist
		 * fills once loaded. Both paths open SearchResult.
		 */
		protected View createSearchView() {
			View root = getLayoutInflater().inflate(R.layout.coupon_search,
					null);
			final AutoCompleteTextView textView = (AutoCompleteTextView) root
					.findViewById(R.id.search_text);
			final ImageView searchBtn = (ImageView) root
					.findViewById(R.id.search_btn);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					Home.this, android.R.layout.simple_dropdown_item_1line,
					getHistoryKeywords());
			// With a threshold of 1 the suggestions filter from the first character. Focus and tap
			// also open the full list when the field is empty.
			textView.setThreshold(1);
			textView.setAdapter(adapter);
			textView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						textView.showDropDown();
					}
				}
			});
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (textView.isFocused()) {
						textView.showDropDown();
					}
				}
			});
			// Choosing a suggestion fills the field and runs the same path as the search button.
			textView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String content = (String) parent.getItemAtPosition(position);
					textView.setText(content);
					searchBtn.performClick();
				}
			});
			searchBtn.setClickable(true);
			searchBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The keyword is trimmed. An empty keyword only refocuses the field and starts
					// no search.
					String keyword = textView.getText().toString().trim();
					if (!StringUtil.valid(keyword)) {
						textView.requestFocus();
						return;
					}
					MobclickAgent.onEvent(Home.this, "CouponSearchKeyword",
							keyword, 1);
					if (keywordService != null) {
						keywordService = KeywordService.getService(Home.this);
					}
					// Stored under group "0", the same group getHistoryKeywords reads. The
					// dropdown adapter gets the word only if a linear scan finds it missing.
					keywordService.addKeyword("0", keyword);
					int count = adapter.getCount();
					boolean exist = false;
					for (int i = 0; i < count; i++) {
						if (keyword.equals(adapter.getItem(i))) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						adapter.add(keyword);
					}
					Intent intent = new Intent(Home.this, SearchResult.class);
					intent.putExtra("keyword", keyword);
					startActivity(intent);
				}
			});
			ExpandableListView listView = (ExpandableListView) root
					.findViewById(R.id.search_types_list);
			listView.setCacheColorHint(0);
			// Nothing happens until the category adapter exists. A child tap sends its name as
			// "type" and its group position as "group".
			listView.setOnChildClickListener(new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					if (searchTypeAdapter == null) {
						return false;
					} else {
						HashMap<String, String> data = (HashMap<String, String>) searchTypeAdapter
								.getChild(groupPosition, childPosition);
						MobclickAgent.onEvent(Home.this, "CouponSearchKeyword",
								data.get("name"), 1);
						Intent intent = new Intent(Home.this,
								SearchResult.class);
						intent.putExtra("type", data.get("name"));
						intent.putExtra("group", groupPosition);
						startActivity(intent);
						return true;
					}
				}
			});
			return root;
		}

		/**
		 * Latest list with a tappable footer holding a spinner and two labels. showLoading and
		 * hideLoading find these parts by their tags, so the tags must stay unchanged.
		 */
		protected View createLatestCouponList() {
			View root = getLayoutInflater().inflate(R.layout.coupon_list_all,
					null);
			final ListView listView = (ListView) root.findViewWithTag("list");
			listView.setCacheColorHint(0);
			listView.setSelected(false);
			final LinearLayout footer = new LinearLayout(Home.this);
			footer.setBackgroundResource(R.drawable.loadmore_selector);
			footer.setTag("footer");
			footer.setLayoutParams(new ListView.LayoutParams(
					ListView.LayoutParams.FILL_PARENT,
					ListView.LayoutParams.WRAP_CONTENT));
			footer.setGravity(Gravity.CENTER);

			final TextView loadMore = new TextView(Home.this);
			loadMore.setVisibility(View.VISIBLE);
			loadMore.setTag("loadmore");
			loadMore.setText("加载更多");
			loadMore.setGravity(Gravity.CENTER);
			loadMore.setTextColor(Color.BLACK);
			loadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			loadMore.setPadding(10, 20, 10, 20);

			final TextView loading = new TextView(Home.this);
			loading.setTag("loading");
			loading.setText(R.string.data_loading_tip);
			loading.setGravity(Gravity.CENTER);
			loading.setTextColor(Color.BLACK);
			loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			loading.setPadding(10, 20, 10, 20);

			final ProgressBar loadingBar = new ProgressBar(Home.this);
			loadingBar.setTag("loadingbar");
			loadingBar.setLayoutParams(new ListView.LayoutParams(36, 36));
			footer.addView(loadingBar);
			footer.addView(loadMore);
			footer.addView(loading);
			// The footer is added with null data and selectable, so tapping it reaches onItemClick
			// with a null item.
			listView.addFooterView(footer, null, true);
			listView.setAdapter(latestCouponsAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HashMap<String, String> data = (HashMap<String, String>) parent
							.getItemAtPosition(position);
					// A null item means the footer. The next page loads unless the spinner shows
					// that a load is already running.
					if (data == null) {
						if (loadingBar.getVisibility() == View.VISIBLE) {
							return;
						}
						currentTask = new QueryTask();
						ishowDialog = true;
						currentTask.execute(tabDescs[3]);
					} else {
						MobclickAgent.onEvent(Home.this, "CouponView",
								data.get("ctitle"), 1);
						Intent intent = new Intent(Home.this,
								CouponDetail.class);
						intent.putExtra("data", data);
						startActivity(intent);
					}
				}
			});

			listView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Auto load-more is opt-in and read on every scroll event.
					boolean autoLoadMore = pref.getBoolean(
							"setting_auto_loadmore", false);
					if (!autoLoadMore) {
						return;
					}
					// Fires when the last row, counting the footer, is visible. Example: first 8
					// plus visible 5 equals total 13, which is 12 coupons plus the footer.
					if (hasMoreLatest
							&& firstVisibleItem + visibleItemCount >= totalItemCount) {
						if (loadingBar.getVisibility() == View.VISIBLE) {
							return;
						}
						currentTask = new QueryTask();
						ishowDialog = true;
						currentTask.execute(tabDescs[3]);
					}
				}
			});
			return root;
		}

		/**
		 * The nearby tab starts with only the locating panel visible. Locating, querying and
		 * afterAroundQuery then reveal the title, the list or the empty tip.
		 */
		protected View createAroundCouponList() {
			LayoutInflater inflater = getLayoutInflater();
			View root = inflater.inflate(R.layout.coupon_list_around, null);
			toggleView(root.findViewById(R.id.home_around_title_ll), View.GONE);
			toggleView(root.findViewById(R.id.coupon_list_around), View.GONE);
			toggleView(root.findViewById(R.id.coupon_list_tip), View.GONE);
			toggleView(root.findViewById(R.id.home_around_location), View.GONE);
			toggleView(root.findViewById(R.id.home_around_locating_ll),
					View.VISIBLE);
			// spinner
			final Button distanceBtn = (Button) root
					.findViewById(R.id.around_distance_btn);
			final Button typeBtn = (Button) root
					.findViewById(R.id.around_type_btn);
			// Button labels start from the current indices. typeTexts holds only the "all" label
			// until a query returns facets.
			distanceBtn.setText(distanceTexts[distanceIndex]);
			typeBtn.setText(typeTexts[couponTypeIndex]);
			distanceBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(Home.this)
							.setTitle(R.string.spinner_prompt)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setSingleChoiceItems(distanceTexts, distanceIndex,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											// 如果选中了和原来不一样的，重新查询周边优惠券
											if (distanceIndex != which) {
												// A new radius rebuilds the query: type resets to
												// "all" because the old facets no longer apply, and
												// clearing the list restarts paging.
												currentTask = new QueryTask();
												ishowDialog = true;
												distanceIndex = which;
												distanceBtn
														.setText(distanceTexts[distanceIndex]);
												couponTypeIndex = 0;
												String selectedType = typeTexts[couponTypeIndex];
												// Facet labels end with "(count)". Cutting at the
												// first "(" gives the bare name, e.g. "餐饮美食(3)"
												// becomes "餐饮美食". A "(" at position 0 or no "(" at
												// all leaves the label unchanged.
												int index = selectedType
														.indexOf("(");
												if (index > 0) {
													selectedType = selectedType
															.substring(0,
																	index);
												}
												typeBtn.setText(selectedType);
												aroundList.clear();
												aroundCouponsAdapter
														.notifyDataSetChanged();
												currentTask.execute(tabDescs[0]);
											}
										}
									})
							.setNegativeButton(R.string.btn_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create().show();
				}

			});
			typeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(Home.this)
							.setTitle(R.string.spinner_prompt)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setSingleChoiceItems(typeTexts, couponTypeIndex,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											// 如果选中了和原来不一样的，重新查询周边优惠券
											if (couponTypeIndex != which) {
												// Changing the type keeps the radius, clears the
												// list and queries page one for that type.
												currentTask = new QueryTask();
												ishowDialog = true;
												couponTypeIndex = which;
												String selectedType = typeTexts[couponTypeIndex];
												int index = selectedType
														.indexOf("(");
												if (index > 0) {
													selectedType = selectedType
															.substring(0,
																	index);
												}
												typeBtn.setText(selectedType);
												aroundList.clear();
												aroundCouponsAdapter
														.notifyDataSetChanged();
												currentTask.execute(tabDescs[0]);
											}
										}
									})
							.setNegativeButton(R.string.btn_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create().show();
				}
			});
			final ListView listView = (ListView) root
					.findViewWithTag("list");
			listView.setCacheColorHint(0);
			listView.setSelected(false);
			final LinearLayout footer = new LinearLayout(Home.this);
			footer.setBackgroundResource(R.drawable.loadmore_selector);
			footer.setTag("footer");
			footer.setLayoutParams(new ListView.LayoutParams(
					ListView.LayoutParams.FILL_PARENT,
					ListView.LayoutParams.WRAP_CONTENT));
			footer.setGravity(Gravity.CENTER);

			final TextView loadMore = new TextView(Home.this);
			loadMore.setVisibility(View.VISIBLE);
			loadMore.setTag("loadmore");
			loadMore.setText("加载更多");
			loadMore.setGravity(Gravity.CENTER);
			loadMore.setTextColor(Color.BLACK);
			loadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			loadMore.setPadding(10, 20, 10, 20);

			final TextView loading = new TextView(Home.this);
			loading.setTag("loading");
			loading.setText(R.string.data_loading_tip);
			loading.setGravity(Gravity.CENTER);
			loading.setTextColor(Color.BLACK);
			loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			loading.setPadding(10, 20, 10, 20);

			final ProgressBar loadingBar = new ProgressBar(Home.this);
			loadingBar.setTag("loadingbar");
			loadingBar.setLayoutParams(new ListView.LayoutParams(36, 36));
			footer.addView(loadingBar);
			footer.addView(loadMore);
			footer.addView(loading);
			listView.addFooterView(footer, null, true);
			// Footer, click and scroll handling mirror the latest list but page the nearby query
			// and use hasMoreAround.
			listView.setAdapter(aroundCouponsAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HashMap<String, String> data = (HashMap<String, String>) parent
							.getItemAtPosition(position);
					if (data == null) {
						if (loadingBar.getVisibility() == View.VISIBLE) {
							return;
						}
						currentTask = new QueryTask();
						ishowDialog = true;
						currentTask.execute(tabDescs[0]);
					} else {
						MobclickAgent.onEvent(Home.this, "CouponView",
								data.get("ctitle"), 1);
						Intent intent = new Intent(Home.this,
								CouponDetail.class);
						intent.putExtra("data", data);
						startActivity(intent);
					}
				}
			});
			listView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					boolean autoLoadMore = pref.getBoolean(
							"setting_auto_loadmore", false);
					if (!autoLoadMore) {
						return;
					}
					if (hasMoreAround
							&& firstVisibleItem + visibleItemCount >= totalItemCount) {
						if (loadingBar.getVisibility() == View.VISIBLE) {
							return;
						}
						currentTask = new QueryTask();
						ishowDialog = true;
						currentTask.execute(tabDescs[0]);
					}
				}
			});
			return root;
		}

		protected View createHotCouponList() {
			View root = getLayoutInflater().inflate(R.layout.coupon_list_all,
					null);
			final ListView listView = (ListView) root.findViewWithTag("list");
			listView.setCacheColorHint(0);
			listView.setSelected(false);
			final LinearLayout footer = new LinearLayout(Home.this);
			footer.setBackgroundResource(R.drawable.loadmore_selector);
			footer.setTag("footer");
			footer.setLayoutParams(new ListView.LayoutParams(
					ListView.LayoutParams.FILL_PARENT,
					ListView.LayoutParams.WRAP_CONTENT));
			footer.setGravity(Gravity.CENTER);

			final TextView loadMore = new TextView(Home.this);
			loadMore.setVisibility(View.VISIBLE);
			loadMore.setTag("loadmore");
			loadMore.setText("加载更多");
			loadMore.setGravity(Gravity.CENTER);
			loadMore.setTextColor(Color.BLACK);
			loadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			loadMore.setPadding(10, 20, 10, 20);

			final TextView loading = new TextView(Home.this);
			loading.setTag("loading");
			loading.setText(R.string.data_loading_tip);
			loading.setGravity(Gravity.CENTER);
			loading.setTextColor(Color.BLACK);
			loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			loading.setPadding(10, 20, 10, 20);

			final ProgressBar loadingBar = new ProgressBar(Home.this);
			loadingBar.setTag("loadingbar");
			loadingBar.setLayoutParams(new ListView.LayoutParams(36, 36));
			footer.addView(loadingBar);
			footer.addView(loadMore);
			footer.addView(loading);
			listView.addFooterView(footer, null, true);
			listView.setAdapter(hotCouponsAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HashMap<String, String> data = (HashMap<String, String>) parent
							.getItemAtPosition(position);
					if (data == null) {
						if (loadingBar.getVisibility() == View.VISIBLE) {
							return;
						}
						currentTask = new QueryTask();
						ishowDialog = true;
						currentTask.execute(tabDescs[2]);
					} else {
						MobclickAgent.onEvent(Home.this, "CouponView",
								data.get("ctitle"), 1);
						Intent intent = new Intent(Home.this,
								CouponDetail.class);
						intent.putExtra("data", data);
						startActivity(intent);
					}
				}
			});

			listView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					boolean autoLoadMore = pref.getBoolean(
							"setting_auto_loadmore", false);
					if (!autoLoadMore) {
						return;
					}
					if (hasMoreHot
							&& firstVisibleItem + visibleItemCount >= totalItemCount) {
						if (loadingBar.getVisibility() == View.VISIBLE) {
							return;
						}
						currentTask = new QueryTask();
						ishowDialog = true;
						currentTask.execute(tabDescs[2]);
					}
				}
			});
			return root;
		}
	}

	/**
	 * Resolves a starting Address for the nearby tab, runs the first query, then listens on every
	 * enabled provider until LOCATION_TIMEOUT.
	 */
	class InitLocationTask extends AsyncTask<String, Void, Address> {

		private String type = null;

		@Override
		protected Address doInBackground(String... params) {
			// 首先获取当前位置信息
			type = "network";
			// The provider argument defaults to "network".
			if (params != null && params.length > 0) {
				type = params[0];
			}
			// "gps" skips the cell locator entirely. The null result sends onPostExecute to the
			// last-known fallback.
			if ("gps".equalsIgnoreCase(type)) {
				return null;
			}
			// 对基站定位纠偏
			Location gloc = gearLocator.getLocation();
			// GearLocator's fix is corrected through LatLngCorrector. If correction returns null,
			// the raw coordinates are kept with admin area "未知", which showLocation treats as
			// nothing to display.
			if (gloc != null) {
				correctedAddr = LatLngCorrector.correctToAddress(gloc, Home.this);
				if (correctedAddr != null) {
					Log.i(TAG, "纠偏后=" + correctedAddr);
				} else {
					correctedAddr = new Address(Locale.getDefault());
					correctedAddr.setLatitude(gloc.getLatitude());
					correctedAddr.setLongitude(gloc.getLongitude());
					correctedAddr.setAdminArea("未知");
				}
			}
			Log.i(TAG, "initLocation=" + correctedAddr);
			// When the locator gives no fix, whatever address was already held is returned
			// unchanged; only a null value leads to the fallback.
			return correctedAddr;
		}

		@Override
		protected void onPostExecute(Address result) {
			super.onPostExecute(result);

			// Picks the best last-known fix across all providers, comparing them with
			// LocationUtil.isBetterLocation.
			if (result == null) {
				// 取各定位源上次已知位置中最好的一个
				final List<String> providers = locationManager
						.getAllProviders();
				Location lastLoc = null;
				for (String p : providers) {
					Location tempLoc = locationManager
							.getLastKnownLocation(p);
					Log.i(TAG, "LocationProvider." + p + ".lastKnownLocation="
							+ tempLoc);
					if (tempLoc != null) {
						if (lastLoc == null) {
							lastLoc = tempLoc;
						} else {
							if (LocationUtil.isBetterLocation(tempLoc, lastLoc)) {
								lastLoc = tempLoc;
							}
						}
					}
				}
				if (lastLoc != null) {
					correctedAddr = LatLngCorrector.correctToAddress(lastLoc, Home.this);
					if (correctedAddr != null) {
						Log.i(TAG, "纠偏后=" + correctedAddr);
					} else {
						correctedAddr = new Address(Locale.getDefault());
						correctedAddr.setLatitude(lastLoc.getLatitude());
						correctedAddr.setLongitude(lastLoc.getLongitude());
						correctedAddr.setAdminArea("未知");
					}
					// The query runs only if some last-known fix was found. Otherwise the list
					// waits for a listener fix or for the timeout.
					queryAround();
				}
			} else {
				queryAround();
			}

			// Listeners are always registered after the first result, so later fixes keep refining
			// the address and distances.
			locationProvider = "gps";
			Log.i(TAG, "locationProvider=" + locationProvider);
			// a new search replaces the last one's listener and timeout
			if (locationListener != null) {
				locationManager.removeUpdates(locationListener);
			}
			handler.removeCallbacks(locationTimeoutProcess);
			// Each fix is corrected like the initial one. updateAroundData then either refreshes
			// distances or runs the first query.
			locationListener = new LocationListener() {
				// 当定位位置发生变化时执行
				@Override
				public void onLocationChanged(Location location) {
					Log.i(TAG, "GPS onLocationChanged. Location=" + location);
					// 标记已通过GPS定位
					if ("gps".equals(locationProvider)) {
						gpsLocated = true;
					}
					correctedAddr = LatLngCorrector.correctToAddress(location,
							Home.this);
					if (correctedAddr != null) {
						Log.i(TAG, "纠偏后=" + correctedAddr);
					} else {
						correctedAddr = new Address(Locale.getDefault());
						correctedAddr.setLatitude(location.getLatitude());
						correctedAddr.setLongitude(location.getLongitude());
						correctedAddr.setAdminArea("未知");
					}
					updateAroundData();
				}

				// 定位提供者变为不能提供服务状态时执行，比如用户关闭GPS
				@Override
				public void onProviderDisabled(String provider) {
				}

				// 定位提供者变为可用状态时执行
				@Override
				public void onProviderEnabled(String provider) {
				}

				// 定位服务状态变化时执行
				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

			};
			// Registers on every enabled provider, with the interval and minimum distance taken
			// from Constants.
			List<String> providers = locationManager.getProviders(true);
			for (String p : providers) {
				locationManager.requestLocationUpdates(p, LOCATION_INTERVAL, LOCATION_DISTANCE_CHANGED,
						locationListener);
			}
			// The timeout always removes the listener, so updates stop at LOCATION_TIMEOUT even
			// after a successful fix.
			handler.postDelayed(locationTimeoutProcess, LOCATION_TIMEOUT);
		}

		/**
		 * Runs on the UI thread before locating: it empties the list and shows only the locating
		 * panel. tabViews[0] must already exist.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			aroundList.clear();
			aroundCouponsAdapter.notifyDataSetChanged();
			View root = tabViews[0];
			toggleView(root.findViewById(R.id.home_around_title_ll),
					View.GONE);
			toggleView(root.findViewById(R.id.coupon_list_around),
					View.GONE);
			toggleView(root.findViewById(R.id.coupon_list_tip), View.GONE);
			toggleView(root.findViewById(R.id.home_around_location), View.GONE);
			toggleView(root.findViewById(R.id.home_around_locating_ll),
					View.VISIBLE);
			((TextView) root.findViewById(R.id.home_around_loading_tip))
					.setText("正在定位...");
		}
	}

	/**
	 * Posted by InitLocationTask and removed before each new search and in onDestroy.
	 */
	private Runnable locationTimeoutProcess = new Runnable() {
		public void run() {
			// 5分钟仍未定位到位置则提示
			if (correctedAddr == null) {
				// With no address at the deadline, the nearby flag is cleared so revisiting the
				// tab relocates, and the empty tip is shown.
				Toast.makeText(Home.this, R.string.location_notfound,
						Toast.LENGTH_SHORT).show();
				// 未定位到 则不再请求周边优惠券信息
				initState[0] = false;
				aroundList.clear();
				aroundCouponsAdapter.notifyDataSetChanged();
				afterAroundQuery();
			}
			if (locationManager != null && locationListener != null) {
				locationManager.removeUpdates(locationListener);
			}
			Log.i(TAG, "Location:" + correctedAddr);
		}
	};

	/**
	 * Changes the locating tip to the loading text. It shows admin area, sub-locality and feature
	 * name, with nulls escaped, unless the area is "未知".
	 */
	private void showLocation() {
		View root = tabViews[0];
		((TextView) root.findViewById(R.id.home_around_loading_tip))
				.setText(R.string.data_loading_tip);
		if (correctedAddr != null && !"未知".equals(correctedAddr.getAdminArea())) {
			// 显示定位地址
			String address = " "
					+ StringUtil.escapeNull(correctedAddr.getAdminArea())
					+ StringUtil.escapeNull(correctedAddr.getSubLocality())
					+ StringUtil.escapeNull(correctedAddr.getFeatureName());
			TextView locationTv = (TextView) root
					.findViewById(R.id.home_around_location);
			locationTv.setText(address);
			toggleView(locationTv, View.VISIBLE);
		} else {
			toggleView(root.findViewById(R.id.home_around_location),
					View.GONE);
		}
	}

	/**
	 * Loads the search groups once per activity; initState[1] is set by the caller before execute.
	 */
	class InitSearchTypeAndDist extends
			AsyncTask<Void, Void, CouponTypesAndDists> {
		@Override
		protected CouponTypesAndDists doInBackground(Void... params) {
			// The shared typeAndDist is filled in place and returned as well.
			facade.queryDistsAndTypes(CITY, typeAndDist);
			return typeAndDist;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			View root = tabViews[1];
			ExpandableListView listview = (ExpandableListView) root
					.findViewById(R.id.search_types_list);
			listview.setVisibility(View.GONE);
			toggleView(root.findViewById(R.id.search_loading_ll), View.VISIBLE);
		}

		@Override
		protected void onPostExecute(CouponTypesAndDists result) {
			super.onPostExecute(result);
			LinkedHashMap<String, Integer> list = null;
			ArrayList<HashMap<String, String>> titles = new ArrayList<HashMap<String, String>>();
			ArrayList<ArrayList<HashMap<String, String>>> childList = new ArrayList<ArrayList<HashMap<String, String>>>();
			// Builds one group per SEARCH_CATAGORY title, in array order. Each child holds "name"
			// and "count" taken from the matching map's entries, in the map's insertion order.
			for (String t : SEARCH_CATAGORY) {
				HashMap<String, String> m = new HashMap<String, String>(1);
				m.put("name", t);
				titles.add(m);
				ArrayList<HashMap<String, String>> children = new ArrayList<HashMap<String, String>>();
				list = null;
				if (SEARCH_CATAGORY[0].equals(t)) {
					list = typeAndDist.dists;
				} else if (SEARCH_CATAGORY[3].equals(t)) {
					list = typeAndDist.types;
				} else if (SEARCH_CATAGORY[1].equals(t)) {
					list = typeAndDist.brands;
				} else if (SEARCH_CATAGORY[2].equals(t)) {
					list = typeAndDist.banks;
				}
				// Every title must match one branch and its map must be non-null after the query;
				// a null map would throw here.
				for (String key : list.keySet()) {
					HashMap<String, String> c = new HashMap<String, String>(2);
					c.put("name", key);
					c.put("count", String.valueOf(list.get(key)));
					children.add(c);
				}
				childList.add(children);
			}

			Log.i(TAG, "search.titles=" + titles);
			Log.i(TAG, "search.childList=" + childList);

			// Children use listitem_comm with name and count. getChildView adds an icon only for
			// names found in typeResources and hides it otherwise.
			searchTypeAdapter = new SimpleExpandableListAdapter(Home.this,
					titles, R.layout.listitem_expanded,
					R.layout.listitem_collapse, new String[] { "name" },
					new int[] { R.id.listitem_name }, childList,
					R.layout.listitem_comm, new String[] { "name", "count" },
					new int[] { R.id.listitem_comm_name,
							R.id.listitem_comm_count }) {
				@Override
				public View getChildView(int groupPosition, int childPosition,
						boolean isLastChild, View convertView, ViewGroup parent) {
					View view = super.getChildView(groupPosition,
							childPosition, isLastChild, convertView, parent);
					HashMap<String, String> childData = (HashMap<String, String>) getChild(
							groupPosition, childPosition);
					ImageView iv = (ImageView) view
							.findViewById(R.id.listitem_comm_image);
					if (iv != null) {
						String name = childData.get("name");
						if (typeResources.containsKey(name)) {
							iv.setImageResource(typeResources.get(name));
							iv.setVisibility(View.VISIBLE);
						} else {
							iv.setVisibility(View.GONE);
						}
					}
					return view;
				}
			};
			View root = tabViews[1];
			ExpandableListView listview = (ExpandableListView) root
					.findViewById(R.id.search_types_list);
			listview.setAdapter(searchTypeAdapter);
			listview.setVisibility(View.VISIBLE);
			// The district group starts collapsed; brands, banks and types start expanded.
			listview.collapseGroup(0);
			listview.expandGroup(1);
			listview.expandGroup(2);
			listview.expandGroup(3);
			toggleView(root.findViewById(R.id.search_loading_ll), View.GONE);
		}
	}

	/**
	 * Creates the keyword service on first use and returns the history stored under group "0".
	 */
	public String[] getHistoryKeywords() {
		if (keywordService == null) {
			keywordService = KeywordService.getService(this);
		}
		return keywordService.getHistoryKeywords("0");
	}

	/**
	 * Runs only once the nearby view exists and an address is known. It marks the tab initialised,
	 * shows the location and queries without the footer indicator.
	 */
	public void queryAround() {
		View root = tabViews[0];
		if (root != null && correctedAddr != null) {
			initState[0] = true;
			showLocation();
			currentTask = new QueryTask();
			ishowDialog = false;
			currentTask.execute(tabDescs[0]);
		}
	}

	/**
	 * Runs one page query for the tab title passed to execute. Rows are built in the background
	 * into rows, then appended to the matching list on the UI thread.
	 */
	class QueryTask extends AsyncTask<String, Void, CouponInfo[]> {
		HashSet<String> types = null;
		// rows reach the adapters' lists on the UI thread, in onPostExecute, beside their notify
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		@Override
		protected CouponInfo[] doInBackground(String... args) {
			Log.i(TAG, "QueryTask args=" + Arrays.toString(args));
			CouponInfo[] coupons = null;
			if (args == null || args.length == 0) {
				return coupons;
			}
			// The titles passed in become a set. The latest branch is checked first, so latest
			// wins if both are passed.
			types = new HashSet<String>(Arrays.asList(args));
			Log.i(TAG, "types=" + types);
			if (types.contains(tabDescs[3])) {
				initState[3] = true;
				// The latest list's current size is the offset, so each run fetches the page after
				// the rows already shown.
				coupons = facade.queryLatestCoupons(CITY, latestList.size());
			} else if (types.contains(tabDescs[0]) && correctedAddr != null) {
				String selectedType = typeTexts[couponTypeIndex];
				int index = selectedType.indexOf("(");
				if (index > 0) {
					selectedType = selectedType.substring(0, index);
				}
				CouponInfoAndFacets infos = facade.queryAroundCoupons(CITY,
						correctedAddr.getLatitude(),
						correctedAddr.getLongitude(), DISTANCES[distanceIndex],
						selectedType, aroundList.size());
				if (infos != null) {
					coupons = infos.coupons;
					// 重新赋值筛选条件
					typeTexts = new String[infos.facets.size() + 1];
					// Example: facets {餐饮美食=3, 购物服务=2} give typeTexts ["全部优惠券(5)", "餐饮美食(3)",
					// "购物服务(2)"]. With no facets only the total entry remains, reading (0).
					int i = 1;
					int total = 0;
					if (typeTexts.length > 1) {
						for (String key : infos.facets.keySet()) {
							typeTexts[i] = key + "(" + infos.facets.get(key)
									+ ")";
							total += infos.facets.get(key);
							i++;
						}
					}
					typeTexts[0] = "全部优惠券(" + total + ")";
				}
			}
			if (coupons != null && coupons.length > 0) {
				Log.i(TAG, "coupons.length=" + coupons.length);
				int len = coupons.length;
				for (int i = 0; i < len; i++) {
					CouponInfo c = coupons[i];
					// Each coupon becomes a string map. Keys in fields feed the row views; the
					// rest (cindexid, address, mobiletext, status, coords and others) travel in
					// the map to CouponDetail.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("cid", c.id);
					map.put("cindexid", c.indexid);
					map.put("ctitle", c.name);
					// Start and end times are epoch seconds formatted by formatDate.
					map.put("cdateline",
							"有效期：" + formatDate(c.start_time) + "至"
									+ formatDate(c.end_time));
					map.put("caddress", "生活圈："
							+ StringUtil.escapeNull(c.store_buss_dist) + " "
							+ StringUtil.escapeNull(c.district));
					map.put("address", c.address);
					map.put(
							"ctel",
							StringUtil.valid(c.contact, true) ? ("电话：" + c.contact)
									: "");
					map.put("cviewinfo", "查看：" + c.views);
					map.put("mobiletext", c.coupon2_mobiletext);
					map.put("status", "" + c.status);
					map.put("curl", c.image);
					// The list image URL gets its "_phone" variant, while curl keeps the original
					// image that the row loads.
					map.put("default_list_image",
							getImageUrl4Phone(c.default_list_image));
					map.put("cshopname", c.shop_name);
					map.put("clat", "" + c.latitude);
					map.put("clon", "" + c.longitude);
					map.put("coords", c.coords);
					// The server distance is formatted here. For rows with coords,
					// updateAroundData may later replace it with a value computed from the current
					// address.
					String distance = c.bbdtek_distance == null ? "" : formatDistance(c.bbdtek_distance);
					map.put("distance", distance);
					rows.add(map);
				}
			}
			return coupons;
		}

		@Override
		protected void onPostExecute(CouponInfo[] result) {
			super.onPostExecute(result);
			// Nothing to do when execute had no arguments.
			if (types == null || types.size() == 0) {
				return;
			}
			// An empty page means no more rows. The footer returns to "load more" in both cases.
			if (types.contains(tabDescs[3])) {
				if (result != null && result.length > 0) {
					latestList.addAll(rows);
					latestCouponsAdapter.notifyDataSetChanged();
					hasMoreLatest = true;
				} else {
					hasMoreLatest = false;
				}
				hideLoading(3);
			}
			// Besides the footer, the nearby tab re-evaluates list versus empty tip.
			if (types.contains(tabDescs[0])) {
				if (result != null && result.length > 0) {
					aroundList.addAll(rows);
					aroundCouponsAdapter.notifyDataSetChanged();
					hasMoreAround = true;
				} else {
					hasMoreAround = false;
				}
				hideLoading(0);
				afterAroundQuery();
			}
		}

		/**
		 * The footer animated is chosen by the current tab, not by the task's argument, and
		 * defaults to the nearby tab.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (ishowDialog) {
				int index = 0;
				if (tabDescs[0].equals(currentTabTag)) {
					index = 0;
				} else if (tabDescs[3].equals(currentTabTag)) {
					index = 3;
				}
				showLoading(index);
			}
		}
	}

	/**
	 * Only tabs 0 and 3 have the tagged footer; any other built index would throw on the tag
	 * lookup. For tab 0 it also reveals the title and list and hides the locating panel.
	 */
	protected void hideLoading(int index) {
		if (tabViews[index] != null) {
			if (index == 0) {
				toggleView(tabViews[index].findViewById(R.id.home_around_title_ll), View.VISIBLE);
				toggleView(tabViews[index].findViewById(R.id.coupon_list_around), View.VISIBLE);
				toggleView(tabViews[index].findViewById(R.id.home_around_locating_ll), View.GONE);
			}
			View footer = tabViews[index].findViewWithTag("footer");
			footer.findViewWithTag("loading").setVisibility(View.GONE);
			footer.findViewWithTag("loadingbar").setVisibility(View.GONE);
			footer.findViewWithTag("loadmore").setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only tabs 0 and 3 have the tagged footer. On the nearby tab the list is forced visible so
	 * the footer spinner can be seen.
	 */
	protected void showLoading(int index) {
		if (tabViews[index] != null) {
			View footer = tabViews[index].findViewWithTag("footer");
			footer.findViewWithTag("loading").setVisibility(View.VISIBLE);
			footer.findViewWithTag("loadingbar").setVisibility(View.VISIBLE);
			footer.findViewWithTag("loadmore").setVisibility(View.GONE);
			if (index == 0) {
				toggleView(tabViews[0].findViewById(R.id.coupon_list_around), View.VISIBLE);
				toggleView(tabViews[0].findViewById(R.id.coupon_list_tip), View.GONE);
			}
		}
	}

	/**
	 * Converts epoch seconds to a yyyy-MM-dd string in the default time zone.
	 */
	protected String formatDate(int d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The long literal keeps the multiplication in 64 bits; an int would overflow for any
		// value above 2147483 seconds.
		return sdf.format(new Date(d * 1000l));
	}

	/**
	 * Reads the value as kilometres. Above 1 it gives two decimals plus "km", e.g. "2.345" gives
	 * "2.35km". Otherwise it gives rounded metres, e.g. "0.42" gives "420.0m" and "1" gives
	 * "1000.0m". Unparseable text is returned unchanged.
	 */
	protected String formatDistance(String distance) {
		try {
			double dist = Double.parseDouble(distance);
			if (dist > 1) {
				dist = Math.round(dist * 100) * 1.0 / 100;
				return dist + "km";
			} else {
				return Math.round(dist * 1000) * 1.0 + "m";
			}
		} catch (Exception e) {
			return distance;
		}
	}

	/**
	 * Asks ZalnelixCouponService to download imageUrl and cache it as a file. The reply goes to
	 * ACTION and carries index and tag back for DataReceiver.
	 */
	public void sendImageLoadRequest(String imageUrl, int index, String tag) {
		Intent imageIntent = new Intent();
		imageIntent.setAction(ZalnelixCouponService.ACTION);
		imageIntent.putExtra(ZalnelixCouponService.ACTION_TYPE, ZalnelixCouponService.ACTION_TYPE_DOWNLOAD);
		imageIntent.putExtra(ZalnelixCouponService.ACTION_ACTIVITY, ACTION);
		imageIntent.putExtra(ZalnelixCouponService.ACTION_URL, imageUrl);
		imageIntent.putExtra(ZalnelixCouponService.ACTION_RESULT_CACHE_TYPE, ZalnelixCouponService.ACTION_RESULT_CACHE_FILE);
		imageIntent.putExtra("index", index);
		imageIntent.putExtra("tag", tag);
		sendBroadcast(imageIntent);
	}

	/**
	 * Inserts "_phone" before the last dot, e.g. "img/c12.jpg" becomes "img/c12_phone.jpg". Blank
	 * input, no dot, or a dot at position 0 returns the URL unchanged.
	 */
	public String getImageUrl4Phone(String url) {
		if (!StringUtil.valid(url, true)) {
			return url;
		}
		int index = url.lastIndexOf(".");
		if (index <= 0) {
			return url;
		} else {
			return url.substring(0, index) + "_phone" + url.substring(index);
		}
	}

	class ImageLoader implements Runnable {
		private String curl;
		private String tag;
		private int index;

		ImageLoader(String url, String tag, int index) {
			this.curl = url;
			this.tag = tag;
			this.index = index;
		}

		@Override
		public void run() {
			Log.i(TAG, "ImageView.tag=" + tag);
			byte[] bytes = HttpUtils.getFromUrl(curl);
			Bitmap image = null;
			if (bytes != null) {
				image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			imageLoaded.put(tag, image);
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("tag", tag);
			b.putInt("index", index);
			msg.setData(b);
			msg.sendToTarget();
		}
	}

	/**
	 * Asks the update server whether a newer version exists and offers a download dialog.
	 */
	class VersionCheck extends AsyncTask<Void, Void, JSONObject> {

		protected JSONObject doInBackground(Void... voids) {
			// The query appends app_id, the os and the current versionName to the base URL from
			// resources.
			String httpUrl = getString(R.string.version_check) + "&app_id="
					+ getString(R.string.app_id) + "&os=android"
					+ "&version=" + getVersion();
			Log.i(TAG, "versioncheck.url=" + httpUrl);
			HttpGet httpRequest = new HttpGet(httpUrl);
			try {
				HttpClient httpclient;
				// 获取全局唯一的HttpClient
				httpclient = GlobalContext.getInstance().getHttpClient();
				// 发出HTTP request
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				// 若状态码为200 ok
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 取出响应字符串
					String strResult = EntityUtils.toString(httpResponse
							.getEntity());
					// Response bodies "0", "-1" and "-2" are treated as no update. Any other body
					// must parse as JSON, or the task returns null.
					if (!strResult.equalsIgnoreCase(null)
							&& !strResult.equalsIgnoreCase("0")
							&& !strResult.equalsIgnoreCase("-1")
							&& !strResult.equalsIgnoreCase("-2")) {
						try {
							Log.i(TAG, "versioncheck.url.resp=" + strResult);
							return new JSONObject(strResult);
						} catch (JSONException e) {
							Log.e(TAG, "解析更新服务器返回的数据出错", e);
						}
					}
				} else {
					Log.e(TAG, "请求更新服务器错误!");
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// On any failure the request is aborted and the task returns null, so no dialog
				// appears.
				httpRequest.abort();
			}
			return null;
		}

		/**
		 * The JSON must hold "url", "version" and "changelog". A missing key throws, is logged and
		 * skips the dialog.
		 */
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (json != null) {
				try {
					final String app_url = json.getString("url");
					new AlertDialog.Builder(Home.this)
							.setTitle("发现新版本 " + json.getString("version"))
							.setMessage(json.getString("changelog"))
							.setPositiveButton(
									"下载安装",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Uri uri = Uri.parse(app_url);
											try {
												Intent intent = new Intent(
														Intent.ACTION_VIEW, uri);
												startActivity(intent);
											} catch (ActivityNotFoundException ex) {
												Log.e(TAG, "", ex);
												Toast.makeText(
														Home.this,
														"下载出错，请从官网或相关市场更新",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									})
							.setNegativeButton("下次提醒", null)
							.setNeutralButton("不再提醒",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											SharedPreferences.Editor ed = pref
													.edit();
											// "Don't remind" turns off the auto-check preference
											// that onResume reads.
											ed.putBoolean(
													"setting_auto_version_check",
													false);
											ed.commit();
											Toast.makeText(Home.this,
													"您可以在设置中重新设置自动提醒",
													Toast.LENGTH_SHORT).show();
										}
									}).create().show();
				} catch (Exception e) {
					Log.e(TAG, "处理版本检查出错", e);
				}
			}
		}
	}
}
