/*
 * Hosts one WebView for the site's pages and turns certain site links into native sign-in,
 * favourite and reply actions. onCreate configures the view and loads the intent's data URI,
 * adding the stored login user id to site pages, unless saved state restores the view's history
 * instead. A quote or reply link opens the login screen when no user id is stored; otherwise it
 * opens a reply dialog filled from the link's "&^"-separated fields. That dialog hands off to
 * PostSubmitTask, which posts in the background and then loads the page path the server returns. A
 * favourite link starts login, after which onActivityResult reloads the page and sets executeFavor
 * so the page-finished callback runs favorthread once.
 */
package com.zalnelix.phone.android.coupon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnelix.phone.android.coupon.util.HttpUtils;
import com.zalnelix.phone.android.coupon.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;

public class WebViewActivity extends BaseActivity {

	public static final String TAG = "WebViewActivity";
	/**
	 * isSiteUrl checks this prefix before the user id is appended, and a successful reply loads
	 * the returned page path under it.
	 */
	public static final String URL_BASE = "http://coupon.example/";
	/**
	 * Links starting with this reply prefix or the quote prefix below are caught in
	 * shouldOverrideUrlLoading; resources starting with the favour prefix are caught in
	 * onLoadResource.
	 */
	public static final String REPLY_PRE = URL_BASE + "b_h";
	public static final String QUOTE_PRE = URL_BASE + "b_y";
	public static final String FAVOR_PRE = URL_BASE + "b_s";
	private WebView mWebView;
	private String fid = null;
	private String tid = null;
	/**
	 * Both codes are handled alike in onActivityResult, except that the favour code also sets
	 * executeFavor.
	 */
	public static final int REQUEST_LOGIN_FAVOR = 1;
	public static final int REQUEST_LOGIN_REPLY = 2;
	/**
	 * Set after a login made to favourite; the next load that reaches 100% reads it and clears it,
	 * so favorthread runs only once per login.
	 */
	private boolean executeFavor = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created before the getInstance calls in onResume, onStop and onProgressChanged.
		CookieSyncManager.createInstance(this);
		// Window features must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.setWebChromeClient(new WebChrome());
		mWebView.setWebViewClient(new MyWebViewClient());
		WebSettings settings = mWebView.getSettings();
		settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);

		settings.setDefaultFontSize(30);  
		settings.setTextSize(TextSize.NORMAL);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Initial scale in percent: 60, or 30 on displays under 400 pixels wide, so a 320-pixel
		// screen gets 30.
		int scale = 60;
		if(dm.widthPixels < 400){
			scale = 30;
		}
		mWebView.setInitialScale(scale);

		mWebView.setHorizontalScrollBarEnabled(false);
		// the thread's ids come with the intent, which a recreated screen gets again
		Intent intent = getIntent();
		tid = intent.getStringExtra("tid");
		fid = intent.getStringExtra("fid");
		// Restoring the saved history skips the intent URL, so a recreated screen does not reload
		// its first page.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		}else{
			if (intent.getData() != null) {
				Uri uri = intent.getData();
				String url = null;
				if ("file".equals(uri.getScheme())) {// 加载本地文件
					url = "content://com.android.htmlfileprovider"
							+ uri.getEncodedPath();
				}else{
				url = uri.toString();
				}
				String uid = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("login_userid", null);
				// Only site pages get the user id, and only when StringUtil.valid accepts it.
				if(StringUtil.valid(uid, true) && isSiteUrl(url)){
					url+="&uid="+uid;
				}
				String type = intent.getType();
				if (type != null) {
					url += "?"+type;// 处理特殊参数
				}
				Log.i(TAG, "loadUrl=" + url);
				mWebView.loadUrl(url);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		CookieSyncManager.getInstance().stopSync();
		mWebView.stopLoading();
	}

	class WebChrome extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			setTitle(title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Window progress runs from 0 to 10000, so WebView's 0-100 is scaled by 100; 50
			// becomes 5000.
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			if (newProgress == 100) {
				// Once the page is fully loaded, cookies are flushed, and then any pending
				// favourite is run on the freshly loaded page.
				CookieSyncManager.getInstance().sync();
				String uid = PreferenceManager.getDefaultSharedPreferences(
				WebViewActivity.this).getString("login_userid", null);
				if (executeFavor && StringUtil.valid(uid, true)) {
					mWebView.loadUrl("javascript:favorthread("+tid+","+uid+");");
					executeFavor = false;
					Toast.makeText(WebViewActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login changes nothing: the page stays and executeFavor keeps its value.
		if (resultCode == RESULT_OK) {
			switch(requestCode){
			case REQUEST_LOGIN_REPLY:
			case REQUEST_LOGIN_FAVOR:
				String url = mWebView.getUrl();
				String uid = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("login_userid", null);
				if(StringUtil.valid(uid, true) && isSiteUrl(url)){
					url+="&uid="+uid;
					mWebView.loadUrl(url);
					// signed in to reply, the page only reloads; to favour, it favours once loaded
					executeFavor = requestCode == REQUEST_LOGIN_FAVOR;
				}
			}
		}

	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Toast.makeText(WebViewActivity.this, "Oh no! " + description,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.i(TAG, "LoadResource=" + url);
			// Any favour-prefixed resource halts the load and opens the login screen, whether or
			// not a user id is stored; the favourite itself is done after the login result
			// returns.
			if (url.startsWith(FAVOR_PRE)) {// 点击收藏按钮
				mWebView.stopLoading();
				Intent intent = new Intent(WebViewActivity.this, UserLogin.class);
				startActivityForResult(intent, REQUEST_LOGIN_FAVOR);
				Log.i(TAG, "启动登录窗口");
			} else {
				super.onLoadResource(view, url);
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "OverrideUrlLoading=" + url);
			// Reply and quote need a stored user id; returning true keeps the WebView from
			// following the link while login runs.
			if (url.startsWith(QUOTE_PRE) || url.startsWith(REPLY_PRE)) {
				// 检查是否已经登录
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
				String uid = prefs.getString("login_userid", null);
				if (!StringUtil.valid(uid, true)) {
					Intent intent = new Intent(WebViewActivity.this, UserLogin.class);
					startActivityForResult(intent, REQUEST_LOGIN_REPLY);
					Log.i(TAG, "启动登录窗口");
					return true;
				}
			}
			// Quote and reply links are decoded and split the same way; if decoding fails,
			// isExtenal goes back to false and the link loads normally.
			boolean isExtenal = false;
			String[] ts = null;
			if (url.startsWith(QUOTE_PRE)) {// 点击引用
				isExtenal = true;
				try {
					ts = URLDecoder.decode(url, "UTF-8").split("\\&\\^");
					Log.i(TAG, "ts=" + Arrays.toString(ts));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "解码url出错", e);
					isExtenal = false;
				}
			} else if (url.startsWith(REPLY_PRE)) {// 点击回复
				isExtenal = true;
				try {
					ts = URLDecoder.decode(url, "UTF-8").split("\\&\\^");
					Log.i(TAG, "ts=" + Arrays.toString(ts));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "解码url出错", e);
					isExtenal = false;
				}

			}
			if (isExtenal) {
				showReplyDialog(ts);
				return true;
			}
			
			// Every other link keeps the WebView's default handling.
			return super.shouldOverrideUrlLoading(view, url);
		}

	}

	/**
	 * Expects at least four fields from the decoded link: index 1 is the post id, 2 the content
	 * prefix, 3 the replied-to title.
	 */
	private void showReplyDialog(final String[] data) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.info_reply, null);
		final EditText title = (EditText) view.findViewById(R.id.info_reply_title);
		final EditText content = (EditText) view.findViewById(R.id.info_reply_content);
		String replyTitle = data[3];
		title.setText("RE:" + replyTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				WebViewActivity.this);
		builder.setTitle("回复：");
		builder.setIcon(android.R.drawable.ic_input_add)
				.setView(view)
				.setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								String contentStr = content.getText().toString().trim();
								// A blank reply is not posted; focus returns to the content field
								// with a prompt.
								if (StringUtil.valid(contentStr, true)) {
									String titleStr = title.getText().toString().trim();
									// "&&&" must be replaced before "&&"; in the other order "&&&"
									// would become "#&". Example: "a&&&b&&c" becomes "a?b&&c",
									// then "a?b#c".
									String contentPre = data[2].replaceAll("&&&", "?");
									contentPre = contentPre.replaceAll("&&", "#");
									// The argument order (post id, prefix, title, content) must
									// match the order doInBackground reads them in.
									new PostSubmitTask().execute(data[1],contentPre, titleStr, contentStr);
								} else {
									content.requestFocus();
									Toast.makeText(WebViewActivity.this,"请输入回复内容", Toast.LENGTH_SHORT).show();
								}
							}
						});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// 异步提交发表帖子请求
	class PostSubmitTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.i(TAG, "doPost thread=" + Thread.currentThread().getName());
			// Runs off the UI thread; fid and tid come from the activity's intent.
			String pid = params[0];
			String contentPre = params[1];
			String titleStr = params[2];
			String contentStr = params[3];
			String result = null;
			String url = getString(R.string.info_post_reply_url);
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("from", "1");
			data.put("fid", fid);
			// Falls back to "0" when no user id is stored.
			data.put("uid", PreferenceManager.getDefaultSharedPreferences(
					WebViewActivity.this)
					.getString("login_userid", "0"));
			data.put("title", titleStr);
			// The decoded prefix is sent in front of the typed text as one content field.
			data.put("content", contentPre + contentStr);
			data.put("pid", pid);
			data.put("tid", tid);
			Log.d(TAG, "发布帖子:" + url + " data=" + data);
			result = HttpUtils.postData(url, data);
			Log.d(TAG, "发布帖子:" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// null is a failed post; "-1" an invalid forum id, "-2" a thread not open to replies
			// now, "-3" a locked thread. Any other reply is taken as a page path and loaded under
			// URL_BASE.
			if (null == result) {
				Toast.makeText(WebViewActivity.this, "帖子发布失败",Toast.LENGTH_SHORT).show();
			} else if ("-1".equals(result)) {
				Toast.makeText(WebViewActivity.this, "无效论坛id",Toast.LENGTH_SHORT).show();
			} else if ("-2".equals(result)) {
				Toast.makeText(WebViewActivity.this, "帖子暂时无法回复",Toast.LENGTH_SHORT).show();
			} else if("-3".equals(result)){
				Toast.makeText(WebViewActivity.this, "帖子被锁定",Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(WebViewActivity.this, "帖子发布成功",Toast.LENGTH_SHORT).show();
				mWebView.loadUrl(URL_BASE + result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(WebViewActivity.this, R.string.data_sending_tip,Toast.LENGTH_SHORT).show();
		}

	}

	private static boolean isSiteUrl(String url) {
		// A null URL is never a site URL, which covers getUrl returning null in onActivityResult.
		return url != null && url.startsWith(URL_BASE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed after the activity's own teardown, releasing its resources.
		mWebView.destroy();
	}
}
