/*
 * Completes an OAuth authorisation and posts a coupon as a Weibo status. On an entry with no
 * cached "tokenStatus", it trades the callback URI's verifier for an access token, stores it in
 * OAuthConstant and caches the flag so later entries skip the exchange. The coupon map cached as
 * "sharedCoupon" fills an editable text; submitting hides the keyboard and hands the text to
 * SendWeiboTask. That task posts with the stored token and then always returns to CouponDetail
 * with the same map.
 */
package com.zalnelix.phone.android.coupon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnelix.phone.android.coupon.util.StringUtil;

import java.util.HashMap;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class WeiboShare extends BaseActivity {
	public static final String TAG = "WeiboShare";
	private HashMap<String, String> data = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_share);
		//处理OAuth授权回调
		Object tokenStatus = GlobalContext.getInstance().getCached("tokenStatus");
		if(tokenStatus==null){
			Uri uri = getIntent().getData();
			// Any failure here, including a missing callback URI or request token, shows the
			// failure toast and ends the screen before the UI is set up.
			try {
				RequestToken rt = OAuthConstant.getInstance().getRequestToken();
				AccessToken at = rt.getAccessToken(uri.getQueryParameter("oauth_verifier"));
				OAuthConstant.getInstance().setAccessToken(at);
				GlobalContext.getInstance().cache("tokenStatus", true);
			} catch (Exception e) {
				Log.e(TAG, "shareByWeibo.WeiboException",e);
				Toast.makeText(this, R.string.weiboshare_fail_tip, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		
		// Without a cached coupon map there is nothing to share, so the screen finishes.
		data = (HashMap<String, String>) GlobalContext.getInstance().getCached("sharedCoupon");
		if(data == null){
			Toast.makeText(this, R.string.weiboshare_fail_tip, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			String text = data.get("mobiletext");
			// When mobiletext fails StringUtil.valid, the text is built from the coupon's title,
			// phone and address.
			if (!StringUtil.valid(text, true)) {
				text = data.get("ctitle")+" "+data.get("ctel")+" 地址:"+data.get("address");
			}
			// Drops the first eight characters of cid, so cid must be at least eight characters
			// long.
			text = text+" 详情："+getString(R.string.coupon_web_url)+data.get("cid").substring(8);
			text = "#示例优惠券#"+text;
			final EditText contentView = (EditText) findViewById(R.id.weibo_content);
			final Button submit = (Button) findViewById(R.id.weibo_login_submit);
			contentView.setText(text);
			submit.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					String content = contentView.getText().toString().trim();
					InputMethodManager imm = (InputMethodManager) WeiboShare.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
	            	//强制隐藏键盘
					if(imm!=null){
						imm.hideSoftInputFromWindow(contentView.getWindowToken(),0);
					}
					// Locks the text while sending; the screen finishes when the task completes.
					contentView.setEnabled(false);
					new SendWeiboTask().execute(content);
				}
			});
		}
	}

	class SendWeiboTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			// With no text to send, it reports failure without calling Weibo.
			if(params==null || params.length == 0)
				return false;
			Boolean success = false;
			String text = params[0];
			Weibo weibo = OAuthConstant.getInstance().getWeibo();
			// The token is set on every send, from the values stored during the OAuth exchange.
			weibo.setToken(OAuthConstant.getInstance().getToken(), OAuthConstant.getInstance().getTokenSecret()); 
			try {
				weibo.updateStatus(text);
				success = true;
			} catch (WeiboException e) {
				Log.e(TAG, "shareByWeibo.WeiboException",e);
			}
			return success;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(WeiboShare.this, R.string.data_sending_tip, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				Toast.makeText(WeiboShare.this, R.string.weiboshare_success_tip, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(WeiboShare.this, R.string.weiboshare_fail_tip, Toast.LENGTH_SHORT).show();
			}
			//返回优惠券
			Intent intent = new Intent(WeiboShare.this,CouponDetail.class);
			intent.putExtra("data", data);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			WeiboShare.this.startActivity(intent);
			WeiboShare.this.finish();
		}
		
	}
}
