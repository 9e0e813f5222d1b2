/*
 * Shows one coupon passed in as a string map under the intent extra "data", and lets the user save
 * it, share it, map it, call it and zoom its image. onCreate records the coupon in history, wires
 * the views through initComponenet, then starts two background tasks: ImageLoader fetches the
 * picture and CouponDescLoader fetches the HTML description. The picture is looked up first in the
 * favorites folder on external storage, then in the app cache, then downloaded. addFavor copies
 * that cached file into the favorites folder, which is why saving waits until the image has
 * finished loading. The zoom view and the thumbnail share one Bitmap, and onDestroy recycles it.
 */
package com.zalnelix.phone.android.coupon;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.zalnelix.phone.android.coupon.util.FileUtils;
import com.zalnelix.phone.android.coupon.util.HttpUtils;
import com.zalnelix.phone.android.coupon.util.StringUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashMap;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.RequestToken;

public class CouponDetail extends BaseActivity implements Constants {

	public static final String PRIVATE_DIR = "zalnelix_coupon";
	public static final String TAG = "CouponDetail";
	public static final int WEIBO_SHARE_LOGIN = 3011;
	public static final float ZOOM_MAX = 4.0F;
	public static final float ZOOM_MIN = 0.25F;
	/**
	 * Favorite images live here as "<cid>.jpg", outside the app cache, so they stay after the
	 * cache is cleared; ensureDir creates the folder on demand.
	 */
	public static final File COUPON_IMAGE_DIR = new File(Environment
			.getExternalStorageDirectory(), PRIVATE_DIR);
	String from = null;
	String status = null;
	String couponDesc = "";
	/**
	 * Whether the description section is expanded; it starts true, so the first click on
	 * couponDescLayout collapses it.
	 */
	boolean show = true;
	WebView detail_desc_more = null;
	RelativeLayout couponDescLayout = null;// 点击展开优惠券特点的布局
	TextView printTip = null;// 打印提示
	TextView couponTitleTextView = null;// 优惠券标题
	TextView couponInfoTextView = null;// 优惠券基本信息
	TextView couponMoreTextView = null;// 优惠券更多信息
	LinearLayout imageLoadingLayout = null;// 优惠券图片显示区域
	ImageView couponImage = null;// 优惠券缩略图
	private ScrollView detailContainer = null;
	private ImageZoomView zoomView = null;
	private ZoomState zoomState = null;
	private SimpleZoomListener zoomListener = null;
	private ZoomControls zoomCtrl = null;
	private RelativeLayout couponDetailLayout = null; // 优惠券详情布局
	Button btnFavor = null;// 收藏按钮
	Button btnShare = null;// 分享按钮
	Button btnViewmap = null;// 查看地图按钮
	Button btnCall = null; // 呼叫按钮
	Animation fadeIn = null;
	Animation fadeOut = null;

	private CouponFavorService cfs = null;
	private CouponHistoryService chs = null;

	/**
	 * Coupon fields keyed by name (cid, ctitle, ctel, coords, address, default_list_image and
	 * others); it stays null only if the intent lacked the extra, in which case onCreate finishes
	 * early.
	 */
	private HashMap<String, String> data = null;
	/**
	 * Set by ImageLoader and shared by couponImage and zoomView; onDestroy recycles it.
	 */
	private Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_detail);
		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		cfs = CouponFavorService.getService(this);
		chs = CouponHistoryService.getService(this);
		Intent intent = getIntent();
		data = (HashMap<String, String>) intent.getSerializableExtra("data");
		from = intent.getStringExtra("from");
		// Without coupon data no view can be filled, so the activity ends before initComponenet
		// runs.
		if (data == null) {
			Toast.makeText(CouponDetail.this, R.string.data_invalid,
					Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		status = data.get("status");
		// A missing or invalid status counts as "0", which picks the needs-print tip below.
		if (!StringUtil.valid(status)) {
			status = "0";
		}
		Log.i(TAG, "data=" + data);
		// 添加到历史记录
		chs.addHistory(data);
		// Must run before the setText calls that follow, since it assigns every view field they
		// use.
		initComponenet();
		if ("0".equals(status)) {
			printTip.setText(R.string.needprint_tip);
		} else {
			printTip.setText(R.string.neednotprint_tip);
		}
		couponInfoTextView.setText(data.get("cdateline") + "\n"
				+ data.get("caddress"));
		couponTitleTextView.setText(data.get("ctitle"));
		// Html.fromHtml turns the "<br/>" markers into line breaks; escapeNull guards the
		// free-form view info, while a missing shop name or address would appear as the word null.
		Spanned s = Html.fromHtml("店名："
				+ data.get("cshopname")
				+ "<br/>地址："
				+ data.get("address")
				+ "<br/>"
				+ StringUtil.escapeNull(data.get("cviewinfo")));
		couponMoreTextView.setText(s);
		GlobalContext.getInstance().registerAct(this);
		String imageUrl = data.get("default_list_image");
		// Uses the same test as the block below: a valid image URL and the
		// "setting_load_detail_image" preference, which defaults to true when never set.
		if (StringUtil.valid(imageUrl, true)
				&& PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean(
								"setting_load_detail_image",
								true)) {// 用户设置了下载图片并且图片地址有效url正确
			new ImageLoader().execute(imageUrl);
		} else {
			imageLoadingLayout.setVisibility(View.GONE);
			imageLoadingLayout.startAnimation(fadeOut);
		}
		new CouponDescLoader().execute();
		if (StringUtil.valid(imageUrl, true)
				&& PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("setting_load_detail_image", true)) {// 启动时就切换优惠券特点的显示
			// Because show starts true, this simulated click runs the collapse branch, so when an
			// image will be shown the description starts hidden and the image gets the space.
			couponDescLayout.performClick();
		}
	}

	private void initComponenet() {
		detailContainer = (ScrollView) findViewById(R.id.coupon_detail_container);
		printTip = (TextView) findViewById(R.id.coupon_detail_print_tip);
		couponTitleTextView = (TextView) findViewById(R.id.detail_title);
		couponInfoTextView = (TextView) findViewById(R.id.coupon_detail_info);
		couponMoreTextView = (TextView) findViewById(R.id.coupon_detail_more);
		// Links phone numbers, web and mail addresses and map addresses inside the extra-info text
		// so they can be tapped.
		couponMoreTextView.setAutoLinkMask(Linkify.ALL);
		imageLoadingLayout = (LinearLayout) findViewById(R.id.detail_loading_ll);
		couponImage = (ImageView) findViewById(R.id.coupon_detail_image);
		couponDescLayout = (RelativeLayout) findViewById(R.id.detail_desc_layout);
		// Takes the arrow icon as the third child of the layout; reordering children in
		// coupon_detail.xml would break this cast.
		final ImageView arrow = (ImageView) couponDescLayout.getChildAt(2);
		final View detail_desc_more_layout = findViewById(R.id.detail_desc_more_layout);
		detail_desc_more = (WebView) findViewById(R.id.detail_desc_more);
		// Placeholder text shown until CouponDescLoader replaces the WebView content.
		detail_desc_more.loadDataWithBaseURL(null, "<p align='center'>"+getString(R.string.data_loading_tip)+"</p>", "text/html", "UTF-8", null);
		
		couponDescLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Collapsing starts the fade-out before hiding; expanding makes the view visible
				// first so the fade-in is seen, then scrolls so the opened section sits at the
				// top.
				if (show) {
					arrow.setImageResource(R.drawable.item_arrow);
					detail_desc_more_layout.startAnimation(fadeOut);
					detail_desc_more_layout.setVisibility(View.GONE);
					show = false;
				} else {
					arrow.setImageResource(R.drawable.item_arrow_down);
					detail_desc_more_layout.setVisibility(View.VISIBLE);
					detail_desc_more_layout.startAnimation(fadeIn);
					detailContainer.scrollTo(0, couponDescLayout.getBottom());
					show = true;
				}
			}
		});
		btnFavor = (Button) findViewById(R.id.btn_detail_putinpocket);
		// Coupons opened from the favorites list start with the remove label, since they are
		// already saved.
		if ("favor".equals(from)) {
			btnFavor.setText("取消收藏");
		}
		btnFavor.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The image is still loading, so no cache file may exist yet for addFavor to copy;
				// the user is asked to wait instead.
				if (couponImage.getVisibility() == View.GONE
						&& imageLoadingLayout.getVisibility() == View.VISIBLE) {
					Toast.makeText(CouponDetail.this, R.string.add_favor_wait,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The button's own label holds the favorite state: each success swaps it between
				// the add and remove labels, and a failure leaves it unchanged.
				if ("添加收藏".equals(btnFavor.getText())) {

					if (addFavor()) {
						Toast.makeText(CouponDetail.this,
								R.string.add_favor_sucess, Toast.LENGTH_SHORT)
								.show();
						btnFavor.setText("取消收藏");
					} else {
						Toast.makeText(CouponDetail.this,
								R.string.add_favor_fail, Toast.LENGTH_SHORT)
								.show();
					}
				} else if ("取消收藏".equals(btnFavor.getText())) {
					if (cfs.delFav(data.get("cid"))) {
						Toast.makeText(CouponDetail.this,
								R.string.del_favor_sucess, Toast.LENGTH_SHORT)
								.show();
						btnFavor.setText("添加收藏");
					} else {
						Toast.makeText(CouponDetail.this,
								R.string.del_favor_fail, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}

		});
		btnShare = (Button) findViewById(R.id.btn_detail_shareb);
		btnShare.setClickable(true);
		btnShare.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AlertDialog.Builder shareBuilder = new AlertDialog.Builder(
						CouponDetail.this).setTitle("分享优惠券").setSingleChoiceItems(
						R.array.share_menu, 0,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The item index matches the order of R.array.share_menu: 0 SMS, 1
								// Weibo, 2 mail.
								switch (which) {
								case 0:// 短信分享
									sendSms();
									break;
								case 1:// 微博分享
									shareByWeibo();
									break;
								case 2:// 邮件分享
									sendMail();
									break;
								}

							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				shareBuilder.create().show();
			}
		});
		btnViewmap = (Button) findViewById(R.id.btn_detail_viewmap);
		btnViewmap.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String coords = data.get("coords");
				if (!StringUtil.valid(coords)) {
					Toast.makeText(CouponDetail.this, R.string.nocoordinfo_tip,
							Toast.LENGTH_SHORT).show();
				} else {
					viewMap(coords);
				}
			}
		});

		btnCall = (Button) findViewById(R.id.btn_detail_call);
		btnCall.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String tel = data.get("ctel");
				if (!StringUtil.valid(tel)) {
					Toast.makeText(CouponDetail.this, R.string.notelinfo_tip,
							Toast.LENGTH_SHORT).show();
				} else {
					// Drops the first three characters before splitting; for example
					// "abc010-1234/010-5678" becomes "010-1234/010-5678", which splits on "/" or
					// "、" into two numbers and opens the chooser below.
					tel = tel.substring(3);// 去除前三个字符
					final String tels[] = tel.split("[/、]");
					// A single number dials at once; several are offered in a single-choice list,
					// and a tap dials the chosen entry.
					if (tels.length == 1) {
						call(tels[0]);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								CouponDetail.this).setTitle(
								R.string.spinner_prompt)
								.setSingleChoiceItems(tels, 0,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												call(tels[which]);
											}
										});
						builder.create().show();
					}
				}
			}
		});

		couponImage.setClickable(true);
		// Tapping the thumbnail swaps the scrolling detail view for the full-screen zoom layout;
		// onKeyDown swaps back on Back.
		couponImage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				detailContainer.startAnimation(fadeOut);
				detailContainer.setVisibility(View.GONE);
				couponDetailLayout.setVisibility(View.VISIBLE);
				couponDetailLayout.startAnimation(fadeIn);
			}
		});
		zoomView = (ImageZoomView) findViewById(R.id.coupon_detail_zoom_image);
		zoomCtrl = (ZoomControls) findViewById(R.id.zoom_control);
		couponDetailLayout = (RelativeLayout) findViewById(R.id.coupon_detail_image_rl);
		// Pan 0.5/0.5 centres the image and zoom 1 shows it at its fitted size; the same ZoomState
		// is shared by the zoom buttons, the touch listener and, once an image loads, zoomView.
		zoomState = new ZoomState();
		zoomState.setPanX(0.5f);
		zoomState.setPanY(0.5f);
		zoomState.setZoom(1f);
		zoomListener = new SimpleZoomListener();
		zoomListener.setZoomState(zoomState);
		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each press adds 0.25 and caps at ZOOM_MAX: from 1.0 it takes twelve presses to
				// reach 4.0, and further presses leave it there.
				float z = zoomState.getZoom();
				z += 0.25f;
				if (z >= ZOOM_MAX) {
					z = ZOOM_MAX;
				}
				zoomState.setZoom(z);
				// Observers such as zoomView are only told to redraw through this call; setZoom
				// alone does not trigger it.
				zoomState.notifyObservers();
			}
		});
		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				float z = zoomState.getZoom();
				// Each press subtracts 0.25 and stops at ZOOM_MIN: 1.0 goes to 0.75, then 0.5,
				// then 0.25, and stays there.
				z -= 0.25f;
				if (z <= ZOOM_MIN) {
					z = ZOOM_MIN;
				}
				zoomState.setZoom(z);
				zoomState.notifyObservers();
			}
		});
	}

	private static final String MAPS_CLASS_NAME = "com.google.android.maps.MapsActivity";
	private static final String MAPS_PACKAGE_NAME = "com.google.android.apps.maps";

	/**
	 * Tries three ways in order: the maps app by explicit component with a query URL, then any app
	 * that handles a geo: URI at zoom 18 with the shop name as query, and finally a toast when
	 * neither is installed.
	 */
	private void viewMap(String coords) {
		Log.i(TAG, "coords=" + coords);
		try {
			String url = String.format(
					"http://ditu.google.cn/maps?f=q&q=(%s)", coords);
			ComponentName compName = new ComponentName(MAPS_PACKAGE_NAME,
					MAPS_CLASS_NAME);
			Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
					.setComponent(compName);
			startActivity(mapsIntent);
		} catch (ActivityNotFoundException e) {
			Uri uri = Uri.parse("geo:" + coords + "?z=18&q="
					+ StringUtil.escapeNull(data.get("cshopname")));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException ee) {
				Toast.makeText(CouponDetail.this, R.string.noappfound_tip,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void shareByWeibo() {
		// The coupon is cached globally first so that WeiboShare can read it, whether it opens now
		// or after the OAuth login returns.
		GlobalContext.getInstance().cache("sharedCoupon", data);
		// With no cached token status, the user must first authorize: the consumer credentials are
		// set both on Weibo and as system properties, and a request token is fetched.
		if (GlobalContext.getInstance().getCached("tokenStatus") == null) {
			Weibo.CONSUMER_KEY = getString(R.string.weibo_key);
			Weibo.CONSUMER_SECRET = getString(R.string.weibo_secret);
			System.setProperty("weibo4j.oauth.consumerKey",
					Weibo.CONSUMER_KEY);
			System.setProperty("weibo4j.oauth.consumerSecret",
					Weibo.CONSUMER_SECRET);
			Weibo weibo = OAuthConstant.getInstance().getWeibo();
			try {
				RequestToken requestToken = weibo
						.getOAuthRequestToken("weibo4android://WeiboShare");
				Uri uri = Uri.parse(requestToken.getAuthenticationURL()
						+ "&from=zalnelix");
				OAuthConstant.getInstance().setRequestToken(requestToken);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} catch (WeiboException e) {
				Log.e(TAG, "shareByWeibo.WeiboException", e);
				Toast.makeText(CouponDetail.this, R.string.weiboshare_fail_tip,
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Intent intent = new Intent(CouponDetail.this, WeiboShare.class);
			startActivity(intent);

		}

	}

	private void call(String tel) {
		// Records an analytics event tagged with the coupon title before dialing.
		MobclickAgent.onEvent(CouponDetail.this, "CouponCall", data
				.get("ctitle"), 1);
		// 调用呼叫
		Uri uri = Uri.parse("tel:" + tel);
		// ACTION_DIAL opens the dialer with the number filled in and needs the user to press call.
		Intent it = new Intent(Intent.ACTION_DIAL, uri);
		try {
			startActivity(it);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(CouponDetail.this, R.string.noappfound_tip,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 邮件分享
	 */
	private void sendMail() {
		Intent mIntent = new Intent(Intent.ACTION_SENDTO);
		String mailTitle = "[示例优惠券]" + data.get("ctitle");
		mIntent.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
		String content = data.get("mobiletext");
		// The server-written mobiletext is used when present; otherwise a text is assembled from
		// title, phone and address, which prints null for any missing field.
		if (!StringUtil.valid(content, true)) {// 分享时使用mobiletext字段如果没有提供则组合
			content = data.get("ctitle") + " " + data.get("ctel") + " 地址:"
					+ data.get("address");
		}
		// Builds the detail link from the coupon_web_url resource plus the cid with its first
		// eight characters dropped; the same suffix is used in sendSms and CouponDescLoader.
		content += " 详情：" + getString(R.string.coupon_web_url)
				+ data.get("cid").substring(8);
		mIntent.putExtra(Intent.EXTRA_TEXT, content);
		// The mailto: data limits the chooser to mail apps for ACTION_SENDTO.
		mIntent.setData(Uri.parse("mailto:"));
		startActivity(Intent.createChooser(mIntent, "请选择"));
	}

	/**
	 * 短信分享
	 */
	private void sendSms() {
		Uri smsToUri = Uri.parse("smsto:");
		Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO,
				smsToUri);
		String content = data.get("mobiletext");
		if (!StringUtil.valid(content, true)) {// 分享时使用mobiletext字段如果没有提供则组合
			content = data.get("ctitle") + " " + data.get("ctel") + " 地址:"
					+ data.get("address");
		}
		content += " 详情：" + getString(R.string.coupon_web_url)
				+ data.get("cid").substring(8);
		// The SMS body carries the same text as the mail, with the bracketed prefix that mail puts
		// in its subject instead.
		mIntent.putExtra("sms_body", "[示例优惠券]" + content);
		startActivity(mIntent);
	}
	
	/**
	 * Returns true whenever CouponFavorService saved the record, even when the image copy below is
	 * skipped or fails; only the saved record decides the result.
	 */
	private boolean addFavor() {
		MobclickAgent.onEvent(CouponDetail.this, "CouponFavorite", data.get("ctitle"),1);
		boolean result = cfs.addFav(data);
		if (result) {
			ensureDir();
			String imageUrl = data.get("default_list_image");
			String cid = data.get("cid");
			if (!StringUtil.valid(imageUrl, true)) {
				return true;
			} else {
				String cacheFileName = StringUtil.encrypt(imageUrl);
				File target = new File(COUPON_IMAGE_DIR, cid + ".jpg");
				File cache = new File(getCacheDir(), cacheFileName);
				// Only an image ImageLoader already cached can be copied; a coupon saved before
				// its image finished loading keeps no local picture.
				if (cache.exists()) {
					try {
						FileUtils.copyFile(cache, target);
					} catch (IOException e) {
						Log.e(TAG, "复制优惠券到SDka出错", e);
					}
				}
			}

			return true;
		}
		return false;
	}

	private void ensureDir() {
		Log.i(TAG, "COUPON_IMAGE_DIR=" + COUPON_IMAGE_DIR.getAbsolutePath());
		if (!COUPON_IMAGE_DIR.exists()) {
			COUPON_IMAGE_DIR.mkdirs();
		}
		// An empty ".nomedia" file tells the Android media scanner to skip this folder, so saved
		// coupons do not show up in gallery apps.
		File nomedia = new File(COUPON_IMAGE_DIR, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "创建nomedia文件失败", e);
			}
		}
	}

	/**
	 * Takes the image URL as its only parameter; a null image result makes onPostExecute show an
	 * error toast instead of the picture.
	 */
	class ImageLoader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap image = null;
			String cid = data.get("cid");
			if (params == null || params.length == 0
					|| !StringUtil.valid(params[0])) {
				return image;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			ensureDir();
			// A favorite copy saved under the coupon id wins over the cache and the network, and
			// its result is returned even when decoding fails.
			File target = new File(COUPON_IMAGE_DIR, cid + ".jpg");
			if (target.exists()) {
				try {
					image = BitmapFactory.decodeFile(target.getPath());
				} catch (Throwable e) {
					Log.e(TAG, "解析图片出错", e);
					return image;
				}
				return image;
			}
			String imageUrl = params[0];
			if (!StringUtil.valid(imageUrl, true)) {
				return image;
			}
			// Cache files are named by StringUtil.encrypt of the URL, the same name addFavor uses
			// when copying, so both steps must keep the same naming.
			String cacheFileName = StringUtil.encrypt(imageUrl);
			File cache = new File(getCacheDir(), cacheFileName);
			if (cache.exists() && cache.canRead()) {
				try {
					image = BitmapFactory.decodeFile(cache.getPath());
				} catch (Throwable e) {
					Log.e(TAG, "解析图片出错", e);
				}
				// A cached file that fails to decode falls through to a fresh download that
				// overwrites it.
				if (image != null) {
					return image;
				}
			}
			Log.i(TAG, "decode image url=" + imageUrl);
			byte[] bytes = null;
			OutputStream os = null;
			try {
				bytes = HttpUtils.getFromUrl(imageUrl);
				if (bytes != null) {
					// The bytes are written to the cache file and decoded from there, so the cache
					// is filled before the image is shown.
					os = new FileOutputStream(cache);
					os.write(bytes, 0, bytes.length);// 存储二进制图片到cache目录
					os.flush();
					try {
						image = BitmapFactory.decodeFile(cache.getPath());
					} catch (Throwable e) {
						Log.e(TAG, "解析图片出错", e);
						return image;
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "下载优惠券图片出错", e);
			} catch (Exception e) {
				Log.e(TAG, "优惠券图片出错", e);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}
			return image;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the download; this visible loading layout is what the
			// favorite button checks to know a load is still running.
			imageLoadingLayout.setVisibility(View.VISIBLE);

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			bitmap = result;
			imageLoadingLayout.setVisibility(View.GONE);
			imageLoadingLayout.startAnimation(fadeOut);
			if (result == null) {
				Toast.makeText(CouponDetail.this, "图片下载出错", Toast.LENGTH_SHORT)
						.show();
			} else {
				Log.i(TAG, "image.width=" + result.getWidth() + " image.height="
						+ result.getHeight());
				couponImage.setImageBitmap(bitmap);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Sizes the thumbnail to the screen width with a height of 1.15 times that; for a
				// 480-pixel-wide screen that is 480 by 552.
				couponImage.setLayoutParams(new LinearLayout.LayoutParams(
						dm.widthPixels, (int) (dm.widthPixels * 1.15)));
				couponImage.setVisibility(View.VISIBLE);
				couponImage.startAnimation(fadeIn);
				// The zoom view only gets the bitmap, shared zoom state and touch listener once an
				// image exists, so zooming has nothing to draw when loading failed.
				zoomView.setImage(bitmap);
				zoomView.setZoomState(zoomState);
				zoomView.setOnTouchListener(zoomListener);
			}
		}

	}

	class CouponDescLoader extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The description URL is the coupon_desc_url resource with the cid, minus its first
			// eight characters, put into its first MessageFormat slot.
			String cid = data.get("cid");
			String url = getString(R.string.coupon_desc_url);
			url = MessageFormat.format(url, cid.substring(8));
			// Stores the text in couponDesc as well as returning it; onPostExecute reads the
			// field.
			couponDesc = HttpUtils.getStringFromUrl(url);
			return couponDesc;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty or failed fetch falls back to the default description resource.
			if(!StringUtil.valid(couponDesc)){
				couponDesc = getString(R.string.default_coupon_desc);
			}
			String cid = data.get("cid");
			String url = getString(R.string.coupon_desc_url);
			url = MessageFormat.format(url, cid.substring(8));
			// The description URL is passed as the history URL only; the base URL is null.
			detail_desc_more.loadDataWithBaseURL(null, StringUtil.escapeNull(couponDesc),"text/html", "UTF-8", url);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycling frees the pixel memory for both couponImage and zoomView, which share this
		// bitmap, so it must not happen while either can still draw.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back while the zoom layout is open returns to the detail view and consumes the key;
		// otherwise the default handling applies, which normally leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && detailContainer != null
				&& couponDetailLayout != null
				&& couponDetailLayout.getVisibility() == View.VISIBLE) {// couponDetailLayout正在显示时返回到detailContainer
			couponDetailLayout.startAnimation(fadeOut);
			couponDetailLayout.setVisibility(View.GONE);
			detailContainer.setVisibility(View.VISIBLE);
			detailContainer.startAnimation(fadeIn);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
}
